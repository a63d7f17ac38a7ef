/*
 * Reads and writes relay data through named-parameter JDBC, taking every SQL text from queryProp
 * by key. Push forms come from each per-hospital template in the injected map. Pending messages,
 * helper and push contents, receivers, mappings and send results all go through the mns template.
 * After getMessagePumping, the service calls sendHelperMessage, then sendPushMessage and
 * insertMessageMapping, and finally updatePumpingSendSuccess for a row.
 */
package com.lorsatix.mcare.mns.relay.repository;

import com.lorsatix.mcare.mns.Configure;
import com.lorsatix.mcare.mns.common.util.QueryProperties;
import com.lorsatix.mcare.mns.relay.types.form.PushForm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class RelayRepository implements InitializingBean {

	/**
	 * Maps a hospital key to the template for that hospital's database. It is filled only by the
	 * setter, so getPushFormList throws NullPointerException if the setter was never called.
	 */
	private Map<String, NamedParameterJdbcTemplate> infNamedParameterJdbcTemplateMap;

	@Autowired
	private Configure configure;

	@Autowired
	@Qualifier("mnsNamedParameterJdbcTemplate")
	private NamedParameterJdbcTemplate mnsTemplate;

	@Autowired
	@Qualifier("relayQueryMappingProperties")
	private QueryProperties queryProp;

	@Override
	public void afterPropertiesSet() throws Exception {
		System.out.println(infNamedParameterJdbcTemplateMap);
	}

	public Map<String, List<PushForm>> getPushFormList() throws Exception {
		String query = queryProp.get("select.message.form.list");
		BeanPropertyRowMapper<PushForm> mapper = new BeanPropertyRowMapper<PushForm>(PushForm.class);
		Map<String, List<PushForm>> pushFormMapList = new HashMap<String, List<PushForm>>();

		// Runs the same parameterless query on every hospital database and stores each result list
		// under its hospital key.
		for (String hospitalKey : infNamedParameterJdbcTemplateMap.keySet()) {
			List<PushForm> pushFormList = infNamedParameterJdbcTemplateMap.get(hospitalKey).query(query, Collections.<String, Object> emptyMap(), mapper);
			pushFormMapList.put(hospitalKey, pushFormList);
		}

		return pushFormMapList;
	}

	@Transactional("txManagerMcareMns")
	public List<Map<String, Object>> getMessagePumping() throws Exception {
		String query = queryProp.get("select.message.pumping.list");
		MapSqlParameterSource paramMap = new MapSqlParameterSource();
		// rowNum caps how many pending rows one call takes, using the configured pumping count.
		paramMap.addValue("rowNum", configure.getPumpingMessageCount());

		List<Map<String, Object>> list = mnsTemplate.queryForList(query, paramMap);

		if (list == null || list.size() == 0) {
			// Returns null when nothing is pending, but device filtering can still return an empty
			// list, so callers check both.
			return null;
		}

		// One timestamp is shared by the whole batch, so all rows pulled together get the same
		// pumping time.
		Date date = new Date();
		List<MapSqlParameterSource> updateList = new ArrayList<MapSqlParameterSource>();
		Map<String, Object> updateMap = null;

		for (Map<String, Object> m : list) {
			updateMap = new HashMap<String, Object>();
			updateMap.put("pushSeq", m.get("PUSH_SEQ"));
			updateMap.put("pumpingDt", date);

			updateList.add(new MapSqlParameterSource(updateMap));
		}
		// The stamping runs in the same transaction as the select and before device filtering, so
		// rows that the filter drops are stamped too.
		mnsTemplate.batchUpdate(queryProp.get("update.message.pumping.time"), updateList.toArray(new MapSqlParameterSource[0]));

		if (configure.isExistDevice()) {
			list = filterExistDevice(list);
		}

		return list;
	}

	private List<Map<String, Object>> filterExistDevice(List<Map<String, Object>> list) {
		List<Map<String, Object>> msgList = new ArrayList<Map<String, Object>>();

		String query = queryProp.get("select.exist.device.receiver.list");
		// Loads the full id list once per call. Each message then costs a linear contains check,
		// so work grows with messages times ids.
		List<String> idList = mnsTemplate.queryForList(query, new MapSqlParameterSource(), String.class);

		if (idList == null || list == null) {
			// A null id list drops every message and returns an empty list rather than null.
			return msgList;
		}
		for (Map<String, Object> msg : list) {
			String pId = (String) msg.get("P_ID");
			if (idList.contains(pId))
				msgList.add(msg);
		}
		return msgList;
	}

	public void updatePumpingSendSuccess(long seq, boolean result) throws DataAccessException {
		String query = queryProp.get("update.message.pumping.success");
		Map<String, Object> paramMap = new HashMap<String, Object>();
		paramMap.put("PUSH_SEQ", seq);
		paramMap.put("SEND_YN", (result) ? "Y" : "N");

		mnsTemplate.update(query, paramMap);
	}

	/**
	 * Push 메시지 내용과 수신 환자 정보를 기록한다.
	 * 
	 * @param map
	 *            : 전송할 메시지 정보
	 * @return 기록된 메시지 내용 시퀀스
	 * @throws Exception
	 */
	@Transactional("txManagerMcareMns")
	public long sendPushMessage(Map<String, Object> map) throws Exception {
		String query = queryProp.get("insert.message.contents");

		// 메시지 발송 내용 기록
		GeneratedKeyHolder holder = new GeneratedKeyHolder();
		// The generated CONTENTS_SEQ column is read back through the key holder, and getKey()
		// fails if the insert returns more than one key.
		mnsTemplate.update(query, new MapSqlParameterSource(map), holder, new String[] { "CONTENTS_SEQ" });
		long contentsSeq = holder.getKey().longValue();

		// 메시지 수신 환자 기록
		query = queryProp.get("insert.message.receiver");
		MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue("contentsSeq", contentsSeq);
		param.addValue("receiverId", map.get("pId"));

		// Both inserts share the transaction, so a DataAccessException from this receiver insert
		// also rolls back the contents row.
		mnsTemplate.update(query, param);

		return contentsSeq;
	}

	public void insertMessageMapping(Map<String, Object> map) throws Exception {
		String query = queryProp.get("insert.message.mapping");

		// Every map entry becomes a named parameter, so the query can use keys the service added,
		// such as CONTENTS_SEQ and access.
		mnsTemplate.update(query, new MapSqlParameterSource(map));
	}

	public Long sendHelperMessage(Map<String, Object> map) {
		GeneratedKeyHolder holder = new GeneratedKeyHolder();

		String query = queryProp.get("insert.helper.contents");
		mnsTemplate.update(query, new MapSqlParameterSource(map), holder, new String[] { "HELPER_SEQ" });
		// Runs without its own transaction and returns the generated HELPER_SEQ, which the service
		// then stores as "access" for the push message.
		return holder.getKey().longValue();
	}

	public void setInfNamedParameterJdbcTemplateMap(Map<String, NamedParameterJdbcTemplate> infNamedParameterJdbcTemplateMap) {
		this.infNamedParameterJdbcTemplateMap = infNamedParameterJdbcTemplateMap;
	}

}
