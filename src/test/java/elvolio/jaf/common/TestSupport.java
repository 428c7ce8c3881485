package elvolio.jaf.common;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.impl.StdSchedulerFactory;

import elvolio.jaf.database.CQuery;

/** The tests' access to the settings, the database and a Quartz scheduler. */
public class TestSupport
{
	public static void ini(String key, String value) {
		CIni.ini.setProperty(key, value);
	}

	/** Runs each statement on the default pool. */
	public static void sql(String... statements) throws Exception {
		try (Connection con = CQuery.connect(CIni.getString("POOLNAME")); Statement st = con.createStatement()) {
			for (String statement : statements) {
				st.execute(statement);
			}
		}
	}

	/** The rows of a query as "a,b;c,d". */
	public static String query(String sql) throws Exception {
		StringBuilder out = new StringBuilder();
		try (Connection con = CQuery.connect(CIni.getString("POOLNAME")); ResultSet rs = con.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					out.append(i > 1 ? "," : out.length() > 0 ? ";" : "").append(rs.getString(i));
				}
			}
		}
		return out.toString();
	}

	/** Runs the job once in a Quartz scheduler with the given job data (key, value, ...) and waits for it. */
	public static void runJob(Class<?> job, String... data) throws Exception {
		Scheduler scheduler = new StdSchedulerFactory().getScheduler();
		CountDownLatch done = new CountDownLatch(1);
		scheduler.addGlobalJobListener(new JobListener() {
			public String getName() { return "done"; }
			public void jobToBeExecuted(JobExecutionContext context) {}
			public void jobExecutionVetoed(JobExecutionContext context) {}
			public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) { done.countDown(); }
		});
		JobDetail detail = new JobDetail("test", "test", job);
		for (int i = 0; i < data.length; i += 2) {
			detail.getJobDataMap().put(data[i], data[i + 1]);
		}
		scheduler.start();
		scheduler.scheduleJob(detail, new SimpleTrigger("test", "test"));
		assertTrue("job ran", done.await(30, TimeUnit.SECONDS));
		scheduler.shutdown(true);
	}
}
