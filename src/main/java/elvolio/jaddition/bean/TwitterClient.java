/*
 * Builds a Twitter client authorized with consumer and access credentials read from CIni, and
 * posts replies through it. writeReply obtains a fresh client on each call, prefixes the reply
 * text with "@" and the account ID, links it to the target tweet, and returns the posted Status,
 * or null when posting fails.
 */
package elvolio.jaddition.bean;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

import elvolio.jaf.common.CIni;
import elvolio.jaf.common.ILogger;

public class TwitterClient
{
	/**
	 * Credentials are read once, when the instance is created.
	 */
	final String CONSUMER_KEY = CIni.getString("TWITTER_CONSUMER_KEY");				//consumer key
	final String CONSUMER_SECRET = CIni.getString("TWITTER_CONSUMER_SECRET");		//consumer secret
	final String token = CIni.getString("TWITTER_ACCESS_TOKEN");				//oauth token
	final String tokenSecret = CIni.getString("TWITTER_ACCESS_TOKEN_SECRET");	//oauth secret token

	public TwitterClient(){
		System.out.println("TwitterClient.TwitterClient");
	}

    public Twitter getTwitter(){

    	Twitter twitter = null;
    	// A new factory is used on each call, so each call gets its own client instance.
    	TwitterFactory factory = new TwitterFactory();
		twitter = factory.getInstance();

		twitter.setOAuthConsumer(CONSUMER_KEY,CONSUMER_SECRET);

		AccessToken accesstoken;
		// If the token cannot be set, the trace is printed and the client is returned with only
		// consumer credentials.
		try {
			accesstoken = new AccessToken(token,tokenSecret);
			twitter.setOAuthAccessToken(accesstoken);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return twitter;
    }

    public Status writeReply(long tweetId,String twitter_id,String replyTxt){
    		 Status status = 	null;
			try {

				Twitter twitter = getTwitter();
				// For example, twitter_id "abc" and replyTxt "hi" give "@abc hi".
				String twitter_message = "@"+twitter_id +" "+replyTxt;
			    //트위터 텍스트 설정
				StatusUpdate update = new StatusUpdate(twitter_message);
			    //답글 대상 트윗 지정
				update.setInReplyToStatusId(tweetId);
			    //해당 트위터에 게시글 등록
				status = twitter.updateStatus(update);
			} catch (Exception e) {
				// Failures are only logged, so callers must handle a null result.
				ILogger.log.error(e.getMessage());
			}
			return status;
    }

}
