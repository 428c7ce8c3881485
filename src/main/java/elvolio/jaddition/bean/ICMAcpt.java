/*
 * A Quartz job that reads pending customer registration requests through UCICM500S. For each row
 * it runs UCTWT501I and then UCTWT500U with the row's chnl_tc and acpt_seq, and SYSTEM as
 * reg_user_id. All calls share one CSQLServiceManager and are committed once at the end, and any
 * exception rolls them back. perform takes the data values first and the service type and id
 * second, so ps and ps_origin swap roles between the select and the loop.
 */
package elvolio.jaddition.bean;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

import elvolio.jaf.common.CParamSet;
import elvolio.jaf.common.ILogger;
import elvolio.jaf.database.IDataSet;
import elvolio.jpattern.service.CSQLServiceManager;

/**
 * <pre>
 *  Quartz Scheduler
 *  고객등록 요청 자동 접수 처리를 수행한다.
 * </pre>
 */
public class ICMAcpt implements Job
{
	/*
	UCICM500S  고객등록요청확인        SQLSERVICE SELECT
	UCTWT501I  고객등록요청자동접수    SQLSERVICE INSERT
	UCTWT500U  고객등록요청접수상태변경  SQLSERVICE UPDATE
	*/

	public void execute(JobExecutionContext context)
	{
		int count = 0;

		CSQLServiceManager bean = null;

		try {
			ILogger.log.debug("========== ICPAcpt Start ==========");

			bean = new CSQLServiceManager();
			String selectServiceId = "UCICM500S";
			String insertServiceId = "UCTWT501I";
			String updateServiceId = "UCTWT500U";

			String chnl_tc; // 채널구분
			int   acpt_seq; // 접수일련번호

			CParamSet ps_origin = new CParamSet();
			
			CParamSet ps = new CParamSet();
			ps.setParam("_SERVICE_TYPE", "SQLSERVICE");
			ps.setParam("_SERVICE_ID", selectServiceId);
			IDataSet r = bean.perform(ps_origin, ps);

			while(r.next()) {
				// A missing acpt_seq reads as 0, and a missing chnl_tc reads as "".
				acpt_seq = r.getParam("acpt_seq").asInt(0);
				chnl_tc  = r.getParam("chnl_tc").asString("");
				
				ps = new CParamSet();
				ps_origin = new CParamSet();
				ps_origin.setParam("_SERVICE_TYPE", "SQLSERVICE");
				ps_origin.setParam("_SERVICE_ID", insertServiceId);

				ps.setParam("chnl_tc", chnl_tc);
				ps.setParam("acpt_seq", acpt_seq);
				ps.setParam("reg_user_id", "SYSTEM");
				
				bean.perform(ps, ps_origin);

				// Only the service id changes, so the update gets the same chnl_tc, acpt_seq and
				// reg_user_id as the insert.
				ps_origin.setParam("_SERVICE_ID", updateServiceId);
				bean.perform(ps, ps_origin);
				
				count++;
			}
			
			// There is a single commit for all rows, so a failure on a later row also rolls back
			// the rows before it.
			bean.commit();
			
		}catch(Exception e) {
			bean.rollback();
			ILogger.log.error("[ICPAcpt at Exception]  :  "+e.getMessage());
			
		}finally{
			bean = null;
			// count is the number of rows handled before any failure, even when they were rolled
			// back.
			ILogger.log.debug("========== ICPAcpt  count["+ count +"]End ==========");
		}
	}
}
