/*
 * Runs the library's whole flow once, in the order a host app would, and prints each result
 * instead of asserting it. First the agreement screen is opened with a handler that only prints.
 * Then the phone-state permission is requested and granted, and getDeviceID is printed for every
 * D_VERSION. Last, the login callback is sent over HTTPS to the local LoginHost server and the
 * stored openid is read back.
 */
package org.quatatro.wxpay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import stubs.LoginHost;

/**
 * The library's example: plays a host app under Robolectric, against the login host's stand-in in stubs/.
 * Not part of the normal test run: mvn -q test -Dtest=HostAppExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

	@Test
	public void run() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		CommPay.setContext(host);
		// Returning true marks each message as handled, after it is printed.
		AgreeActivity.aHandler = new Handler(Looper.getMainLooper(), msg -> {
			System.out.println("aHandler got message " + msg.what);
			return true;
		});

		AgreeActivity agree = Robolectric.buildActivity(AgreeActivity.class).setup().get();
		agree.findViewById(R.id.img_agreement).performClick();
		agree.findViewById(R.id.img_ok).performClick();
		// A single idle after both clicks delivers everything the two clicks queued.
		shadowOf(Looper.getMainLooper()).idle();
		PermissionsRequest request = shadowOf(agree).getLastRequestedPermission();
		System.out.println("requested " + request.requestedPermissions[0] + " with code " + request.requestCode);
		System.out.println("checkSdkPermission() before the grant: " + CommPay.checkSdkPermission());

		// The grant is set on the application before the result is delivered; calling
		// onRequestPermissionsResult alone does not change what checkSdkPermission sees.
		shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		agree.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("AgreeActivity finishing: " + agree.isFinishing());
		System.out.println("checkSdkPermission() after the grant: " + CommPay.checkSdkPermission());

		// The phone's ID is set before the loop so that the DV_DEVICEID pass can read it; the
		// static device ID fields are not blanked here, unlike CommPayTest.
		shadowOf((TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		for (CommPay.D_VERSION version : CommPay.D_VERSION.values()) {
			CommPay.setDeviceVersion(version);
			System.out.println("getDeviceID() with " + version + ": " + CommPay.getDeviceID());
		}

		// Starts LoginHost on the port named by https.proxyPort, so that CommPay's HTTPS post to
		// LOGIN_HOST goes through its CONNECT tunnel.
		LoginHost.main(new String[] { System.getProperty("https.proxyPort") });
		// The first argument is left without its closing brace; going by LoginTest, the reply adds
		// the pkg, usertype and endfix fields and then closes it.
		String reply = CommPay.loginCallBack("{openid:'oX12ab'", "encrypted-openid", host.getPackageName(), null);
		System.out.println("loginCallBack reply: " + reply);
		System.out.println("getStorageOpenid(): " + CommPay.getStorageOpenid());
	}
}
