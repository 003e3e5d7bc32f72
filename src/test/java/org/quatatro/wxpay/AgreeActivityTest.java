/*
 * Robolectric tests of AgreeActivity's three image buttons and its back key. Each action is judged
 * by the message codes it sends to the static AgreeActivity.aHandler, and by whether the activity
 * finishes. Before each test, aHandler is pointed at a main-looper Handler that records msg.what
 * into this test's list. Because those messages are queued rather than delivered at once, every
 * action is followed by idling the main looper before the list is checked.
 */
package org.quatatro.wxpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class AgreeActivityTest {

	private final List<Integer> messages = new ArrayList<Integer>();

	private AgreeActivity activity;

	@Before
	public void openScreen() {
		// aHandler is static, so it is replaced for every test; otherwise the lambda would still
		// add into the list of an earlier test instance.
		AgreeActivity.aHandler = new Handler(Looper.getMainLooper(), msg -> messages.add(msg.what));
		activity = Robolectric.buildActivity(AgreeActivity.class).setup().get();
	}

	private void tap(int id) {
		activity.findViewById(id).performClick();
		// Idling runs the messages the click queued, so that they reach the messages list before
		// the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsTheThreeImages() {
		for (int id : new int[] { R.id.img_close, R.id.img_agreement, R.id.img_ok }) {
			ImageView img = activity.findViewById(id);
			assertTrue(img.isShown());
			// A positive intrinsic width shows that an actual image is loaded, not just an empty
			// ImageView that is visible.
			assertTrue(img.getDrawable().getIntrinsicWidth() > 0);
		}
	}

	@Test
	public void closeSends2000AndFinishes() {
		tap(R.id.img_close);
		assertEquals(List.of(2000), messages);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backSends2000AndFinishes() {
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(2000), messages);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void agreementSends1000AndStays() {
		tap(R.id.img_agreement);
		assertEquals(List.of(1000), messages);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void okRequestsPhoneStateThenFinishesOnResult() {
		tap(R.id.img_ok);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Tapping OK only starts a READ_PHONE_STATE request with code 1024 and sends no message
		// yet.
		assertEquals(1024, request.requestCode);
		assertArrayEquals(new String[] { "android.permission.READ_PHONE_STATE" }, request.requestedPermissions);
		assertTrue(messages.isEmpty());

		// The test delivers the grant result itself, and only after that does the activity send
		// 2000 and finish.
		activity.onRequestPermissionsResult(1024, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(2000), messages);
		assertTrue(activity.isFinishing());
	}
}
