package elvolio.jpattern.service;

import elvolio.jaf.common.CParamSet;
import elvolio.jaf.common.ILogger;
import elvolio.jaf.database.CDataSet;
import elvolio.jaf.database.IDataSet;

/**
 * Calls a service in a transaction of its own.
 */
public class ServiceManagerBean
{
	/**
	 * For _SERVICE_TYPE SQLSERVICE: one row whose column _SERVICE_ID holds the result; a failure is
	 * rolled back and given as an error data set.
	 */
	public IDataSet callService(CParamSet ps) {
		String serviceId = ps.getParam("_SERVICE_ID").asString("");
		CSQLServiceManager manager = new CSQLServiceManager();
		try {
			if (!ps.getParam("_SERVICE_TYPE").asString("").equals("SQLSERVICE")) {
				throw new IllegalArgumentException("unknown _SERVICE_TYPE " + ps.getParam("_SERVICE_TYPE").asString(""));
			}
			IDataSet result = manager.perform(ps, ps);
			manager.commit();
			CDataSet ds = new CDataSet();
			ds.addNewRow(new String[] { serviceId }, new Object[] { result });
			return ds;
		} catch (Exception e) {
			manager.rollback();
			ILogger.log.error("[" + serviceId + "] " + e.getMessage());
			return new CDataSet(-1, serviceId + ": " + e.getMessage(), e.getClass().getName(), e.toString());
		}
	}
}
