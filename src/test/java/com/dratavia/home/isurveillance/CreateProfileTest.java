/*
 * Covers the profile form opened from ServerList's add button, using ServerListTest's start, next,
 * stored, profile and list helpers. fill sets most fields at once but types the IP one character
 * at a time, so the field handles each keystroke as typing would. The tests check four behaviours.
 * A full form is stored after the demo profile and listed. The IP field refuses characters that
 * would not extend a partial IPv4 address. An empty or blank field keeps the form open with a
 * toast. A tap at the password field's right edge toggles masking.
 */
package com.dratavia.home.isurveillance;

import static com.dratavia.home.isurveillance.ServerListTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.widget.EditText;

import com.dratavia.VmsServerRule;
import com.dratavia.isurveillance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Creating a profile from ServerList's "add". */
@RunWith(RobolectricTestRunner.class)
public class CreateProfileTest {

	static EditText field(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	static void type(EditText e, String keys) {
		for (char c : keys.toCharArray()) {
			// Appending one character per call lets each rejected character drop on its own; e.g.
			// "a" after "127.0." leaves the text unchanged.
			e.append(String.valueOf(c));
		}
	}

	static void fill(Activity a, String name, String ip, String account, String password) {
		field(a, R.id.profile_name).setText(name);
		type(field(a, R.id.server_ip), ip);
		field(a, R.id.server_account).setText(account);
		field(a, R.id.server_password).setText(password);
	}

	@Test
	public void aFilledFormIsAppendedAndListed() throws Exception {
		Activity list = start();
		list.findViewById(R.id.add).performClick();
		Activity create = next(list);
		fill(create, "Lab", VmsServerRule.host(), "admin", "admin123");
		create.findViewById(R.id.savedata).performClick();
		assertTrue(create.isFinishing());
		// The stored JSON array keeps the demo profile first and appends the new profile after it.
		assertEquals("[" + DEMO + "," + profile("Lab", "admin123") + "]", stored());
		// Saving finishes the form and starts a fresh ServerList, which must now list two rows.
		Activity shown = next(create);
		assertEquals(ServerList.class, shown.getClass());
		assertEquals(2, list(shown).getCount());
		assertEquals("Lab", rowText(shown, 1, R.id.Server_neme));
		assertEquals("IP " + VmsServerRule.host(), rowText(shown, 1, R.id.Server_ip));
	}

	@Test
	public void ipFieldKeepsOnlyPartialIPv4Addresses() throws Exception {
		EditText ip = field(createScreen(), R.id.server_ip);
		type(ip, "127.0.");
		assertEquals("127.0.", ip.getText().toString());
		type(ip, "a");
		assertEquals("127.0.", ip.getText().toString());
		type(ip, "0.1."); // no fifth group
		assertEquals("127.0.0.1", ip.getText().toString());
		ip.setText("");
		type(ip, "10.256");
		// In "10.256" the final "6" would make the second group 256, above 255, so it is refused
		// and "10.25" stays.
		assertEquals("10.25", ip.getText().toString());
	}

	private Activity createScreen() throws Exception {
		Activity list = ServerListTest.start(DEMO);
		list.findViewById(R.id.add).performClick();
		return next(list);
	}

	@Test
	public void anEmptyOrBlankFieldSavesNothing() throws Exception {
		Activity create = createScreen();
		create.findViewById(R.id.savedata).performClick();
		assertEquals(create.getString(R.string.required_information), ShadowToast.getTextOfLatestToast());
		// A password of only spaces counts as blank, just as an empty field does.
		fill(create, "Lab", "127.0.0.9", "admin", "   ");
		// Resetting the toasts ensures the second check cannot pass on the toast from the first
		// click.
		ShadowToast.reset();
		create.findViewById(R.id.savedata).performClick();
		assertEquals(create.getString(R.string.required_information), ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		assertNull(shadowOf(create).getNextStartedActivity());
		assertEquals("[" + DEMO + "]", stored());
	}

	@Test
	public void theEyeIconShowsAndMasksThePassword() throws Exception {
		EditText pw = field(createScreen(), R.id.server_password);
		pw.setText("secret");
		assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
		// A tap near the left edge is not on the eye icon, so masking stays on.
		tap(pw, 1);
		assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
		// A tap one pixel inside the right edge, where the eye icon sits, removes masking; a
		// second tap there restores it.
		tap(pw, pw.getRight() - 1);
		assertFalse(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals("secret", pw.getText().toString());
		tap(pw, pw.getRight() - 1);
		assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	private static void tap(EditText e, float x) {
		long t = SystemClock.uptimeMillis();
		// Only an ACTION_UP is dispatched, at half the field's height, so the field must act on
		// the up event alone.
		e.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, e.getHeight() / 2f, 0));
	}
}
