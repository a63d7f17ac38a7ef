/*
 * Reads pending push contents and their receivers, and writes send results and device-token
 * changes, all through one named-parameter JDBC template. Every SQL text is looked up in queryProp
 * by key, so each statement's named parameters must match the names bound here. insertPushResults
 * runs in the "txManagerMcareMns" transaction so that the per-receiver batch and the contents
 * status row are committed together. APNsSender's feedback job calls deleteDevice for each token
 * it gets back.
 */
package com.lorsatix.mcare.mns.push.repository;

import com.lorsatix.mcare.mns.common.util.QueryProperties;
import com.lorsatix.mcare.mns.push.domain.entity.Contents;
import com.lorsatix.mcare.mns.push.domain.entity.ContentsResult;
import com.lorsatix.mcare.mns.push.domain.entity.ReceiverResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PushRepository implements InitializingBean {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	@Qualifier("mnsNamedParameterJdbcTemplate")
	private NamedParameterJdbcTemplate mnsTemplate;
	
	@Autowired
	@Qualifier("pushQueryMappingProperties")
	private QueryProperties queryProp;

	@Override
	public void afterPropertiesSet() throws Exception {
		logger.info(getClass().getName() + " 생성 완료 ");
	}

	/**
	 * Binds day as :now and messagePatchNum by name, and maps each row onto Contents by matching
	 * column names to its properties; no rows gives an empty list.
	 */
	public List<Contents> getPushContentsList(Date day, int messagePatchNum) {
		String query = queryProp.get("select.push.message.list");
		MapSqlParameterSource paramMap = new MapSqlParameterSource();
		BeanPropertyRowMapper<Contents> mapper = new BeanPropertyRowMapper<>(Contents.class);
		paramMap.addValue("now", day);
		paramMap.addValue("messagePatchNum", messagePatchNum);
		return mnsTemplate.query(query, paramMap, mapper);
	}

	/**
	 * Returns each row as a column-name map rather than as Receiver, so the caller builds the
	 * token-keyed receiver map itself.
	 */
	public List<Map<String, Object>> getPushReceiverList(long contentsSeq) {
		String query = queryProp.get("select.push.receiver.list");
		MapSqlParameterSource paramMap = new MapSqlParameterSource();
		paramMap.addValue("contentsSeq", contentsSeq);
		return mnsTemplate.queryForList(query, paramMap);
	}

	/**
	 * The batch runs before the status write, so a DataAccessException from the batch stops the
	 * method before the contents row is touched, and the transaction rolls back. An empty
	 * receiverResults list still writes the status row.
	 */
	@Transactional("txManagerMcareMns")
	public void insertPushResults(Contents contents, List<ReceiverResult> receiverResults) throws DataAccessException {
		// 배치 작업
		String query = queryProp.get("insert.push.receiver.result");
		// Each ReceiverResult is bound through its getters, so the query's :names must match its
		// property names.
		List<BeanPropertySqlParameterSource> paramList = new ArrayList<BeanPropertySqlParameterSource>();
		for (ReceiverResult receiverResult : receiverResults) {
			paramList.add(new BeanPropertySqlParameterSource(receiverResult));
		}
		mnsTemplate.batchUpdate(query, paramList.toArray(new BeanPropertySqlParameterSource[paramList.size()]));

		// 컨텐츠 전송상태 업데이트
		query = queryProp.get("insert.push.contents.result");
		// The status row is built only from the contents sequence; nothing else from contents is
		// written.
		ContentsResult contentsResult = new ContentsResult(contents.getContentsSeq());
		mnsTemplate.update(query, new BeanPropertySqlParameterSource(contentsResult));
	}

	/**
	 * Returns the number of rows affected, which is 0 when the token is not stored.
	 */
	public int deleteDevice(String deviceToken) {
		String query = queryProp.get("delete.push.device");
		MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue("deviceTokenId", deviceToken);
		return mnsTemplate.update(query, param);
	}

	/**
	 * The old token is bound as :deviceTokenId and the new one as :canonicalRegId, so the query
	 * swaps the stored token in place.
	 */
	public int updateDevice(String oldDeviceToken, String newDeviceToken) {
		String query = queryProp.get("update.push.device.tokenid");
		MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue("deviceTokenId", oldDeviceToken);
		param.addValue("canonicalRegId", newDeviceToken);
		return mnsTemplate.update(query, param);
	}
	
}
