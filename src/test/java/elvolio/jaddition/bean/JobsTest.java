/*
 * Runs the scheduled jobs once each through Quartz, against the database of the default pool, and
 * checks what they leave behind: the Excel file and log rows of ExcelExport, the files FileManager
 * deletes, the requests ICMAcpt accepts, the users ICMUserAllc assigns, and the rows MemoryCache
 * loads, finds and sets. Each test first empties or fills its tables with sql and reads results
 * back with query as "a,b;c,d". Settings changed through ini are shared by every test in the JVM,
 * so a test that changes one puts it back in a finally block.
 */
package elvolio.jaddition.bean;

import static elvolio.jaf.common.TestSupport.ini;
import static elvolio.jaf.common.TestSupport.query;
import static elvolio.jaf.common.TestSupport.runJob;
import static elvolio.jaf.common.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import elvolio.jaf.common.CDateUtil;
import elvolio.jaf.database.IDataSet;
import jxl.Sheet;
import jxl.Workbook;

public class JobsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void excelExportWritesTheRowsOfTheDateRangeAndLogsThem() throws Exception {
		String today = CDateUtil.getToday();
		// Points the export at the temporary folder, so the file can be opened there and is
		// removed after the test.
		ini("EXCEL_DOWNLOAD_PATH", tmp.getRoot().getPath());
		sql("TRUNCATE crontab_log", "INSERT INTO crontab_log (job_seq, proc_rslt) VALUES (7, 'S'), (8, 'F')");
		// The %YYYYMMDD% in arg_1 must become today's date, as the file name at the next line
		// expects.
		runJob(ExcelExport.class, "job_seq", "5", "job_sql_id", "crontabLogS", "arg_1", "log_%YYYYMMDD%.xls",
				"arg_2", "crontabDateS", "arg_3", today, "arg_4", today);

		Sheet sheet = Workbook.getWorkbook(new File(tmp.getRoot(), "log_" + today + ".xls")).getSheet(0);
		// One header row plus the two log rows inserted above; the export's own log row for job 5
		// is not among them.
		assertEquals(3, sheet.getRows());
		assertEquals("log_seq", sheet.getCell(0, 0).getContents());
		// jxl takes column then row, so this is the second column of the third row, the job_seq 8
		// of the second inserted row.
		assertEquals("8", sheet.getCell(1, 2).getContents());
		// The export logs itself under job 5 with the file name as result, S, the 2 exported rows
		// and the user SYSTEM.
		assertEquals("5,log_" + today + ".xls,S,2,SYSTEM", query("SELECT job_seq, job_rslt, proc_rslt, proc_cnt, exec_user_id FROM crontab_log WHERE job_seq = 5"));
	}

	@Test
	public void excelExportUpdatesTheGivenLogRowOrLogsAFailure() throws Exception {
		String today = CDateUtil.getToday();
		ini("EXCEL_DOWNLOAD_PATH", tmp.getRoot().getPath());
		sql("TRUNCATE crontab_log", "INSERT INTO crontab_log (job_seq, proc_rslt) VALUES (5, 'R')");
		String logSeq = query("SELECT log_seq FROM crontab_log");
		new ExcelExport().startRun("5", "crontabLogS", "again.xls", today, today, logSeq, "tester");
		// A single row comes back, so giving an existing log_seq updates that row instead of
		// adding one.
		assertEquals(logSeq + ",again.xls,S,1,tester", query("SELECT log_seq, job_rslt, proc_rslt, proc_cnt, exec_user_id FROM crontab_log"));

		// crontabS takes no dates, so the export fails
		new ExcelExport().startRun("6", "crontabS", "failed.xls", today, today, "", "tester");
		assertEquals("F,0", query("SELECT proc_rslt, proc_cnt FROM crontab_log WHERE job_seq = 6"));
	}

	@Test
	public void fileManagerDeletesOldFilesOfTheListedExtensions() throws Exception {
		File old = tmp.newFile("old.log"), fresh = tmp.newFile("new.log"), other = tmp.newFile("old.txt");
		// 40L makes the product a long: 40 * 24 * 3600 * 1000 is 3,456,000,000, beyond the int
		// maximum of 2,147,483,647.
		long fortyDaysAgo = System.currentTimeMillis() - 40L * 24 * 3600 * 1000;
		old.setLastModified(fortyDaysAgo);
		other.setLastModified(fortyDaysAgo);
		// The second directory does not exist, and the job must still clean the first; arg_3 of
		// -30 keeps files younger than 30 days.
		runJob(FileManager.class, "arg_1", tmp.getRoot().getPath() + ",/no/such/dir", "arg_2", "log,out", "arg_3", "-30");
		assertFalse(old.exists());
		assertTrue(fresh.exists());
		assertTrue(other.exists());
	}

	@Test
	public void icmAcptAcceptsEveryPendingRequestInOneCommit() throws Exception {
		// RESTART IDENTITY makes the two requests get acpt_seq 1 and 2, so the existing icm_acpt
		// row 2 clashes with the second.
		sql("TRUNCATE icm_rqst, icm_acpt RESTART IDENTITY", "INSERT INTO icm_rqst (chnl_tc) VALUES ('TWT'), ('FAX')",
				"INSERT INTO icm_acpt (acpt_seq, chnl_tc) VALUES (2, 'OLD')");
		// request 2 is accepted already, so the run fails and nothing of it stays
		runJob(ICMAcpt.class);
		// Both requests are still N, so the first request's acceptance did not survive the failure
		// of the second.
		assertEquals("1,N;2,N", query("SELECT acpt_seq, acpt_yn FROM icm_rqst ORDER BY 1"));
		assertEquals("2,OLD", query("SELECT acpt_seq, chnl_tc FROM icm_acpt"));

		sql("DELETE FROM icm_acpt");
		runJob(ICMAcpt.class);
		assertEquals("1,Y;2,Y", query("SELECT acpt_seq, acpt_yn FROM icm_rqst ORDER BY 1"));
		assertEquals("1,TWT,SYSTEM;2,FAX,SYSTEM", query("SELECT acpt_seq, chnl_tc, reg_user_id FROM icm_acpt ORDER BY 1"));
	}

	@Test
	public void icmUserAllcAssignsRequestsToTheChannelUsersInTurn() throws Exception {
		sql("TRUNCATE icm_acpt, icm_allc, icm_chnl_user", "INSERT INTO icm_chnl_user (chnl_tc, user_id) VALUES ('TWT', 'u1'), ('TWT', 'u2')",
				"INSERT INTO icm_acpt (acpt_seq, chnl_tc) VALUES (1, 'FAX'), (2, 'TWT'), (3, 'TWT'), (4, 'TWT')");
		runJob(ICMUserAllc.class);
		// FAX has no channel users, so acceptance 1 stays N, while the three TWT acceptances go to
		// u1, u2, u1 in turn.
		assertEquals("2,u1;3,u2;4,u1", query("SELECT acpt_seq, proc_user_id FROM icm_allc ORDER BY 1"));
		assertEquals("1,N;2,Y;3,Y;4,Y", query("SELECT acpt_seq, allc_yn FROM icm_acpt ORDER BY 1"));
	}

	/**
	 * Sets arg_8 of its own row 5000 times and reads it back each time; it gives the first foreign
	 * value it reads, or "" when every read matched.
	 */
	private static String setOwnRow(String jobSeq) {
		for (int i = 0; i < 5000; i++) {
			MemoryCache.setData("crontabS", "job_seq", jobSeq, jobSeq + "-" + i, "arg_8");
			String got = MemoryCache.find("crontabS", "job_seq", jobSeq).getParam(1, "arg_8").asString("");
			if (!got.equals(jobSeq + "-" + i)) return got;
		}
		return "";
	}

	@Test
	public void memoryCacheLoadsFindsAndSets() throws Exception {
		sql("TRUNCATE crontab RESTART IDENTITY", "INSERT INTO crontab (exec_cmd) VALUES ('a.A'), ('b.B')");
		runJob(MemoryCache.class, "job_seq", "1", "job_sql_id", "crontabS");
		// An empty key finds every row.
		assertEquals(2, MemoryCache.find("crontabS", "", "").getRowCount());
		IDataSet found = MemoryCache.find("crontabS", "exec_cmd", "b.B");
		assertEquals(1, found.getRowCount());
		assertEquals("2", found.getParam(1, "job_seq").asString(""));

		assertFalse(MemoryCache.setData("crontabS", "job_seq", "2", "set", "arg_9").isError());
		assertEquals("b.B", MemoryCache.find("crontabS", "arg_9", "set").getParam(1, "exec_cmd").asString(""));
		// An unknown query id answers with error code 9999.
		assertEquals(9999, MemoryCache.find("nope", "", "").getErrorCode());

		// two requests at once each set only their own row
		ExecutorService pool = Executors.newFixedThreadPool(2);
		// Rows 1 and 2 are set at the same time from two threads, and each must only ever read its
		// own value back.
		for (Future<String> result : pool.invokeAll(Arrays.<Callable<String>>asList(() -> setOwnRow("1"), () -> setOwnRow("2")))) {
			assertEquals("", result.get());
		}
		pool.shutdown();

		// with DB_USER set, every run loads the SCHEDULE_ID queries from DB_URL afresh
		try {
			ini("DB_USER", "postgres");
			// Counts the open connections to the jaddition database before the runs, to compare
			// after them.
			String connections = "SELECT count(*) FROM pg_stat_activity WHERE datname = 'jaddition'", before = query(connections);
			sql("INSERT INTO crontab (exec_cmd) VALUES ('c.C')");
			runJob(MemoryCache.class, "job_seq", "1", "job_sql_id", "crontabS");
			// The third crontab row is seen, so this run reloaded the rows instead of keeping the
			// earlier ones.
			assertEquals(3, MemoryCache.find("crontabS", "", "").getRowCount());
			sql("DELETE FROM crontab WHERE exec_cmd = 'a.A'");
			runJob(MemoryCache.class, "job_seq", "1", "job_sql_id", "crontabS");
			assertEquals(2, MemoryCache.find("crontabS", "", "").getRowCount());
			// and closes its connection
			for (int i = 0; i < 50 && !query(connections).equals(before); i++) {
				Thread.sleep(100);
			}
			assertEquals(before, query(connections));
		} finally {
			ini("DB_USER", "");
		}
	}
}
