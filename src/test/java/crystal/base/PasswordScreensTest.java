/*
 * Robolectric tests of the add, edit and check password screens. Each screen starts from an intent
 * built by a PasswordActivity factory, which names the preference keys for the hash and the hint.
 * The tests drive the screens through their public fields and read the outcome from the default
 * shared preferences, the latest toast and the shadow activity's result code. Every test uses the
 * keys PinKey and PinHint.
 */
package crystal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PasswordScreensTest {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Stores a password the way the screens do, through hashPassword, so a check screen finds an
	 * existing one.
	 */
	private static void storePassword(String password, String hint) {
		prefs().edit().putString("PinKey", PasswordActivity.hashPassword(password)).putString("PinHint", hint).commit();
	}

	/**
	 * Passes only if the stored value does not contain the plain text, matches through isPassword
	 * and rejects the same password with one extra digit; a missing value fails at the first
	 * check.
	 */
	private static void assertStoredHashed(String password) {
		String stored = prefs().getString("PinKey", null);
		assertFalse(stored.contains(password));
		assertTrue(PasswordActivity.isPassword(stored, password));
		assertFalse(PasswordActivity.isPassword(stored, password + "0"));
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void assertResult(Activity activity, int resultCode) {
		assertTrue(activity.isFinishing());
		assertEquals(resultCode, shadowOf(activity).getResultCode());
	}

	@Test
	public void addPasswordStoresUnderTheIntentKeysAfterEmptyAndMismatchAreRefused() {
		Intent intent = PasswordActivity.getAddPasswordIntent(RuntimeEnvironment.getApplication(), "PinKey", "PinHint");
		AddPasswordActivity add = start(AddPasswordActivity.class, intent);
		// Empty fields are refused first. Then a mismatch is refused, which clears only the
		// confirm field and stores nothing.
		add.buttonAdd.performClick();
		assertEquals("Please enter a New Password", ShadowToast.getTextOfLatestToast());
		add.editNewPassword.setText("1234");
		add.editConfirmPassword.setText("1243");
		add.buttonAdd.performClick();
		assertEquals("Password not matched", ShadowToast.getTextOfLatestToast());
		assertEquals("", add.editConfirmPassword.getText().toString());
		assertNull(prefs().getString("PinKey", null));

		add.editConfirmPassword.setText("1234");
		add.editHint.setText("year");
		add.buttonAdd.performClick();
		assertResult(add, Activity.RESULT_OK);
		assertStoredHashed("1234");
		assertEquals("year", prefs().getString("PinHint", null));

		// A second screen from the same intent ends with RESULT_CANCELED when Cancel is pressed.
		AddPasswordActivity cancelled = start(AddPasswordActivity.class, intent);
		cancelled.buttonCancel.performClick();
		assertResult(cancelled, Activity.RESULT_CANCELED);
	}

	@Test
	public void passwordWithoutStoredOneOpensAddPasswordAndPassesItsResultOn() {
		Intent check = PasswordActivity.getCheckPasswordIntent(RuntimeEnvironment.getApplication(), "PinKey", "PinHint", "Lock");
		// With no password stored, the check screen starts the add screen for a result, passing on
		// the same keys, and ends with whatever result comes back, for both OK and cancel.
		for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
			PasswordActivity password = start(PasswordActivity.class, check);
			ShadowActivity.IntentForResult add = shadowOf(password).getNextStartedActivityForResult();
			assertEquals(AddPasswordActivity.class.getName(), add.intent.getComponent().getClassName());
			assertEquals("PinKey", add.intent.getStringExtra(PasswordActivity.PASSWORD));
			assertEquals("PinHint", add.intent.getStringExtra(PasswordActivity.HINT));
			shadowOf(password).receiveResult(add.intent, result, null);
			assertResult(password, result);
		}
	}

	@Test
	public void passwordChecksTheStoredOneShowsHintWhenWrongAndCancels() {
		storePassword("1234", "year");
		Intent check = PasswordActivity.getCheckPasswordIntent(RuntimeEnvironment.getApplication(), "PinKey", "PinHint", "Lock");
		PasswordActivity password = start(PasswordActivity.class, check);
		// With a password stored, no other screen starts and the title comes from the intent; the
		// hint stays hidden until a wrong attempt.
		assertNull(shadowOf(password).getNextStartedActivity());
		assertEquals("Lock", password.getTitle().toString());
		assertEquals(View.GONE, password.textHint.getVisibility());
		password.editPassword.setText("4321");
		password.buttonLogin.performClick();
		assertEquals("Invalid Password", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, password.textHint.getVisibility());
		assertEquals("Hint : year", password.textHint.getText().toString());
		password.editPassword.setText("1234");
		password.buttonLogin.performClick();
		assertResult(password, Activity.RESULT_OK);

		// Cancel and the back key both end the screen with RESULT_CANCELED.
		PasswordActivity cancelled = start(PasswordActivity.class, check);
		cancelled.buttonCancel.performClick();
		assertResult(cancelled, Activity.RESULT_CANCELED);
		PasswordActivity back = start(PasswordActivity.class, check);
		back.onBackPressed();
		assertResult(back, Activity.RESULT_CANCELED);
	}

	@Test
	public void editPasswordNeedsTheExistingOneBeforeReplacingIt() {
		storePassword("1234", "year");
		Intent intent = PasswordActivity.getChangePasswordIntent(RuntimeEnvironment.getApplication(), "PinKey", "PinHint");
		EditPasswordActivity edit = start(EditPasswordActivity.class, intent);
		// Refusals follow for an empty existing password, a wrong one and a mismatched new pair,
		// and the old hash must survive all three.
		edit.buttonAdd.performClick();
		assertEquals("Please enter existing Password", ShadowToast.getTextOfLatestToast());
		edit.editNewPassword.setText("5678");
		edit.editConfirmPassword.setText("5678");
		edit.editHint.setText("street");
		edit.editPassword.setText("0000");
		edit.buttonAdd.performClick();
		assertEquals("Invalid Existing Password", ShadowToast.getTextOfLatestToast());
		edit.editPassword.setText("1234");
		edit.editConfirmPassword.setText("5687");
		edit.buttonAdd.performClick();
		assertEquals("Password not matched", ShadowToast.getTextOfLatestToast());
		assertStoredHashed("1234");

		edit.editConfirmPassword.setText("5678");
		edit.buttonAdd.performClick();
		// Success replaces both the hash and the hint under the intent's keys.
		assertResult(edit, Activity.RESULT_OK);
		assertStoredHashed("5678");
		assertEquals("street", prefs().getString("PinHint", null));
	}
}
