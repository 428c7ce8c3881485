/*
 * A Quartz job that exports query results to an .xls file through jxl. execute reads the job data
 * map, asks the SQL service named in arg_2 for the real start and end dates, and calls startRun
 * only if that service returns a row. startRun fills in the file name pattern and runs the query
 * named by job_sql_id with the two dates bound. It writes a header row of column names and then
 * one sheet row per result row. It then records a job history entry with result S, or F on any
 * failure. The result set, query and workbook are closed in finally.
 */
package elvolio.jaddition.bean;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

import elvolio.jaf.common.CDateUtil;
import elvolio.jaf.common.CIni;
import elvolio.jaf.common.CParamSet;
import elvolio.jaf.common.CUtil;
import elvolio.jaf.common.ILogger;
import elvolio.jaf.database.IDataSet;
import elvolio.jaf.database.IQuery;
import elvolio.jpattern.common.bean.ComDB;
import elvolio.jpattern.service.ServiceManagerBean;
import elvolio.jpattern.xmlhandler.CXmlParser;

public class ExcelExport implements Job
{

	public void execute(JobExecutionContext context)
	{
		// arg_1    =>   file naming(%YYYYMMDD% => job_strt_date, %HHMMSS% => HHmmss)
		// arg_2    =>   job_str  query service_id
		// arg_3    =>   1수행시작일자
		// arg_4    =>   2수행종료일자
		
		String jobSeq       = (String)context.getJobDetail().getJobDataMap().get("job_seq");
		String jobSqlId     = (String)context.getJobDetail().getJobDataMap().get("job_sql_id");
		String serviceId    = (String)context.getJobDetail().getJobDataMap().get("arg_2");
		String jobStartDate = (String)context.getJobDetail().getJobDataMap().get("arg_3");
		String jobEndDate   = (String)context.getJobDetail().getJobDataMap().get("arg_4");

		// 수행시작일자 종료일자를 구한다.
		CParamSet ps = new CParamSet();
		ps.setParam("_SERVICE_TYPE", "SQLSERVICE");
		ps.setParam("_SERVICE_ID", serviceId);
		ps.setParam("job_strt_date", jobStartDate);
		ps.setParam("job_end_date", jobEndDate);
		// The service result holds its own data set under a parameter named after the service id,
		// read below. next() moves to that first row first.
		IDataSet tmp = new ServiceManagerBean().callService(ps);
		tmp.next();
		
		IDataSet idsTemp = (IDataSet)tmp.getParam(serviceId).toObject();
		// If the date service returns no row, nothing is exported and no history is recorded.
		if(idsTemp.next()) {
			jobStartDate = idsTemp.getParam("job_strt_date").asString("");
			jobEndDate = idsTemp.getParam("job_end_date").asString("");

			// An empty log seq makes startRun insert a new history entry as SYSTEM rather than
			// update an existing one.
			startRun(jobSeq,
			         jobSqlId,
			         (String)context.getJobDetail().getJobDataMap().get("arg_1"),
			         jobStartDate,
			         jobEndDate,
			         "",
			         "SYSTEM"
			         );
		}
	}
	
	/**
	 * in_log_seq chooses the history service: empty means insert through crontabI, and otherwise
	 * crontabU updates the entry with that seq.
	 */
	public void startRun(String jobSeq, String jobSqlId, String inFilename,
			String jobStartDate, String jobEndDate, String in_log_seq, String reg_user_id)
	{
		Log log = LogFactory.getLog(ILogger.class);
		log.debug( "ExcelExport"+"["+jobSeq+"] Executed..."+"("+jobStartDate+" ~ "+jobEndDate+" : "+new Date() );
		log.debug("job_seq= "+jobSeq);
		log.debug("job_sql_id= "+jobSqlId);
		
		String inspdate = jobStartDate; 
		String outFilename = inFilename;
		// The date placeholder takes the start date and the time placeholder takes the current
		// time, so "%YYYYMMDD%_%HHMMSS%.xls" becomes the start-date string, an underscore, the
		// HHmmss time, then ".xls".
		outFilename = CUtil.replace(outFilename, "%YYYYMMDD%", inspdate);
		outFilename = CUtil.replace(outFilename, "%HHMMSS%", CDateUtil.getFormatString("HHmmss"));

		ResultSet dataresultset = null;
		String querySql = CXmlParser.getQuery(jobSqlId, "query-statement");
		String queryPool = CXmlParser.getXmlData("QUERY", jobSqlId).get("query-pool");

		IQuery itquery = null;
		WritableWorkbook workbook = null;
		ResultSetMetaData meta = null;
		
		StringBuffer buf = new StringBuffer();
		
		try
		{
			ComDB bean = null;
			// An empty query-pool uses the default ComDB, and otherwise the named pool.
			if(queryPool.equals("")) {
				bean = new ComDB();
			}else{
				bean = new ComDB(queryPool);
			}

			itquery = bean.createQuery();
			itquery.setAutoCommit(false);
			itquery.open();
			itquery.setSQL(querySql);
			// The start date is bound to the first placeholder and the end date to the second, so
			// the query text must use them in that order.
			itquery.setString(1, jobStartDate);
			itquery.setString(2, jobEndDate);
			dataresultset = itquery.select().getResultSet();

			File outfile = null;
			outfile = new File(CIni.getString("EXCEL_DOWNLOAD_PATH")+"/"+outFilename);

			// An existing file of the same name is removed, so a rerun for the same name
			// overwrites it.
			if (outfile.isFile()) {
			 	outfile.delete();
			}
			
			workbook = Workbook.createWorkbook(outfile);
			WritableSheet sheet = workbook.createSheet("Sheet1",0);

			WritableCellFormat columnTitle = new WritableCellFormat();
			columnTitle.setBackground(Colour.BRIGHT_GREEN);
			columnTitle.setBorder(Border.ALL, BorderLineStyle.THIN);
			columnTitle.setAlignment(Alignment.CENTRE);

			meta = dataresultset.getMetaData();
			
			// Each column gets its own white, thin-bordered data format, indexed from 0 like the
			// sheet columns.
			WritableCellFormat[] rowFormats = new WritableCellFormat[meta.getColumnCount()];
			int i = 1;
			for(int m = 0; m < meta.getColumnCount(); m++) {
				rowFormats[m] = new WritableCellFormat();
				rowFormats[m].setBackground(Colour.WHITE);
				rowFormats[m].setBorder(Border.ALL, BorderLineStyle.THIN);
			}
			
			int col = 0;
			int row = 0;
	
			//컬럼명 쓰기
			Label tempLabel = null;
			// JDBC column indexes start at 1 but sheet columns start at 0, so col runs one behind
			// i. The header goes in row 0.
			for ( i=1; i<=meta.getColumnCount(); i++)
			{
				tempLabel = new Label(col++, row, meta.getColumnName(i), columnTitle);
				sheet.addCell(tempLabel);
			}
			
			//데이터 내용 쓰기
			int skip = 0;
			col = 0;
			row++;
			Label dataLabel = null;
			
			String sText = "";
			while (dataresultset.next())
			{
				col = 0;
				for ( i=1; i<=meta.getColumnCount(); i++)
				{
					// Every branch turns the value into text, and a SQL NULL becomes "". Every
					// cell is written as a jxl Label, which is a text cell, so numbers and dates
					// also land in the sheet as text.
					switch(meta.getColumnType(i)) {
					case java.sql.Types.DECIMAL:
					case java.sql.Types.NUMERIC:
					case java.sql.Types.FLOAT:
					case java.sql.Types.REAL:
					case java.sql.Types.DOUBLE:
					case java.sql.Types.INTEGER:
					case java.sql.Types.SMALLINT:
					case java.sql.Types.TINYINT:
					case java.sql.Types.BIGINT:
						sText = dataresultset.getString(i);
						sText = (sText==null)?"":sText;
						break;

					case java.sql.Types.CHAR:
					case java.sql.Types.VARCHAR:
					case java.sql.Types.LONGVARCHAR:
						sText = dataresultset.getString(i);
						sText = (sText==null)?"":sText;
						break;

					case java.sql.Types.DATE:
						java.sql.Date dd = dataresultset.getDate(i);
						sText = (dd==null)?"":dd.toString();
						break;

					case java.sql.Types.TIME:
						Time tt = dataresultset.getTime(i);
						sText = (tt==null)?"":tt.toString();
						break;

					case java.sql.Types.TIMESTAMP:
						Timestamp tsp = dataresultset.getTimestamp(i);
						sText = (tsp==null)?"":tsp.toString();
						break;

					case java.sql.Types.BINARY:
					case java.sql.Types.VARBINARY:
						byte[] temp = dataresultset.getBytes(i);
						if(temp==null) {
							sText = "";
						}else{
							// The bytes are decoded with the platform default charset.
							sText = new String(temp);
						}
						break;

					case java.sql.Types.LONGVARBINARY:
						// The stream is read as lines, and each line gets "\n" appended, so the
						// text ends with a newline. A NULL is written as "", and a read error
						// fails the export.
						InputStream bin = dataresultset.getBinaryStream(i);
						if(bin==null) {
							sText = "";
							break;
						}
						// This reader also uses the platform default charset.
						BufferedReader is = new BufferedReader(new InputStreamReader(bin));
						StringBuffer sb = new StringBuffer();
						String tmpstr   = null;

						try {
							while((tmpstr = is.readLine()) != null) {
								sb.append(tmpstr + "\n");
							}
						}finally {
							is.close();
						}

						sText = sb.toString();
						break;

					case java.sql.Types.CLOB:
						// CLOB Type 데이터 처리
						buf.delete(0,buf.capacity());
						Reader in = dataresultset.getCharacterStream(i);
						if(in==null) {
							sText = "";
						}else{
							final int bufferSize = 1024;
							int read;
							char[] buffer = new char[bufferSize];

							// A read error fails the export.
							try {
								// The reader is drained in 1024-char chunks until read returns -1.
								while ((read = in.read(buffer, 0, bufferSize)) != -1) {
									buf.append(buffer,0,read);
								}
							}finally {
								in.close();
							}

							sText = buf.toString();
						}
						break;

					default:
						sText = dataresultset.getString(i);
						sText = (sText==null)?"":sText;
						break;
					}

					// skip stays 0, so each data cell sits under its header, and rowFormats[col]
					// is that column's format.
					dataLabel = new Label(skip+col, row, sText, rowFormats[col]);
					sheet.addCell(dataLabel);
					col++;
				}
			
				// row also counts the header row, so row - 1 data rows are logged as proc_cnt.
				row++;
			}
			workbook.write(); 
			workbook.close();
			// Nulling workbook after close keeps the finally block from closing it again.
			workbook = null;
                        
            // 작업이력을 update한다
			CParamSet ps = new CParamSet();
			ps.setParam("_SERVICE_TYPE", "SQLSERVICE");
			if(in_log_seq.equals("")) {
				ps.setParam("_SERVICE_ID", "crontabI");
			}else{
				ps.setParam("_SERVICE_ID", "crontabU");
			}
			ps.setParam("log_seq", in_log_seq);
			ps.setParam("job_seq", jobSeq);
			// Only the file name is recorded, without the EXCEL_DOWNLOAD_PATH directory.
			ps.setParam("job_rslt", outFilename);
			ps.setParam("proc_rslt", "S");
			ps.setParam("proc_cnt", row - 1);
			ps.setParam("job_strt_date", jobStartDate);
			ps.setParam("job_end_date", jobEndDate);
			ps.setParam("exec_user_id", reg_user_id);
			
			ServiceManagerBean smb = new ServiceManagerBean();
			smb.callService(ps);
                     
		}catch(Exception e) {
			// On any failure the history entry is written with result F and count 0, and no
			// job_rslt.
			log.error("[ExcelExport] [" + e.getMessage() + "]" + e.toString());
			e.printStackTrace();
                   
			// 작업이력을 등록한다
			CParamSet ps = new CParamSet();
			ps.setParam("_SERVICE_TYPE", "SQLSERVICE");
			ps.setParam("_SERVICE_ID", in_log_seq.equals("") ? "crontabI" : "crontabU");
			ps.setParam("log_seq", in_log_seq);
			ps.setParam("job_seq", jobSeq);
			
			ps.setParam("proc_rslt", "F");
			ps.setParam("proc_cnt", 0);
			ps.setParam("job_strt_date", jobStartDate);
			ps.setParam("job_end_date", jobEndDate);
			ps.setParam("exec_user_id", reg_user_id);

			ServiceManagerBean smb = new ServiceManagerBean();
			smb.callService(ps);

		}finally{
			// The result set, query and workbook are closed in that order. Any exception while
			// closing is dropped, so the history write above stands.
			try {
				if(dataresultset!=null) dataresultset.close();
				if(itquery!=null) itquery.sqlClose();
				if(workbook!=null) workbook.close();

				dataresultset = null;
				itquery = null;
				workbook = null;
			}catch(Exception e2) {}
		}
	}
}
