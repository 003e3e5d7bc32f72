/*
 * Tests CommPay.loginCallBack and HttpUtils.submitPostData against the local LoginHost server. The
 * server is started once for the class and is reached through the HTTPS proxy port. Because it
 * sends back the URL-decoded body of a loginback POST, each reply shows exactly which fields the
 * library posted.
 */
package org.quatatro.wxpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.LoginHost;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private Activity activity;

	@BeforeClass
	public static void startLoginHost() throws Exception {
		// Started once for the whole class; the server and its proxy thread keep running after the
		// tests finish.
		LoginHost.main(new String[] { System.getProperty("https.proxyPort") });
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		CommPay.setContext(activity);
	}

	@Test
	public void loginCallBackPostsTheFieldsAndStoresTheOpenid() {
		String reply = CommPay.loginCallBack("{openid:'oX12ab'", "encrypted-openid", "com.host.app", null);
		assertEquals("{openid:'oX12ab' ,pkg:'com.host.app' ,usertype:'wx' ,endfix:''}", reply);
		assertEquals("encrypted-openid", CommPay.getStorageOpenid());
	}

	@Test
	public void loginCallBackWithSubIdsSendsTheirEndfixAndReturns0() {
		// With sub IDs, endfix joins them with underscores, the call returns "0", and the posted
		// body can only be seen in the pplog log; nothing is stored as the openid.
		assertEquals("0", CommPay.loginCallBack("{openid:'oX12ab'", "", "com.host.app", new String[] { "s1", "s2" }));
		assertTrue(ShadowLog.getLogsForTag("pplog").stream()
				.anyMatch(log -> log.msg.equals("submitPostData ret:{openid:'oX12ab' ,pkg:'com.host.app' ,usertype:'wx' ,endfix:'s1_s2'}")));
		assertEquals("", CommPay.getStorageOpenid());
	}

	@Test
	public void storageOpenidIsEmptyWhenShorterThan5() {
		// A saved value of 4 characters is below the minimum of 5, so it is read back as empty.
		CommPay.SaveData(activity, CommPay.PREF_OPEN_ID, "abcd");
		assertEquals("", CommPay.getStorageOpenid());
	}

	@Test
	public void submitPostDataGivesTheReplyOrMinus1() {
		// The body arrives unchanged and comes back decoded; a 404 for another Action and a
		// refused connection on port 1 both give "-1".
		assertEquals("a b&c=d", HttpUtils.submitPostData(CommPay.LOGIN_HOST + "?Action=loginback", "a b&c=d"));
		assertEquals("-1", HttpUtils.submitPostData(CommPay.LOGIN_HOST + "?Action=other", "a=b"));
		assertEquals("-1", HttpUtils.submitPostData("http://127.0.0.1:1/", "a=b"));
	}
}
