/*
 * Takes a comma-separated list of service ids from the request and, for each one, either looks
 * rows up in MemoryCache by key and val or, when setval is given, writes through
 * MemoryCache.setData. Successful results go into parallel arrays of ids and data sets, which
 * become one row of the returned data set. If any id fails, the form gets that failure's error
 * details instead.
 */
package elvolio.jaddition.action;

import java.util.StringTokenizer;

import elvolio.jaddition.bean.MemoryCache;
import elvolio.jaf.common.CParamSet;
import elvolio.jaf.database.CDataSet;
import elvolio.jaf.database.IDataSet;
import elvolio.jpattern.common.action.BaseAction;
import elvolio.jpattern.common.actionform.ComActionForm;

public class ScheduleAction extends BaseAction
{

	public void executeLogic(ComActionForm form) throws Exception
	{

		CParamSet paramset = null;
		paramset = form.getParamset();
		try {
			String strid  = paramset.getParam("_SERVICE_ID").asString("");
			String key    = paramset.getParam("key").asString("");
			String val    = paramset.getParam("val").asString("");
			String setval = paramset.getParam("setval").asString("");
			String colmn  = paramset.getParam("colmn").asString("");
		
			StringTokenizer st = new StringTokenizer(strid, ",");
			IDataSet rtnData = new CDataSet();
			IDataSet idata = null;
			// Both arrays are sized from the token count before the loop consumes any tokens, so
			// "a,b" gives two slots filled at i = 0 and 1.
			String rtnServiceIds[] = new String[st.countTokens()];
			IDataSet rtnDataSets[] = new IDataSet[st.countTokens()];

			boolean hasError = false;
			int i = 0;
			
			while(st.hasMoreTokens()) {
				String serviceid = st.nextToken();
				log.debug(serviceid+"=> "+key+"="+val);
				
				// An empty setval chooses the read path, and any non-empty value chooses the write
				// path.
				if(setval.equals("")) {
					log.debug(serviceid+"=> MemoryCache.find");
					idata = MemoryCache.find(serviceid, key, val);
					
					if(idata.isError()) {
						// This replaces any earlier result. The loop keeps going, so later ids
						// still run, and with several failures the last one is reported.
						rtnData = new CDataSet(idata.getErrorCode(),idata.getErrorMessage(),idata.getErrorClass(),idata.getErrorException());
						hasError = true;
					}else{
						rtnServiceIds[i] = serviceid;
						rtnDataSets[i]   = idata;
						log.debug("Find OK "+serviceid+", count="+idata.getRowCount());
					}
				}else{
					log.debug(serviceid+"=> MemoryCache.setData");
					idata = MemoryCache.setData(serviceid, key, val, setval, colmn);
					
					if(idata.isError()) {
						rtnData = new CDataSet(idata.getErrorCode(),idata.getErrorMessage(),idata.getErrorClass(),idata.getErrorException());
						hasError = true;
					}else{
						rtnServiceIds[i] = serviceid;
						rtnDataSets[i]   = idata;
						log.debug("setData OK "+serviceid+", count="+idata.getRowCount());
					}
				}
				i++;
			}

			// The row is added only when every id succeeded; an empty _SERVICE_ID adds a row built
			// from zero-length arrays.
			if(!hasError) {
				rtnData.addNewRow(rtnServiceIds, rtnDataSets);
			}

			form.setParamSet(paramset);
			form.setDataset(rtnData);

		}catch(Exception e) {
			// Any failure is rethrown wrapped, with the original as its cause.
			throw new Exception(e);
		}
		
	}
}
