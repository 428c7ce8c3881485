/*
 * Quartz job that refreshes a shared in-memory cache of query results, plus static lookups that
 * read and modify that cache. When DB_USER is configured, execute opens a JDBC connection and runs
 * each query whose ID is listed in the comma-separated SCHEDULE_ID setting. It stores the results
 * as one row whose column names are the IDs and whose values are the result datasets. Otherwise it
 * asks the service layer for the job's job_sql_id and caches that result. find filters the rows of
 * one cached dataset, setData writes a value into matching rows in place, and both return a
 * message dataset when the cache or ID is absent.
 */
package elvolio.jaddition.bean;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

import elvolio.jaf.common.CIni;
import elvolio.jaf.common.CParamSet;
import elvolio.jaf.common.ILogger;
import elvolio.jaf.database.CDataSet;
import elvolio.jaf.database.IDataSet;
import elvolio.jpattern.service.ServiceManagerBean;
import elvolio.jpattern.xmlhandler.CXmlParser;

public class MemoryCache implements Job {
	//----------------------------------------------------------------
	// 멤버변수
	//----------------------------------------------------------------
	// The job replaces i_ds; find and setData move its cursors one request at a time.
	static volatile IDataSet i_ds = new CDataSet();
	static String sql_id = null;
	/**
	 * Each of execute, find and setData reassigns this shared logger, so its name follows
	 * whichever method ran last.
	 */
	static Log log = null;


	//----------------------------------------------------------------
	// Method
	//----------------------------------------------------------------
	public void execute(JobExecutionContext context) {
		
		// Heap figures are in kilobytes; used memory is total minus free, e.g. 262144 total and
		// 100000 free give 162144.
		long freeMem = Runtime.getRuntime().freeMemory()/1024;
		long totalMem = Runtime.getRuntime().totalMemory()/1024;
		long maxtMem = Runtime.getRuntime().maxMemory()/1024;
		
		long usedMem1 = (totalMem - freeMem);
		
		log = LogFactory.getLog("ucaresch");

		log.fatal("MemoryCache["
				+context.getJobDetail().getJobDataMap().get("job_sql_id")
				+"] Executed... : "
				+new Date());
		log.fatal("job_seq= " + context.getJobDetail().getJobDataMap().get("job_seq"));
		log.fatal("job_sql_id= " + context.getJobDetail().getJobDataMap().get("job_sql_id"));

		// Only the service-layer branch uses this ID; the JDBC branch takes its IDs from
		// SCHEDULE_ID.
		String service_id = (String)context.getJobDetail().getJobDataMap().get("job_sql_id");
		// DB 접속정보가 설정되어 있으면 DB에서 직접 캐시데이터를 적재한다.
		if(!CIni.getString("DB_USER").equals("")){

			Connection con = null;
			Statement st = null;
			ResultSet rs = null;

			try{
				// 캐시에 적재할 데이터를 위한 설정정보를 가져온다.
				String db_user = CIni.getString("DB_USER");			// DB user id
				String db_pwd  = CIni.getString("DB_PWD");			// DB user password
				String db_url  = CIni.getString("DB_URL");			// DB url
				// The JDBC driver is loaded by class name and registered before the connection is
				// requested.
				DriverManager.registerDriver((Driver)Class.forName("com.ibm.db2.jcc.DB2Driver").newInstance());
				con= DriverManager.getConnection(db_url,db_user,db_pwd);
				st = con.createStatement();
				String schedule_id = CIni.getString("SCHEDULE_ID");
				
				// countTokens is called before any nextToken, so both arrays get the full count,
				// e.g. "A,B" gives length 2.
				StringTokenizer st2 = new StringTokenizer(schedule_id,",");
				String sql_data = "";
				String[] schedule_ids = null;
				IDataSet[] ds_data = null;

				schedule_ids = new String[st2.countTokens()];
				ds_data = new IDataSet[st2.countTokens()];
				for(int i=0; st2.hasMoreTokens(); i++){
					sql_data = st2.nextToken();

					// Each token is a query ID resolved to SQL text through CXmlParser; the one
					// Statement is reused, and each result set is copied into a CDataSet and
					// closed before the next query.
					rs = st.executeQuery(CXmlParser.getQuery(sql_data,"query-statement"));
					IDataSet t_ds = new CDataSet(rs);
					schedule_ids[i] = sql_data;
					ds_data[i] = t_ds;
					rs.close();
				}
				// The new cache is built completely before it replaces the volatile field, so
				// readers see either the old cache or the new one, never a partial one; with "A,B"
				// it holds one row with columns A and B.
				IDataSet n_ds = new CDataSet();
				n_ds.addNewRow(schedule_ids,ds_data);
				i_ds = n_ds;
			}catch(Exception e){
				// Any failure skips the assignment above, so the previous cache stays in place.
				log.error("[CDatabase] open DB 예외 Error ["+e.getMessage()+"]"+e.toString());
			}finally{
				try{
					if(rs!=null)rs.close();
					if(st!=null)st.close();
					if (con != null)
					{
						// Pending work is committed before closing when auto-commit is off.
						if(!con.getAutoCommit()) con.commit();
						con.close();
					}
				}catch(Exception e){
				}finally{
					// Errors while closing are ignored, and the references are cleared either way.
					con = null;  st = null; rs = null;
				}
			}
		}else{

			// 서비스호출에 사용될 setting파라미터를 설정한다.
			CParamSet ps = new CParamSet();
			ps.setParam("_SERVICE_TYPE","SQLSERVICE");
			ps.setParam("_SERVICE_ID",service_id);
			ps.setParam("_PAGE","1");
			// SCHEDULE_COUNT sets the page size, defaulting to 9999 rows.
			ps.setParam("_PAGE_ROW", CIni.getParam("SCHEDULE_COUNT").asString("9999"));
			ps.setParam("_START_ROW","1");

			// 쿼리를 실행하고 결과를 memory에 setting한다.
			i_ds = new ServiceManagerBean().callService(ps);
		}
		long freeMemGC = Runtime.getRuntime().freeMemory()/1024; 
		long totalMemGC = Runtime.getRuntime().totalMemory()/1024;
		long maxtMemGC = Runtime.getRuntime().maxMemory()/1024;
		
		long usedMem2 = (totalMemGC - freeMemGC);
		// Growth in kilobytes during the load, e.g. 162144 before and 170000 after gives 7856.
		long usedAllMem = usedMem2 - usedMem1;
	}


	/**
	 * Reads the cache field once and looks the ID up without resetting the cursor first.
	 */
	public static IDataSet getDataSet(String service_id){
		return i_ds.getFindDataSet(service_id);
	}

	/**
	 * Class-level locking serializes this with setData. An empty key copies every row; otherwise
	 * only rows whose key column, read as "" when missing, equals val are copied into a new
	 * dataset.
	 */
	public static synchronized IDataSet find(String service_id,String key,String val){

		log = LogFactory.getLog(ILogger.class);
		IDataSet iDs = new CDataSet();
		// An absent or empty cache yields a code-0 message dataset naming the requested ID.
		if(i_ds == null){
			// 전송할 데이터셋을 만든다.
			IDataSet t_ds = new CDataSet(0,service_id+"가 존재 하지 않습니다.","MemoryCache","MemoryCache");
			log.error("not found["+service_id+"] 스케쥴러가  작동되고 있는지 확인해보세요.");
			return t_ds;
		}else if(i_ds.getRowCount() ==0)
		{
			// 전송할 데이터셋을 만든다.
			IDataSet t_ds = new CDataSet(0,service_id+"가 존재 하지 않습니다.","MemoryCache","MemoryCache");
			log.error("not found["+service_id+"] 스케쥴러가  작동되고 있는지 확인해보세요.");
			return t_ds;
		}else{

			// Rewinds and advances the cache cursor so the lookup reads the row that execute
			// builds.
			i_ds.first();
			i_ds.next();
			IDataSet ds = i_ds.getFindDataSet(service_id);
			// An unknown ID returns code 9999 with the cached IDs joined by commas, e.g.
			// "ID[A,B]".
			if(ds == null)
			{
				// 전송할 데이터셋을 만든다.
				String [] colnm = i_ds.getColumnName();
				String tmp = "";
				for(int i = 0; i<colnm.length; i++)
				{
					if(!tmp.equals(""))tmp+=",";
					tmp+=colnm[i];
				}
				IDataSet t_ds = new CDataSet(9999,service_id+"가 존재 하지 않습니다. 현재 존재하는 ID["+tmp+"]","MemoryCache","MemoryCache");
				log.error("not found["+service_id+"] 스케쥴러가  설정파일을 확인해보세요.");
				return t_ds;
			}
			// 전송할 데이터셋을 만든다.
			int rowcount = ds.getMaxRowCount();
			String[] colnm = ds.getColumnName();
			String[] newData = new String[colnm.length];

			ds.first();
			for(int i = 0; i<rowcount; i++){
					if(key.equals("") || ds.getParam(i+1,key).asString("").equals(val))
					{
						for(int j = 0; j<colnm.length; j++){
							newData[j]=ds.getParam(i+1,colnm[j]).asString("");
						}
						iDs.addNewRow(colnm,newData);
					}

			}
			return iDs;
		}
	}


	/**
	 * Writes setVal into column colnm of each matching row of the cached dataset itself, so later
	 * find calls see the change; an empty key matches every row.
	 */
	public static synchronized IDataSet setData(String service_id,String key,String val,String setVal,String colnm){

		log = LogFactory.getLog(ILogger.class);
		log.debug("setData ::::::::::::::::::::::::::::::: setVal ==>"+setVal+"  colnm ==>"+colnm+"  val ==>"+val+"  key ==>"+key+"  svc_id ==>"+service_id);

		IDataSet iDs = new CDataSet();
		if(i_ds == null){
			// 전송할 데이터셋을 만든다.
			IDataSet t_ds = new CDataSet(0,service_id+"가 존재 하지 않습니다.","MemoryCache","MemoryCache");
			log.error("not found["+service_id+"] 스케쥴러가  작동되고 있는지 확인해보세요.");
			return t_ds;
		}else if(i_ds.getRowCount() ==0)
		{
			// 전송할 데이터셋을 만든다.
			IDataSet t_ds = new CDataSet(0,service_id+"가 존재 하지 않습니다.","MemoryCache","MemoryCache");
			log.error("not found["+service_id+"] 스케쥴러가  작동되고 있는지 확인해보세요.");
			return t_ds;
		}else{

			i_ds.first();
			i_ds.next();
			IDataSet ds = i_ds.getFindDataSet(service_id);
			if(ds == null)
			{
				// 전송할 데이터셋을 만든다.
				String [] colnm2 = i_ds.getColumnName();
				String tmp = "";
				for(int i = 0; i<colnm2.length; i++)
				{
					if(!tmp.equals(""))tmp+=",";
					tmp+=colnm2[i];
				}
				IDataSet t_ds = new CDataSet(9999,service_id+"가 존재 하지 않습니다. 현재 존재하는 ID["+tmp+"]","MemoryCache","MemoryCache");
				log.error("not found["+service_id+"] 스케쥴러가  설정파일을 확인해보세요.");
				return t_ds;
			}
			// 전송할 데이터셋을 만든다.
			int rowcount = ds.getMaxRowCount();
			String[] colnm2 = ds.getColumnName();
			String[] newData = new String[colnm2.length];

			ds.first();
			for(int i = 0; i<rowcount; i++){
					// Unlike find, this loop moves the cursor, and getParam and setParam act on
					// the current row.
					ds.next();
					if(key.equals("") || ds.getParam(key).asString("").equals(val))
					{
						ds.setParam(colnm,setVal);
						log.debug("setData ::::::::::::::::::::::::::::::: ds.getParam(i+1,colnm).asString() ==>"+ds.getParam(colnm).asString(""));
						// The success dataset is rebuilt on every match; with no match the empty
						// dataset created earlier is returned.
						iDs = new CDataSet(0,service_id+"데이터 setting성공!","MemoryCache","MemoryCache");
					}
			}
			return iDs;
		}
	}

}
