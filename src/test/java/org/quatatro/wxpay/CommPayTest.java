/*
 * Robolectric tests of CommPay's static helpers: the READ_PHONE_STATE check, the four device ID
 * modes, string storage in preferences and the seconds timestamp. Every test gives CommPay a plain
 * activity as its context. Every test also blanks the three static device ID fields by reflection,
 * so getDeviceID works its value out again instead of returning an ID cached by an earlier test.
 */
package org.quatatro.wxpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CommPayTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		CommPay.setContext(activity);
		// the device IDs are kept in static fields that live on from test to test
		for (String field : new String[] { "deviceID", "deviceID_serial", "deviceID_deviceID" }) {
			ReflectionHelpers.setStaticField(CommPay.class, field, "");
		}
	}

	/**
	 * Expected ID for the ZERO and MSA modes: the last decimal digit of the length of each of 13
	 * Build strings, always in this order, so the result is always 13 digits; for example, a BOARD
	 * 12 characters long contributes "2".
	 */
	private static String buildDigits() {
		String digits = "";
		for (String field : new String[] { Build.BOARD, Build.BRAND, Build.CPU_ABI, Build.DEVICE, Build.DISPLAY,
				Build.HOST, Build.ID, Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.TAGS, Build.TYPE,
				Build.USER }) {
			digits += field.length() % 10;
		}
		return digits;
	}

	private ShadowTelephonyManager phone(String deviceId) {
		ShadowTelephonyManager tm = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
		tm.setDeviceId(deviceId);
		// ANDROID_ID is fixed so that the fallback value in the device ID mode is known in
		// advance.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		return tm;
	}

	@Test
	public void checkSdkPermissionFollowsTheGrant() {
		assertFalse(CommPay.checkSdkPermission());
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		assertTrue(CommPay.checkSdkPermission());
	}

	@Test
	public void zeroAndMsaGiveThirteenDigitsFromBuild() {
		CommPay.setDeviceVersion(CommPay.D_VERSION.DV_ZERO);
		assertEquals(buildDigits(), CommPay.getDeviceID());
		assertEquals(13, CommPay.getDeviceID().length());
		CommPay.setDeviceVersion(CommPay.D_VERSION.DV_MSA);
		assertEquals(buildDigits(), CommPay.getDeviceID());
	}

	@Test
	public void serialKeepsTheLast21Characters() {
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SERIAL123456");
		CommPay.setDeviceVersion(CommPay.D_VERSION.DV_SERIAL);
		// The expected value drops the first 4 of the 13 digits and appends the 12-character
		// serial, 9 + 12 = 21 characters in all.
		assertEquals(buildDigits().substring(4) + "SERIAL123456", CommPay.getDeviceID());
	}

	@Test
	public void deviceIdModeTakesThePhonesIdAndKeepsIt() {
		phone("356938035643809");
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		CommPay.setDeviceVersion(CommPay.D_VERSION.DV_DEVICEID);
		assertEquals("356938035643809", CommPay.getDeviceID());
		// The phone's ID is also checked as saved under PREE_DEVICE_ID, where a later lookup can
		// read it.
		assertEquals("356938035643809", CommPay.GetData(activity, CommPay.PREE_DEVICE_ID, ""));
	}

	@Test
	public void deviceIdModeFallsBackToAndroidIdWithoutPermission() {
		// With the phone-state permission denied, the phone's own ID is not used and the
		// ANDROID_ID set in phone() comes back instead.
		phone("356938035643809").setReadPhoneStatePermission(false);
		CommPay.setDeviceVersion(CommPay.D_VERSION.DV_DEVICEID);
		assertEquals("9774d56d682e549c", CommPay.getDeviceID());
	}

	@Test
	public void deviceIdModeReadsTheStoredId() {
		phone("356938035643809");
		// A value already saved under PREE_DEVICE_ID is returned as it is; no permission is
		// granted in this test.
		CommPay.SaveData(activity, CommPay.PREE_DEVICE_ID, "stored-device-id");
		CommPay.setDeviceVersion(CommPay.D_VERSION.DV_DEVICEID);
		assertEquals("stored-device-id", CommPay.getDeviceID());
	}

	@Test
	public void preferencesKeepAStringOrGiveTheDefault() {
		CommPay.SaveData(activity, "key", "value");
		assertEquals("value", CommPay.GetData(activity, "key", "default"));
		assertEquals("default", CommPay.GetData(activity, "missing", "default"));
	}

	@Test
	public void timeStampIsNowInSeconds() {
		long now = System.currentTimeMillis() / 1000;
		String stamp = CommPay.getTimeStamp();
		// Ten digits of whole seconds since the epoch; the allowed difference of 1 covers a second
		// boundary passing between the two reads.
		assertTrue(stamp.matches("\\d{10}"));
		assertTrue(Math.abs(Long.parseLong(stamp) - now) <= 1);
	}
}
