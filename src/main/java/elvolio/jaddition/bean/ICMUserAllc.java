/*
 * A Quartz job that hands pending requests from UCTWT510S to users. For each request it looks up a
 * user for the request's channel through UCTWT511S and takes the first row. It then inserts the
 * assignment (UCTWT512I), marks the request assigned (UCTWT510U) and runs UCTWT511U. req and
 * servicePs are reused across requests, and only one commit covers every call, so any exception
 * rolls back the whole run.
 */
package elvolio.jaddition.bean;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

import elvolio.jaf.common.CParamSet;
import elvolio.jaf.common.ILogger;
import elvolio.jaf.database.IDataSet;
import elvolio.jpattern.service.CSQLServiceManager;

public class ICMUserAllc implements Job
{

	public void execute(JobExecutionContext context)
	{
		int count = 0;

		CSQLServiceManager bean = null;
		try
		{
			ILogger.log.debug("========== ICMUserAllc Start ==========");

			bean = new CSQLServiceManager();

			String selectAcptServiceId = "UCTWT510S";
			String selectUserServiceId = "UCTWT511S";
			String checkServiceId = "UCTWT511U";
			String insertServiceId = "UCTWT512I";
			String updateServiceId = "UCTWT510U";

			String chnl_tc; // 채널구분
			int acpt_seq; // 접수일련번호

			CParamSet req = new CParamSet();

			CParamSet servicePs = new CParamSet();
			servicePs.setParam("_SERVICE_TYPE", "SQLSERVICE");
			servicePs.setParam("_SERVICE_ID", selectAcptServiceId);
			IDataSet r = bean.perform(req, servicePs);

			while (r.next())
			{
				chnl_tc = r.getParam("chnl_tc").asString("");
				acpt_seq = r.getParam("acpt_seq").asInt(0);

				// servicePs keeps only the service id that was set last. req is never cleared, so
				// from the second request on the user lookup also carries acpt_seq, proc_user_id
				// and reg_user_id left over from the previous assigned request.
				servicePs.setParam("_SERVICE_TYPE", "SQLSERVICE");
				servicePs.setParam("_SERVICE_ID", selectUserServiceId);
				req.setParam("chnl_tc", chnl_tc);
				
				IDataSet userData = bean.perform(req, servicePs);
				
				// If a channel has no user available, this request waits for the next run and
				// the later requests go on.
				if(userData.getRowCount() == 0) {
					continue;
				}
				
				// Only the first user row is used, and a missing user_id is recorded as "".
				userData.next();
				String user_id = userData.getParam("user_id").asString("");
				
				servicePs.setParam("_SERVICE_TYPE", "SQLSERVICE");
				servicePs.setParam("_SERVICE_ID", insertServiceId);
				req.setParam("acpt_seq", acpt_seq);
				req.setParam("proc_user_id", user_id);
				req.setParam("reg_user_id", "SYSTEM");
				
				// The insert, the status update and UCTWT511U all get the same req, holding this
				// request's chnl_tc, acpt_seq, proc_user_id and reg_user_id.
				bean.perform(req, servicePs);

				//고객접수 상태를 배정처리완료상태로 변경한다.
				servicePs.setParam("_SERVICE_TYPE", "SQLSERVICE");
				servicePs.setParam("_SERVICE_ID", updateServiceId);
				bean.perform(req, servicePs);
				

				//다음 분배자 선택시 이전 사용자를 제거한다.
				servicePs.setParam("_SERVICE_TYPE", "SQLSERVICE");
				servicePs.setParam("_SERVICE_ID", checkServiceId);
				bean.perform(req, servicePs);

				count++;
			}

			// One commit covers every assigned request. Requests skipped for lack of a user leave
			// nothing behind.
			bean.commit();
		}
		catch (Exception e)
		{
			bean.rollback();
			ILogger.log.error("[ICPAcpt at Exception]  :  " + e.getMessage());
		}
		finally
		{
			bean = null;
			// count includes only assigned requests; skipped ones are not counted.
			ILogger.log.debug("========== ICMUserAllc  count[" + count + "]End ==========");
		}
	}
}
