/*
 * Spring repository that loads payment rows and updates their state, taking each SQL text by key
 * from QueryProperties and running it through a NamedParameterJdbcTemplate. The realtime list
 * binds the configured retry count and a start time shifted from now. The batch list binds
 * yesterday's date. Each row comes back as a map of column name to value.
 */
package com.lorsatix.mcare.pay.deamon.repository;

import com.lorsatix.mcare.pay.deamon.Configure;
import com.lorsatix.mcare.pay.deamon.common.util.QueryProperties;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class PayRepository implements InitializingBean {

	private Logger logger = LoggerFactory.getLogger(getClass());

	@Autowired
	private Configure configure;

	@Autowired
	private NamedParameterJdbcTemplate payTemplate;

	@Autowired
	private QueryProperties queryProp;

	
	@Override
	public void afterPropertiesSet() throws Exception {

		logger.info(getClass().getName() + " 생성 완료 ");

	}
	
	/**
	 * Get pay realtime list
	 */
	public List<Map<String, Object>> getPayRealtimeList() {
		String query = queryProp.get("select.pay.realtime.list");
		MapSqlParameterSource paramMap = new MapSqlParameterSource();
		paramMap.addValue("retryCount", configure.getRetryCount());
		
		Calendar cal = Calendar.getInstance();
		// Adds the configured hour offset to now; a value of -3 makes startDt three hours ago.
		cal.add(Calendar.HOUR, configure.getMessagePatchHour());
		paramMap.addValue("startDt", cal.getTime());
		
		return payTemplate.queryForList(query, paramMap);
	}
	
	/**
	 * Update pay realtime
	 */
	public int updatePayRealtime(long orderId, boolean success) {
		String query = null;
		// The flag only picks which named query runs; both bind the same orderId. Returns the
		// updated row count.
		if(success) query = queryProp.get("update.pay.realtime.success");
		else  query = queryProp.get("update.pay.realtime.fail");
			
		MapSqlParameterSource param = new MapSqlParameterSource();
		param.addValue("orderId", orderId);
		
		return payTemplate.update(query, param);
	}
	

	/**
	 * Get pay batch list
	 */
	public List<Map<String, Object>> getPayBatchList() {
		String query = queryProp.get("select.pay.batch.list");
		MapSqlParameterSource paramMap = new MapSqlParameterSource();
		
		Calendar cal = Calendar.getInstance();
		// Calendar rolls across month and year ends, so on the first of a month this yields the
		// previous month's last day.
		cal.add(Calendar.DAY_OF_YEAR,  -1);
		
		String searchDate = new SimpleDateFormat("yyyyMMdd").format(cal.getTime());
		paramMap.addValue("date", searchDate);
		return payTemplate.queryForList(query, paramMap);
	}


	public int executeQuery(String queryName, Map<String, Object> param) {
		String query = queryProp.get(queryName);
		// The map's keys must match the named parameters of the looked-up query; returns the
		// affected row count.
		return payTemplate.update(query, param);
	}

}
