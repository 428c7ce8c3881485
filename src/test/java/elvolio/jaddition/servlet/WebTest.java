/*
 * Starts the web application from src/main/webapp in an embedded Jetty on a free port and checks
 * two things: that the scheduled crontab rows run, and that /schedule answers finds and sets on
 * MemoryCache as text. A second test drives StartServlet directly to check that destroy stops
 * every job and that an empty CRONTAB_ID schedules nothing. Settings changed through ini are put
 * back in finally blocks, since every test shares them.
 */
package elvolio.jaddition.servlet;

import static elvolio.jaf.common.TestSupport.ini;
import static elvolio.jaf.common.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;
import org.quartz.impl.StdSchedulerFactory;

/** The web application as web.xml joins it: StartServlet schedules the job list, /schedule serves MemoryCache. */
public class WebTest
{
	public static class Tick implements Runnable {
		/**
		 * Counts down once per run, so await succeeds after two runs.
		 */
		static final CountDownLatch ran = new CountDownLatch(2);
		static final AtomicInteger runs = new AtomicInteger();

		public void run() {
			ran.countDown();
			runs.incrementAndGet();
		}
	}

	private int port;

	private String get(String query) throws Exception {
		try (InputStream in = new URL("http://localhost:" + port + "/schedule?" + query).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void startsTheJobListAndServesTheCache() throws Exception {
		// The MemoryCache row has '*' in every cron field but the week, so it fires each second;
		// the Tick row has exec_term 1.
		sql("TRUNCATE crontab, icm_rqst, icm_acpt RESTART IDENTITY",
				"INSERT INTO crontab (exec_cmd, job_sql_id, exec_ss, exec_mm, exec_hh, exec_dd, exec_month, exec_week) "
						+ "VALUES ('elvolio.jaddition.bean.MemoryCache', 'crontabS', '*', '*', '*', '*', '*', '?')",
				"INSERT INTO crontab (exec_cmd, exec_term) VALUES ('" + Tick.class.getName() + "', 1)",
				"INSERT INTO icm_rqst (chnl_tc) VALUES ('TWT'), ('FAX')", "INSERT INTO icm_acpt (acpt_seq, chnl_tc) VALUES (1, 'TWT'), (2, 'FAX')");
		ini("DB_USER", "postgres");
		ini("SCHEDULE_ID", "UCICM500S,UCTWT510S");
		Server server = new Server(0);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		try {
			server.start();
			// Server(0) binds a free port, so the real one is read back from the connector after
			// start.
			port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			String both = "";
			// Polls up to 50 × 200 ms, 10 seconds, until the cache has loaded and a row comes
			// back.
			for (int i = 0; i < 50 && !both.contains("acpt_seq"); i++) {
				Thread.sleep(200);
				both = get("_SERVICE_ID=UCICM500S,UCTWT510S&key=chnl_tc&val=TWT");
			}
			// Stops the default Quartz scheduler and waits for running jobs, so no cron run takes
			// place after this point.
			new StdSchedulerFactory().getScheduler().shutdown(true);
			// Each listed id answers under its own bracketed name with the same TWT acceptance.
			assertEquals("[UCICM500S]\nacpt_seq=1\tchnl_tc=TWT\t\n[UCTWT510S]\nacpt_seq=1\tchnl_tc=TWT\t\n", both);
			// The fixed-rate Tick job must run twice within 5 seconds.
			assertTrue("fixed-rate job ran", Tick.ran.await(5, TimeUnit.SECONDS));

			assertTrue(get("_SERVICE_ID=UCTWT510S&key=acpt_seq&val=2&setval=Y&colmn=allc_yn").contains("UCTWT510S"));
			// The set column now appears on row 2 and can be searched.
			assertEquals("[UCTWT510S]\nacpt_seq=2\tchnl_tc=FAX\tallc_yn=Y\t\n", get("_SERVICE_ID=UCTWT510S&key=allc_yn&val=Y"));
			// The unknown id nope answers with the error line, code 9999 first.
			assertTrue(get("_SERVICE_ID=UCTWT510S,nope").startsWith("9999 nope"));
		} finally {
			server.stop();
			ini("DB_USER", "");
			ini("SCHEDULE_ID", "crontabS");
		}
	}

	@Test
	public void destroyStopsEveryJobAndAnEmptyCrontabIdSchedulesNothing() throws Exception {
		sql("TRUNCATE crontab", "INSERT INTO crontab (exec_cmd, exec_term) VALUES ('" + Tick.class.getName() + "', 1), ('" + Tick.class.getName() + "', 1)",
				"INSERT INTO crontab (exec_cmd, job_sql_id, exec_ss, exec_mm, exec_hh, exec_dd, exec_month, exec_week) "
						+ "VALUES ('elvolio.jaddition.bean.MemoryCache', 'crontabS', '0', '0', '0', '*', '*', '?')");
		StartServlet started = new StartServlet();
		started.execute();
		started.destroy();
		// destroy must have shut the scheduler down.
		assertTrue(started.sched.isShutdown());
		int runs = Tick.runs.get();
		Thread.sleep(1500);
		// No Tick ran during the 1.5 seconds after destroy, so the fixed-rate jobs stopped too.
		assertEquals(runs, Tick.runs.get());

		StartServlet servlet = new StartServlet();
		try {
			ini("CRONTAB_ID", "");
			servlet.execute();
		} finally {
			ini("CRONTAB_ID", "crontabS");
		}
		// With an empty CRONTAB_ID, execute creates neither the executor nor the scheduler.
		assertNull(servlet.executor);
		assertNull(servlet.sched);
	}
}
