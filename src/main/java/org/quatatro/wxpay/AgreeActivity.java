/*
 * Shows a permission prompt with close, agreement and OK images and reports to the static
 * aHandler, which must be assigned before the screen is used. Tapping the agreement image sends
 * message 1000. Closing, pressing back, or getting any permission result sends message 2000 and
 * then finishes the activity. The OK image asks for READ_PHONE_STATE, and whether it was granted
 * is never passed on.
 */
package org.quatatro.wxpay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class AgreeActivity extends Activity {

	/**
	 * Starts at OP_NULL's value 0 and is nothing else in this file.
	 */
	public static int OPER_TYPE = AgreeActivity.ENUM_OPER_TYPE.OP_NULL
			.getNumVal(); // 1-pay,2-login

	public static Handler aHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tip_permission);

		ImageView imgClose = findViewById(R.id.img_close);

		imgClose.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				AgreeActivity.this.finishAgree();
			}
		});

		ImageView imgAgree = findViewById(R.id.img_agreement);

		imgAgree.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Message msg = aHandler.obtainMessage();
				// Only the message code goes out, with no arguments, and the activity stays open.
				msg.what = 1000;
				msg.sendToTarget();
			}
		});

		ImageView imgOk = findViewById(R.id.img_ok);

		imgOk.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				AgreeActivity.this.RequestPertmiss();
				
				
			}
		});
	}
	@SuppressLint("NewApi")
	public  void RequestPertmiss() {
		List<String> permissionRequestList = new ArrayList<String>();

			permissionRequestList.add("android.permission.READ_PHONE_STATE");
			String[] requestPermissions = new String[permissionRequestList
					.size()];
			permissionRequestList.toArray(requestPermissions);
			// Request code 1024 is not checked in onRequestPermissionsResult.
			requestPermissions(requestPermissions, 1024);
	}
	@SuppressLint("NewApi")
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		LogInfo("AgreeActivity. onRequestPermissionsResult");
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The screen closes whether or not the permission was granted, and grantResults is
		// ignored. The grant state can be read later with checkSelfPermission, as
		// CommPay.checkSdkPermission does.
		this.finishAgree();
	}
	private void finishAgree(){
		try {
			Message msg = aHandler.obtainMessage();
			msg.what = 2000;
			msg.sendToTarget();

			this.finish();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private static void LogInfo(String msg) {
		Log.i("pplog", msg);
	}

	public void onBackPressed() {
		super.onBackPressed();
		// Back also sends 2000, so the handler sees the same signal as the close image.
		this.finishAgree();
	}

	/**
	 * The numbers are listed out of order (OP_LOGIN is 2, OP_PAY is 1), so ordinal() differs from
	 * getNumVal().
	 */
	public static enum ENUM_OPER_TYPE {
		OP_NULL(0), OP_LOGIN(2), OP_PAY(1);

		private int numVal;

		public int getNumVal() {
			return numVal;
		}

		ENUM_OPER_TYPE(int numVal) {
			this.numVal = numVal;
		}
	}
}
