package com.lorsatix.mcare.pay.deamon.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.core.io.Resource;

/**
 * SQL text by key, loaded from an XML properties file (one entry per query).
 */
public class QueryProperties {

	private final Properties queries = new Properties();

	public QueryProperties(Resource location) throws IOException {
		try (InputStream in = location.getInputStream()) {
			queries.loadFromXML(in);
		}
	}

	public String get(String key) {
		return queries.getProperty(key);
	}

}
