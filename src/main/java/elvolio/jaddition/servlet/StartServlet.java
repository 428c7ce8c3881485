/*
 * Reads a job table through a named service when the servlet starts, and schedules each row's
 * class either on its own fixed-rate thread or as a cron job in one shared Quartz scheduler. init
 * triggers execute once. execute builds the service request, unwraps the nested job rows and picks
 * a scheduling path for each row. destroy later stops the Quartz scheduler, then every fixed-rate
 * executor kept in the list.
 */
package elvolio.jaddition.servlet;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

import elvolio.jaf.common.CIni;
import elvolio.jaf.common.CParamSet;
import elvolio.jaf.common.ILogger;
import elvolio.jaf.database.IDataSet;
import elvolio.jpattern.service.ServiceManagerBean;

/**
 * On startup, loads the job list from the service named by CRONTAB_ID and schedules each job,
 * either at a fixed rate (exec_term seconds) or by a Quartz cron expression.
 */

public class StartServlet extends HttpServlet implements ILogger
{
    /**
     * Holds only the most recently created executor; destroy uses it just to tell whether any
     * fixed-rate job was started.
     */
    ScheduledExecutorService executor;
    // Every fixed-rate executor, so that destroy() stops them all.
    List<ScheduledExecutorService> executors = new ArrayList<ScheduledExecutorService>();
    /**
     * Both stay null until the first cron row and are then shared by every cron job.
     */
    SchedulerFactory schedFact=null;
    Scheduler sched=null;	
    
    @Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		// execute catches its own exceptions, so a scheduling failure is logged rather than
		// failing servlet init.
		this.execute();
	}

	public void execute() {
		try {
        	log.debug("CRONTAB_ID =>"+CIni.getString("CRONTAB_ID"));
        	// An empty CRONTAB_ID means no jobs at all, and destroy then finds nothing to stop.
        	if(CIni.getString("CRONTAB_ID").equals("")){
        		return;
        	}
        	
        	CParamSet pset=new CParamSet();
			pset.setParam("_SERVICE_TYPE","SQLSERVICE");
			pset.setParam("_SERVICE_ID",CIni.getString("CRONTAB_ID"));
			pset.setParam("_PAGE_ROW","999999");
			pset.setParam("_PAGE","1");
			pset.setParam("_REC_ROW","999999");
			
			IDataSet ids = new ServiceManagerBean().callService(pset);
			if(ids.isError()){
				log.debug(" ScheduleServlet deployed fail...........");
			    log.debug("##########################################################################");
			}
			else{
				// The first row of the service result holds the real job rows as a nested data set
				// under the service id, so the cursor must be moved there before reading it.
				ids.next();
				ids=(IDataSet)ids.getParam(CIni.getString("CRONTAB_ID")).toObject();
				int ji=1;
				while(ids.next()){
					if(ids.getParam("exec_cmd").asString("").equals("")) {
						continue;       			
					}
					
        			// exec_cmd must name a loadable class with a no-argument constructor; any
        			// failure jumps to the catch and leaves the remaining rows unscheduled.
        			Class schedClass=Class.forName(ids.getParam("exec_cmd").asString(""));
        			Object schedObj=null;

					if(ids.getParam("exec_term").asInt(0)>0) {
						log.debug(" start schedule (ThreadPool.scheduleAtFixedRate)"+ids.getParam("exec_cmd").asString(""));
						int term = ids.getParam("exec_term").asInt(0);
		        		
						schedObj = schedClass.newInstance();							        		
						
			            // Each fixed-rate job gets its own one-thread pool, so one job's long runs
			            // delay only that job; with exec_term 60 it runs at once and then every 60
			            // seconds.
			            executor = new ScheduledThreadPoolExecutor(1);	
			            executors.add(executor);
			            executor.scheduleAtFixedRate((Runnable)schedObj, 0, term, TimeUnit.SECONDS);

						continue;
					}

					schedObj = schedClass.newInstance();	
	        			
					// cron expression: seconds minutes hours day-of-month month day-of-week
					String syntax = ids.getParam("exec_ss").asString("");
					// For example, exec_ss "0", exec_mm "30", exec_hh "2", exec_dd "*", exec_month
					// "*", exec_week "?" give "0 30 2 * * ?", which fires daily at 02:30.
					syntax=syntax+" "+ids.getParam("exec_mm").asString("");
					syntax=syntax+" "+ids.getParam("exec_hh").asString("");
					syntax=syntax+" "+ids.getParam("exec_dd").asString("");
					syntax=syntax+" "+ids.getParam("exec_month").asString("");
					syntax=syntax+" "+ids.getParam("exec_week").asString("");
					
					log.debug(" start schedule (SchedulerFactory) "+ids.getParam("exec_cmd").asString("")+" "+syntax);   
					
					if(schedFact==null){
			        	schedFact = new StdSchedulerFactory();
		        		sched = schedFact.getScheduler();
		        		sched.start();	        		
					}
					
					// Incremented before use, so the first cron job is job_id2/group_id2;
					// fixed-rate rows do not advance it, which keeps cron names unique.
					ji++;
					
	        		JobDetail jobDetail = new JobDetail("job_id"+ji, "group_id"+ji, schedClass);
	        		// Row values reach the job through its JobDataMap as strings, "" when absent.
	        		jobDetail.getJobDataMap().put("job_seq", ids.getParam("job_seq").asString(""));
	        		jobDetail.getJobDataMap().put("job_sql_id", ids.getParam("job_sql_id").asString(""));
	        		
	        		for(int i=1;i<10;i++)
	        			jobDetail.getJobDataMap().put("arg_"+i, ids.getParam("arg_"+i).asString(""));
	        			
		            // A malformed expression throws here and stops the loop; jobs already
		            // scheduled keep running.
		            CronTrigger trigger = new CronTrigger("trigger_id"+ji, "group_id"+ji, syntax);
		            sched.scheduleJob(jobDetail, trigger);
		            
		            
				}
			}
			
			
		} 
		catch (Exception ex) {
			log.debug(" ScheduleServlet deployed fail...........");
		    log.debug("##########################################################################");
			ex.printStackTrace();
		}

	}
	
    public void destroy ()
    {
        super.destroy ();
        
        log.info("Shut down the thread.");                     
        try {
            // shutdown(true) waits for running Quartz jobs to finish.
            if (sched != null) sched.shutdown(true);
        }
        catch (SchedulerException e) {
            log.debug (e.getMessage());
        }
        if (executor == null) {
            return;
        }
        for (ScheduledExecutorService executor : executors) {
            try {
                // shutdownNow interrupts a running task and drops future runs; each executor then
                // gets up to 5 seconds to terminate.
                executor.shutdownNow(); 
                executor.awaitTermination (5000, TimeUnit.MILLISECONDS);
                if (!executor.isTerminated ()) {
                    log.info ("Force shut down the thread.");
                }
            } 
            catch (InterruptedException e) {
                log.debug (e.getMessage());       
            }
        }
    }
}
