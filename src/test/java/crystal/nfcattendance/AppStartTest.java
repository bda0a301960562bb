/*
 * Starts from fresh process state with no stored server URL and checks that the launcher shows the
 * server-URL form, and that pressing Connect with an empty field gives the "Enter server URL"
 * toast once the main looper has run its posted work.
 */
package crystal.nfcattendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherWithoutServerUrlAsksForItAndRefusesAnEmptyOne() {
		TestSupport.newProcess();
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		EditText url = (EditText) activity.findViewById(R.id.editServerURL);
		assertNotNull("get_url_layout shown", url);
		activity.findViewById(R.id.buttonConnect).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Enter server URL", ShadowToast.getTextOfLatestToast());
	}
}
