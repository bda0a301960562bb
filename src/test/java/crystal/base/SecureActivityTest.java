/*
 * Robolectric tests of the session lock in SecureActivity and SecureFragmentActivity. The test
 * subclasses read the expiry timeout from a static field, so a test can shorten the session while
 * it runs. The helpers assert that exactly one password check was requested and answer it after
 * pausing and stopping the activity. Touches count as user activity. The shared scenario runs
 * twice, with each activity type as the parent and the other as the child.
 */
package crystal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SecureActivityTest {
	/**
	 * Both test activities read this on every call, so a change takes effect at once. With 1, a
	 * 1.1 second sleep expires the session. Tests set it back to 120 because the static value
	 * outlives a test.
	 */
	static int timeout = 120;
	/**
	 * Fixed view id for the Parent fragment's frame, where the child fragment is placed.
	 */
	static final int CONTAINER = 0x00ff0001;

	public static class Secure extends SecureActivity {
		@Override
		public int getExpiryTimeout() {
			return timeout;
		}
	}

	public static class SecureFragments extends SecureFragmentActivity {
		@Override
		public int getExpiryTimeout() {
			return timeout;
		}
	}

	public static class Parent extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			FrameLayout frame = new FrameLayout(getActivity());
			frame.setId(CONTAINER);
			return frame;
		}
	}

	public static class Child extends Fragment {
		int requestCode = -1;
		Intent data;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return new FrameLayout(getActivity());
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.data = data;
		}
	}

	/** Every activity start, for result or not (Robolectric keeps one list per application). */
	private static ShadowApplication app() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	/** The activity has asked for the password once; answers it the way the platform returns. */
	private static void answer(ActivityController<? extends Activity> controller, int resultCode) {
		ShadowActivity.IntentForResult verify = app().getNextStartedActivityForResult();
		assertEquals(PasswordActivity.class.getName(), verify.intent.getComponent().getClassName());
		assertEquals(SecureActivity.VERIFY, verify.requestCode);
		assertEquals("Password", verify.intent.getStringExtra(PasswordActivity.PASSWORD));
		assertEquals("Hint", verify.intent.getStringExtra(PasswordActivity.HINT));
		// Fails if the lock asked for the password more than once.
		assertNull(app().getNextStartedActivityForResult());
		controller.pause().stop();
		shadowOf(controller.get()).receiveResult(verify.intent, resultCode, null);
		controller.start().resume();
	}

	private static void touch(Activity activity) {
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	private static void locksAfterTimeoutAndClosesAll(Class<? extends Activity> type, Class<? extends Activity> childType)
			throws Exception {
		timeout = 120;
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
		Activity activity = controller.get();
		answer(controller, Activity.RESULT_OK);

		// The child intent is read back from the for-result list and must carry an EXPIRY_DATE
		// later than now; the child is then built from that same intent.
		activity.startActivity(new Intent(activity, childType));
		Intent childIntent = app().getNextStartedActivityForResult().intent;
		assertTrue(childIntent.getLongExtra(SecureActivity.EXPIRY_DATE, 0) > System.currentTimeMillis());
		Activity child = Robolectric.buildActivity(childType, childIntent).setup().get();
		controller.pause().stop().start().resume();
		assertNull("child took over the session, back in the parent", app().getNextStartedActivityForResult());

		// With timeout 1, an immediate touch is still inside the session; after 1.1 seconds the
		// next touch reports the expiry and asks for the password.
		timeout = 1;
		touch(activity);
		assertNull(app().getNextStartedActivityForResult());
		Thread.sleep(1100);
		touch(activity);
		assertEquals("Session Expired", ShadowToast.getTextOfLatestToast());
		// Back to 120 so that the renewed session lasts through the remaining checks.
		timeout = 120;
		Date longAgo = new Date(0); // the password took longer than the wait a child activity is given
		if (activity instanceof SecureActivity)
			((SecureActivity) activity).WaitForActivity = longAgo;
		else
			((SecureFragmentActivity) activity).WaitForActivity = longAgo;
		answer(controller, Activity.RESULT_OK);
		touch(activity);
		assertNull("password verified, session extended", app().getNextStartedActivityForResult());

		// Forcing expiry and resuming asks for the password again. Cancelling finishes the parent,
		// and the child finishes only once queued main-looper work has run.
		if (activity instanceof SecureActivity)
			((SecureActivity) activity).resetExpiry();
		else
			((SecureFragmentActivity) activity).resetExpiry();
		controller.pause().resume();
		answer(controller, Activity.RESULT_CANCELED);
		assertFalse(child.isFinishing());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertTrue(child.isFinishing());
	}

	@Test
	public void secureActivityLocksAfterTimeoutAndCancelClosesAll() throws Exception {
		locksAfterTimeoutAndClosesAll(Secure.class, SecureFragments.class);
	}

	@Test
	public void secureFragmentActivityLocksAfterTimeoutAndCancelClosesAll() throws Exception {
		locksAfterTimeoutAndClosesAll(SecureFragments.class, Secure.class);
	}

	@Test
	public void childFragmentResultComesBackThroughItsParent() {
		// The Parent fragment's showFragment puts Child into CONTAINER through its child fragment
		// manager. A start from Child must carry EXPIRY_DATE, and the host's result must reach
		// Child with request code 7 and the same data object.
		timeout = 120;
		ActivityController<SecureFragments> controller = Robolectric.buildActivity(SecureFragments.class).setup();
		answer(controller, Activity.RESULT_OK);
		SecureFragments host = controller.get();
		Parent parent = new Parent();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, parent).commit();
		shadowOf(Looper.getMainLooper()).idle();
		Child child = new Child();
		parent.showFragment(CONTAINER, child, "child");
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(child, parent.getChildFragmentManager().findFragmentByTag("child"));
		assertSame(parent.getView().findViewById(CONTAINER), child.getView().getParent());

		// Request code 7 is the one the fragment sees; the code the host receives is not checked
		// here.
		child.startActivityForResult(new Intent("pick"), 7);
		ShadowActivity.IntentForResult started = app().getNextStartedActivityForResult();
		assertTrue(started.intent.hasExtra(SecureActivity.EXPIRY_DATE));
		Intent data = new Intent("picked");
		shadowOf(host).receiveResult(started.intent, Activity.RESULT_OK, data);
		assertEquals(7, child.requestCode);
		assertSame(data, child.data);
	}
}
