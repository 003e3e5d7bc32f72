/*
 * Static helpers for a pay and login client: they pick a device identifier, keep values in the
 * preferences of one Activity, and post a login callback to the server. setContext must run first,
 * because preferences, the permission check and the DEVICEID path all use ctx_. DEVICE_VERSION
 * picks one of three identifier methods. Each method keeps its result in its own static field, so
 * it is worked out once per process. A persisted id is reused across runs.
 */
package org.quatatro.wxpay;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class CommPay {
	public static final String WEB_HOST = "http://pay-host.example/";

	/**
	 * loginCallBack adds "?Action=loginback" to this address.
	 */
	public static final String LOGIN_HOST = "https://pay-host.example/miz_login.jsp";
										
	public static final String STR_ISNEW_USER = "STR_ISNEW_USER";

	/**
	 * Default 0 means the length-based identifier. DV_MSA (1) has no branch in getDeviceID, so it
	 * falls through to that same method.
	 */
	public static int DEVICE_VERSION = D_VERSION.DV_ZERO.getNumVal();

	private static Activity ctx_;

	public static enum D_VERSION {
		DV_ZERO(0), DV_MSA(1), DV_SERIAL(2), DV_DEVICEID(3);

		private int numVal;

		public int getNumVal() {
			return numVal;
		}

		D_VERSION(int numVal) {
			this.numVal = numVal;
		}
	}

	public static void setDeviceVersion(D_VERSION dver) {
		DEVICE_VERSION = dver.getNumVal();
	}

	public static void setContext(Activity ctx) {
		ctx_ = ctx;
	}

	public static String getTimeStamp() {
		// Returns seconds, not milliseconds. For example, 1234567890123 ms gives "1234567890".
		// Only the last 10 digits are kept once the value grows longer.
		String timestamp = "" + System.currentTimeMillis() / 1000;
		if (timestamp.length() > 10) {
			timestamp = timestamp.substring(timestamp.length() - 10);
		}

		return timestamp;
	}

	/**
	 * An empty string means not yet computed. The same holds for the two fields below.
	 */
	private static String deviceID = "";

	private static String deviceID_deviceID = "";

	private static String deviceID_serial = "";

	public static String getDeviceID() {
		if (DEVICE_VERSION == D_VERSION.DV_SERIAL.getNumVal()) {
			return getDeviceID_Serial();
		} else if (DEVICE_VERSION == D_VERSION.DV_DEVICEID.getNumVal()) {
			return getDeviceID_DEVICEID(ctx_);
		} else {
			return getDeviceID_Zero();
		}

	}

	public static String getDeviceID_DEVICEID(Context ctx) {
		if (deviceID_deviceID != null && deviceID_deviceID.length() > 0) {
			Util.LogInfo("getDeviceID_DEVICEID.exist deviceID=" + deviceID_deviceID);
			return deviceID_deviceID;
		}

		
		// Preferences are read through ctx_, not through the ctx parameter.
		String storageDevideid  = CommPay.GetData(ctx_, PREE_DEVICE_ID, "");
		if (storageDevideid != null && storageDevideid.length() > 0) {
			deviceID_deviceID  = storageDevideid;
			Util.LogInfo("getDeviceID_DEVICEID.exist from prefre deviceID=" + deviceID_deviceID );
			return deviceID_deviceID ;
		}
		
		
		
		
		// First tries the telephony id, which needs READ_PHONE_STATE, then falls back to
		// ANDROID_ID.
		String devideid = getTrueDeviceid(ctx);
		if (devideid == null || devideid.length() < 1) {
			devideid = getAndroidId(ctx);
		}
		
		deviceID_deviceID = devideid;
		Util.LogInfo("getDeviceID_DEVICEID.return deviceID=" + deviceID_deviceID);
		
		// Only non-empty ids are saved, so a failed lookup is tried again on the next call.
		if (deviceID_deviceID != null && deviceID_deviceID.length() > 0) {
			CommPay.SaveData(ctx_, PREE_DEVICE_ID, deviceID_deviceID);
		}

		return devideid;
	}

	public static boolean checkSdkPermission() {
		try {
			Util.LogInfo("commpay.checkSdkPermission.Build.VERSION.SDK_INT="
					+ Build.VERSION.SDK_INT);
			Util.LogInfo("commpay.checkSdkPermission.Build.VERSION_CODES.M="
					+ Build.VERSION_CODES.M);
			
			// Below API level 23 permissions are granted at install, so true is returned. Any
			// exception, such as a null ctx_, gives false.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Util.LogInfo("checkSdkPermission  hightsdk");
				return checkHighSdkPermission(ctx_);

			} else {
				Util.LogInfo("checkSdkPermission lowsdk return true");
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.M)
	private static boolean checkHighSdkPermission(Context ctx) {
		if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
			Util.LogInfo("checkHighSdkPermission return true");
			return true;
		}else{
			Util.LogInfo("checkHighSdkPermission   return fase");
			return false;
		}
	}

	public static String getTrueDeviceid(Context ctx) {
		try {
			Util.LogInfo("getTrueDeviceid begin.");

			String devideid = "";
			try {
				TelephonyManager tm = (TelephonyManager) ctx
						.getSystemService(Context.TELEPHONY_SERVICE);
				
				devideid = tm.getDeviceId();

				Util.LogInfo("getTrueDeviceid.  deviceID=" + devideid);
			} catch (SecurityException se) {
				se.printStackTrace();
			}

			if (devideid == null || devideid.length() == 0) {
				return "";
			}

			return devideid;
		} catch (Exception ex) {

			return "";
		}

	}

	public static String getAndroidId(Context ctx) {
		String androidId = "";

		try {
			androidId = Settings.Secure.getString(ctx.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			Util.LogInfo("getAndroidId.  androidid=" + androidId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Empty, null and the literal "unknown" are all treated as absent.
		if (androidId != null && androidId.length() != 0
				&& !androidId.equals("unknown"))
			return androidId;

		return "";
	}

	public static String getDeviceID_Zero() {
		if (deviceID != null && deviceID.length() > 0) {
			return deviceID;
		}

		try {
			// Each digit is a field length mod 10, for example BRAND "google" (6 characters) gives
			// '6'. This makes 13 digits, so different devices can produce the same value. If an
			// exception occurs, deviceID is left unassigned and the next call tries again.
			deviceID = "" + (Build.BOARD.length() % 10)
					+ (Build.BRAND.length() % 10)
					+ (Build.CPU_ABI.length() % 10)
					+ (Build.DEVICE.length() % 10)
					+ (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10)
					+ (Build.ID.length() % 10)
					+ (Build.MANUFACTURER.length() % 10)
					+ (Build.MODEL.length() % 10)
					+ (Build.PRODUCT.length() % 10)
					+ (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
					+ (Build.USER.length() % 10);
		} catch (Exception ex) {
			return "";
		}

		Util.LogInfo("getDeviceID_Zero.deviceID=" + deviceID);
		return deviceID;
	}

	public static String getDeviceID_Serial() {
		if (deviceID_serial != null && deviceID_serial.length() > 0) {
			return deviceID_serial;
		}

		String m_szDevIDShort = "" + (Build.BOARD.length() % 10)
				+ (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10)
				+ (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
				+ (Build.HOST.length() % 10) + (Build.ID.length() % 10)
				+ (Build.MANUFACTURER.length() % 10)
				+ (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10)
				+ (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10)
				+ (Build.USER.length() % 10); // 13 位

		String serial = "serial";
		try {
			// Reads SERIAL through reflection. If that fails, the literal "serial" is kept.
			serial = Build.class.getField("SERIAL").get(null)
					.toString();
		} catch (Exception ex) {
		}

		Util.LogInfo("getDeviceID_Serial.m_szDevIDShort=" + m_szDevIDShort
				+ ",serial=" + serial);
		String uuid = m_szDevIDShort + serial;
		// Keeps the last 21 characters. The 13-digit prefix plus "serial" (19 characters) stays
		// whole, but a 16-character serial (29 in total) drops the first 8 prefix digits.
		if (uuid.length() > 21) {
			uuid = uuid.substring(uuid.length() - 21);
		}

		Util.LogInfo("getDeviceID_Serial.uuid=" + uuid);
		deviceID_serial = uuid;

		return uuid;
	}

	public static String loginCallBack(String wxopenid, String encryptdata,
			String pkgname, String[] subid) {

		Util.LogInfo("httputil.submitPostData  :" + wxopenid + " pkg:"
				+ pkgname + " openid:" + encryptdata);

		if (encryptdata != null && encryptdata.length() > 0) {
			// Saves encryptdata, not wxopenid, as the stored openid.
			CommPay.SaveData(ctx_, CommPay.PREF_OPEN_ID, encryptdata);
		}
		String subids = "";

		if (subid != null && subid.length > 0) {
			for (int i = 0; i < subid.length; i++) {

				// Joins ids with "_", for example {"a","b","c"} gives "a_b_c".
				subids += subid[i];
				if (i < subid.length - 1) {
					subids += "_";
				}

			}
		}

		// wxopenid must already hold the opening brace and the leading fields, because only the
		// closing "}" is added here.
		String parm = wxopenid;
		parm += " ,pkg:'" + pkgname + "'";
		parm += " ,usertype:'wx'";

		parm += " ,endfix:'" + subids + "'";

		parm += "}";
		String wxopenurl = LOGIN_HOST + "?Action=loginback";

		String ret = HttpUtils.submitPostData(wxopenurl, parm);

		// When any sub-id text was joined, "0" is returned whatever the server replied. Otherwise
		// the server body or "-1" is returned.
		if (subids.length() > 0) {
			return "0";
		}
		
		return ret;

	}

	public static String getStorageOpenid() {
		String ret = CommPay.GetData(ctx_, CommPay.PREF_OPEN_ID, "");
		// Values shorter than 5 characters count as no openid.
		if (ret == null || ret.length() < 5) {
			ret = "";
		}

		Util.LogInfo("SgetStorageOpenid.ret =" + ret);
		return ret;
	}

	public static void SaveData(Activity ctx, String ykey, String yvalue) {

		Util.LogInfo("SaveData.key =" + ykey + " VALUE:" + yvalue);

		// getPreferences belongs to that single Activity. Values saved through a different
		// Activity are not seen, so ctx_ must stay the same Activity.
		SharedPreferences sp = ctx.getPreferences(Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sp.edit();
		editor.putString(ykey, yvalue);
		// commit writes synchronously before returning.
		editor.commit();

	}

	public static String GetData(Activity ctx, String ykey, String defvalue) {
		SharedPreferences sp = ctx.getPreferences(Context.MODE_PRIVATE);

		String restoredText = sp.getString(ykey, defvalue);
		Util.LogInfo("GetData.key =" + ykey + " restoredText:" + restoredText);
		return restoredText;
	}

	public static String PREF_OPEN_ID = "GX_OPENID";
	
	public static String PREE_DEVICE_ID= "GX_DEVICEID";

}
