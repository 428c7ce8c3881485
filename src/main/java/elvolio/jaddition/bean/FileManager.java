package elvolio.jaddition.bean;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

import elvolio.jaf.common.CDateUtil;

/**
 * 파일삭제 스케쥴
 */
public class FileManager implements Job
{

	/**
	 * Deletes files from each directory listed in arg_1 when their extension is in the arg_2 list
	 * and their dated age passes the arg_3 offset.
	 */
	public void execute(JobExecutionContext context)
	{
		Log log = LogFactory.getLog("ucaresch");
		log.debug( "Filemanager"+"["+context.getJobDetail().getJobDataMap().get("job_id")+"] Executed... : "+new Date() );

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss",Locale.KOREA);

		//arg.1    =>   Dir         log directory
		//arg.2    =>   Ext         log, out
		//arg.3    =>   Day         -30

		String elvolio = (String)context.getJobDetail().getJobDataMap().get("arg_1");
		String ext = (String)context.getJobDetail().getJobDataMap().get("arg_2");

		// arg_3 must parse as an integer, or the job fails here before anything is deleted.
		int day = Integer.parseInt( (String)context.getJobDetail().getJobDataMap().get("arg_3") );
		// today is offset by day (-30: thirty days ago), and a file changed before that date is deleted.
		int today = Integer.parseInt(CDateUtil.getDateWithOffset(CDateUtil.getToday(), day));
		

		log.fatal( "Log Ext : "+ext );  //fatal시 매번 로그가 남기위하여 !!
		String[] exts = ext.split(",");

		File file1 = null;
		StringTokenizer tokens = null;
		File file = null;
		String[] logdir = null;

		// log 및 error 디렉토리 지정
		log.fatal( "Log Dir : "+elvolio );  //fatal시 매번 로그가 남기위하여 !!
		tokens = new StringTokenizer(elvolio, ",");
		while(tokens.hasMoreTokens()) {
			String s = tokens.nextToken();
			log.fatal( "find dir :   "+s );  //fatal시 매번 로그가 남기위하여 !!
			logdir = null;
			file = new File(s);
			// A path that is not a directory is logged and skipped. Subdirectories are never
			// entered.
			if(file.isDirectory()) {
				logdir = file.list();
			}else{
				log.error("not dir : "+s);
			}

			if(logdir!=null) {
				// log 및 error 삭제
				for(int j=0; j<logdir.length; j++) {
					try{
						file1 = new File(s+"/"+logdir[j]);
						if(!file1.isDirectory() && file1.canRead() ) {
							// A name with no dot gives pos -1, so the whole name is compared
							// against the extension list.
							int pos = file1.getName().lastIndexOf(".");
                            String tmp = file1.getName().substring(pos+1);

							boolean checkext = false;
							for(int k=0;k<exts.length;k++) {
								if(tmp.equals(exts[k])) {
									checkext = true;
									break;
								}
							}

							if(checkext==true){
								Date date = new Date( file1.lastModified() );
								// The modified time is cut to yyyyMMdd and compared as an integer.
								// The comparison works because yyyyMMdd order is date order.
								int date_last = Integer.parseInt(sdf.format(date).substring(0,8));
								if( today > date_last ) {
									boolean result = file1.delete();
									if (result == true) {
										log.fatal("delete file : "+s+"/"+logdir[j]);
									}
								}
							}

						}else if(!file1.isDirectory()){
							log.error("["+s+"/"+logdir[j]+"]파일을 찾지 못했습니다.");
                        }
					}catch(Exception e) {
						log.error(e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}
		log.fatal( "####################  logfile delete end   ####################################" );  //fatal시 매번 로그가 남기위하여 !!
	}
}
