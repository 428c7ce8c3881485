package elvolio.jpattern.service;

import static elvolio.jaf.common.TestSupport.query;
import static elvolio.jaf.common.TestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import elvolio.jaf.common.CParamSet;
import elvolio.jaf.database.IDataSet;

public class ServiceTest
{
	private static CParamSet logRow(String jobSeq) {
		CParamSet ps = new CParamSet();
		ps.setParam("_SERVICE_TYPE", "SQLSERVICE");
		ps.setParam("_SERVICE_ID", "crontabI");
		ps.setParam("job_seq", jobSeq);
		return ps;
	}

	@Test
	public void aFailingServiceGivesAnErrorAndKeepsNothing() throws Exception {
		sql("TRUNCATE crontab_log");
		IDataSet failed = new ServiceManagerBean().callService(logRow("not a number"));
		assertTrue(failed.isError());
		assertTrue(failed.getErrorMessage().startsWith("crontabI: "));

		CSQLServiceManager manager = new CSQLServiceManager();
		manager.perform(logRow("1"), logRow("1"));
		try {
			manager.perform(logRow("x"), logRow("x"));
		} catch (Exception e) {
			manager.rollback();
		}
		assertEquals("", query("SELECT * FROM crontab_log"));

		IDataSet done = new ServiceManagerBean().callService(logRow("2"));
		assertFalse(done.isError());
		assertEquals("2,null,null", query("SELECT job_seq, job_rslt, proc_rslt FROM crontab_log"));
	}
}
