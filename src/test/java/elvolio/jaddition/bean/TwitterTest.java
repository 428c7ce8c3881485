/*
 * Starts a local HTTP server process from stubs/twitter/ that answers twitter4j in place of
 * Twitter, posts statuses to it, then runs TwitterToICM twice and checks that each mention becomes
 * exactly one escaped icm_rqst row and that TwitterClient posts replies. base is shared by the
 * startup, the post helper and twitter4j through a system property.
 */
package elvolio.jaddition.bean;

import static elvolio.jaf.common.TestSupport.query;
import static elvolio.jaf.common.TestSupport.runJob;
import static elvolio.jaf.common.TestSupport.sql;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import twitter4j.Status;

/** The Twitter jobs against the stand-in of stubs/twitter/, started here. */
public class TwitterTest
{
	private static Process standIn;
	private static String base;

	@BeforeClass
	public static void startStandIn() throws Exception {
		int port;
		// Port 0 lets the OS choose a free port; the socket is closed at once so the child process
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		base = "http://localhost:" + port + "/1/";
		System.setProperty("twitter4j.restBaseURL", base);
		// Runs the server as a single Java source file with the port and the screen name
		// jaddition; its errors go to target/standin.err.
		standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/twitter/TwitterStandIn.java", String.valueOf(port), "jaddition")
				.redirectError(new File("target/standin.err")).start();
		// Blocks until the process prints its first line, so no test posts before the server
		// answers.
		new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	private static void post(String user, String text) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + "statuses/update.json").openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(("screen_name=" + user + "&status=" + URLEncoder.encode(text, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response sends the request and throws on an error status.
		con.getInputStream().close();
	}

	@Test
	public void mentionsBecomeRequestsOnceAndRepliesArePosted() throws Exception {
		sql("TRUNCATE icm_rqst");
		for (int i = 1; i <= 12; i++) {
			post("user" + i, "@jaddition <b>question</b> " + i + " & http://example.com/" + i);
		}
		post("other", "no mention");
		runJob(TwitterToICM.class);
		runJob(TwitterToICM.class);
		// Twelve rows with twelve distinct chnl_seq: the second run adds nothing again, and the
		// status without a mention is skipped.
		assertEquals("12,12", query("SELECT count(*), count(DISTINCT chnl_seq) FROM icm_rqst WHERE chnl_tc = 'TWT'"));
		// The question keeps its text with <, > and & escaped, behind a link to the user's page.
		assertEquals("user12,<a href='http://twitter.com/user12' target='_blank' id='idName' class='name_off'  style=color:skyblue>user12</a>"
				+ " - @jaddition &lt;b&gt;question&lt;/b&gt; 12 &amp; http://example.com/12", query("SELECT chnl_id, quest_cntn FROM icm_rqst WHERE chnl_seq = '12'"));

		Status reply = new TwitterClient().writeReply(12, "user12", "thank you");
		assertEquals("@user12 thank you", reply.getText());
		// The reply names the status it answers, 12.
		assertEquals(12, reply.getInReplyToStatusId());
	}
}
