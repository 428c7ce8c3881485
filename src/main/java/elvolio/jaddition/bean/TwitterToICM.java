package elvolio.jaddition.bean;

import java.text.SimpleDateFormat;
import java.util.List;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

import twitter4j.Paging;
import twitter4j.Status;
import twitter4j.Twitter;

import elvolio.jaf.common.CParamSet;
import elvolio.jaf.common.CUtil;
import elvolio.jaf.common.ILogger;
import elvolio.jaf.database.IDataSet;
import elvolio.jpattern.service.ServiceManagerBean;

/**
 * 트위터 멘션을 ICM 문의로 등록하는 Job
 */
public class TwitterToICM implements Job {

	// -1 until the mark is read from the database; 0 when no mention is stored yet.
	static long iMaxCreate = -1;

	public void execute(JobExecutionContext context){

		int      iTotCount   = 0;

		try {
			ILogger.log.debug("========== TwitterToICM Call Start ==========");

			SimpleDateFormat sdfmt1= new SimpleDateFormat("yyyyMMddHHmmss");

			long iCreate = 0;

			if( iMaxCreate == -1){
				String service_id = null;
	
				IDataSet ds2 = null;
	
				service_id = "UCTWT001S";
				// 서비스호출에 사용될 setting파라미터를 설정한다.
				CParamSet ps = new CParamSet();
				ps.setParam("_SERVICE_TYPE","SQLSERVICE");
				ps.setParam("_SERVICE_ID",service_id);
				ps.setParam("_PAGE","1");
				ps.setParam("_PAGE_ROW", "1");
				ps.setParam("_START_ROW","1");
				// 이미 등록된 멘션의 최종 등록일시를 조회한다.
				ds2 = new ServiceManagerBean().callService(ps);
				iMaxCreate = Long.parseLong(ds2.getFindDataSet(service_id).getParam(1,"max_create").asString("0"));
			}
			Twitter twitter = new TwitterClient().getTwitter();

			// 최대 99 페이지까지 페이지당 10건씩 조회
			for (int iPageno = 1; iPageno < 100; iPageno++) {

				
				Paging paging = new Paging();
				paging.count(10);
				paging.setPage(iPageno);

				try {
					// twitter4j 2.2.6's class files predate generics for javac 17, so the list is typed here.
					List<Status> statuses = twitter.getMentions(paging);
					if(statuses.size() == 0)break; // 더이상 불러올 데이터가 없으면 빠저나간다.
					for (Status status : statuses) {

						String image = status.getUser().getProfileImageURL().toString();
						String fnm = status.getUser().getName();
						String id = status.getUser().getScreenName();

						long date = Long.parseLong(sdfmt1.format(status.getCreatedAt()) );
						ILogger.log.debug("========== "+date+"<"+iMaxCreate+" ==========");
						if(date <= iMaxCreate) break;
						if(iTotCount == 0) iCreate = date;
						iTotCount++;

						String source = status.getSource();
						String tweetId = String.valueOf(status.getId());
						// The text goes into the HTML of the request, so its markup is escaped.
						String text = CUtil.replace(CUtil.replace(CUtil.replace(status.getText(), "&", "&amp;"), "<", "&lt;"), ">", "&gt;");
						String mediaURL = null;
						String url = null;
						String imgTag = "";

						if(status.getMediaEntities() != null){
							mediaURL = status.getMediaEntities()[0].getMediaURL().toString();
						}else if(status.getURLEntities().length > 0){
							if(status.getURLEntities()[0].getExpandedURL() != null){
								url = status.getURLEntities()[0].getExpandedURL().toString();
							}else if(status.getURLEntities()[0].getDisplayURL() != null){
								url = status.getURLEntities()[0].getDisplayURL().toString();
							}
						}

						if(mediaURL != null){
							System.out.println("found image: " + mediaURL);
							if(mediaURL.startsWith("//")){
								System.out.println("s3 weirdness");
								mediaURL = "http:" + mediaURL;
							}
							if(!mediaURL.endsWith(".jpg")){
								mediaURL = "tempImage.jpg";
							}
							imgTag = "<img src='" + mediaURL + "' />";
						}

						String insertHTML = "<table border=1 width=60%> \t<tr>\t\t<td rowspan=2 valign=top width=50>\t\t\t<img src="
								+ image + " width='48' height='48' />" + "\t\t</td>" + "\t\t<td>"
								+ "\t\t\t<a href='http://twitter.com/" + id
								+ "' target='_blank' id='idName' class='name_off'  style=color:skyblue>"
								+ id + "</a><br>" + "\t\t\t@" + id
								+ " - " + text + "\t\t</td>" + "\t</tr>"
								+ "\t<tr>" + "\t\t<td>" + imgTag + "</td>" + "\t</tr>"
								+ "</table>";

						// 문의 내용 : 계정 링크 + 본문
						String questCntn = "<a href='http://twitter.com/" + id
								+ "' target='_blank' id='idName' class='name_off'  style=color:skyblue>"
								+ id + "</a>" + " - " + text;

						CParamSet data = new CParamSet();
						data.setParam("_SERVICE_TYPE","SQLSERVICE");					// Service Type
						data.setParam("_SERVICE_ID","UCTWT001I");						// Service ID
						data.setParam("chnl_tc",		"TWT"); 								// 채널 구분 코드
						data.setParam("chnl_id",		id); 	// 채널 계정 ID
						data.setParam("chnl_seq",		tweetId		);	// 채널 고유 NO
						data.setParam("chnl_reg_dt",	String.valueOf(date)			);	// 등록 일자
						data.setParam("quest_cntn",		questCntn				);	// 문의 내용
						data.setParam("reg_user_id",	"SYSTEM"							);	// 등록자 ID

						IDataSet rslt = new ServiceManagerBean().callService(data);
						if(rslt.isError()) throw new Exception(rslt.getErrorMessage());

					} // for end
				}
				catch (Exception e) {
					e.printStackTrace();
					// A failed page ends the run and keeps the old mark, so the next run fetches the
					// mentions that were not stored again (UCTWT001I skips those already stored).
					iCreate = iMaxCreate;
					break;
				}

			}

			if(iTotCount > 0)
			{
				iMaxCreate = iCreate;
			}
			
		} catch (Exception e) {
			ILogger.log.error("[TwitterToICM at Exception] "+" :  " + e.getMessage() );
		} finally {

			ILogger.log.debug("========== TwitterToICM Call createtime["+CUtil.getDisplayLongDate(String.valueOf(iMaxCreate),"-")+"] count["+iTotCount+"]"  + "End ==========");
		}
	}

}
