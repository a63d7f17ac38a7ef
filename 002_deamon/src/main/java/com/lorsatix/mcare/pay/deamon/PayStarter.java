/*
 * Starts the daemon: main builds a Spring context from an XML file on the classpath, starts it,
 * and refuses to run unless every DataSource bean yields a connection. After a successful start it
 * registers a shutdown hook that closes the context, then keeps the main thread alive by sleeping
 * in five-second steps. stopEngine is shared by the hook and the interrupt path, and it clears the
 * context so a second call does nothing.
 */
package com.lorsatix.mcare.pay.deamon;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class PayStarter {

	private ApplicationContext context;

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * @추가 spring context를 생성하는 프로세스를 start하고, datasource의 연결을 확인함.
	 * @throws Exception
	 */
	public void startEngine() throws Exception {
		context = new ClassPathXmlApplicationContext("config/spring/application-context.xml");
		logger.info("context 생성 시작");
		((ClassPathXmlApplicationContext) this.context).start();
		logger.info("context 시작 완료");
		if (!this.checkDataSource(this.context.getBeansOfType(javax.sql.DataSource.class))) {
			throw new Exception("DB연결에 실패하여 실행중단");
		}

		logger.info("컨텍스트 시작... ");
	}

	/**
	 * @param datasourceMap
	 *            배치를 위한 데이터소스를 map 으로 받고 데이터소스별로 DB연결이 성공적으로 이루어지는지 확인함.
	 * @return 데이터소스의 목록이 있으면 connection 을 획득하고 한개라도 실패하면 false return 없을경우도 false
	 */
	private boolean checkDataSource(Map<String, DataSource> datasourceMap) {

		logger.info("datasource 확인 시작: " + datasourceMap);

		// Having no data sources counts as failure, so startEngine aborts.
		if (datasourceMap == null || datasourceMap.isEmpty()) {
			logger.debug("dataSource 없음");
			return false;
		}

		Iterator<String> beanIterator = datasourceMap.keySet().iterator();

		while (beanIterator.hasNext()) {
			String beanName = beanIterator.next();
			DataSource ds = datasourceMap.get(beanName);

			try {
				logger.info("DB connection 확인시작: " + beanName);
				// Each connection is opened only as a probe and closed at once; the first
				// SQLException returns false, so with two sources where the first fails, the
				// second is never tried.
				Connection c = ds.getConnection();
				logger.info("DB연결 : " + beanName + " ==> " + c);
				c.close();

			} catch (SQLException ex) {
				logger.info("connection 확인 실패", ex);
				return false;

			}

		}

		return true;
	}

	/**
	 * @추가 context를 중지함.
	 */
	public void stopEngine() {

		if (context == null) {

			return;
		}

		((ClassPathXmlApplicationContext) this.context).close();
		this.context = null;

	}

	/**
	 * @추가 데몬을 시작함.
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {

		PayStarter ps = new PayStarter();
		ps.startEngine();

		// Registered only after startEngine returns; if startup throws, main exits before this
		// line.
		ShutdownHookThread sd = new ShutdownHookThread(ps);

		Runtime.getRuntime().addShutdownHook(sd);
		try {
			while (true) {
				Thread.sleep(5 * 1000);
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			ps.stopEngine();
			ps = null;

			System.out.println("종료되었음");

		}

	}

}
