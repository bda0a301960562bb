/*
 * Keeps a sliding inactivity timeout for a fragment-based screen and sends the user to a password
 * screen once it lapses. isExpired both tests ExpiryDate against the clock and, while the session
 * is still valid, pushes it forward by getExpiryTimeout, so every touch or interaction keeps the
 * session alive. Launching another activity sets IsChildActivityStarted and a three-minute
 * WaitForActivity window and passes ExpiryDate as an intent extra, which the child's onCreate can
 * adopt; onResume then renews or rechecks the session. A cancelled password check sets
 * SecureActivity.isClosed and broadcasts a close-all action that every registered instance answers
 * by finishing.
 */
package crystal.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import crystal.android.library.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A Fragment Activity that asks for the password again once the session has expired
 *
 */
public class SecureFragmentActivity extends FragmentActivity {
	
	/**
	 * Maintains the time till which the current activity is valid
	 */
	Date ExpiryDate=new Date(0);
	
	/**
	 * Maintains the time till which the current activity has waiting time for its child activity
	 */
	Date WaitForActivity=new Date(0);
	/**
	 * This represents whether a chid activity is running
	 */
	boolean IsChildActivityStarted=false;
	
	/**
	 * This represents whether the password dialog is displayed
	 */
	boolean onPasswordShow=false;
	
    /**
     * A broadcast receiver which finishes this activity when the Close All broadcast is received
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };
	
    /**
     * This method is called when the activity is created and is used to check for application expiry.
     * It reads the app expiry from savedInstance
     * checks from the intent if the activity was started by any other activity and reads the expiry from there
     * if that expiry has also passed then it displays the password entry dialog
     * 
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// isClosed is reset before the expiry checks below because isExpired always reports false
		// while it is true, which would leave a newly opened screen without any password prompt.
		SecureActivity.isClosed=false;
        // The action string must match the one broadcast in onActivityResult, otherwise this
        // instance would not finish along with the others.
        IntentFilter filter=new IntentFilter();
        filter.addAction("crystal.ezeetrak.commons.CLOSE_ALL");
        registerReceiver(receiver,filter);			
		// On recreation the saved ExpiryDate and WaitForActivity are restored under the same keys
		// onSaveInstanceState wrote; without a bundle both stay at the epoch, which counts as
		// expired.
		if (savedInstanceState != null) {
			ExpiryDate = new Date(savedInstanceState.getLong("crystal.ezeetrak.commons.ExpiryDate", 0));
			WaitForActivity = new Date(savedInstanceState.getLong("WaitFor", 0));
		}
		// When the restored date is still valid, isExpired extends it and nothing else happens;
		// otherwise the expiry handed over by the launching activity is tried, and a missing extra
		// gives 0, the epoch, so a screen opened directly asks for the password.
		if (isExpired()) {
			ExpiryDate = new Date(getIntent().getLongExtra("crystal.ezeetrak.commons.ExpiryDate", 0));
			// Compared directly rather than through isExpired, so an inherited expiry that is
			// still valid is kept as handed over instead of being extended.
			if (ExpiryDate.before(new Date())) {
				verifyPassword();
			}
		}
	}
	
	/**
	 * This method is called when the activity state is saved
	 * It is used to store the Expiry Date in the bundle
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same key as the intent extra read in onCreate, while "WaitFor" appears only in
		// the bundle.
		outState.putLong("crystal.ezeetrak.commons.ExpiryDate", ExpiryDate.getTime());
		outState.putLong("WaitFor", WaitForActivity.getTime());
	}	
	
	/**
	 * Whenever a user interaction happens this method is called
	 * This method checks if the session has expired or not 
	 * if the session has expire the password is verified
	 */
	@Override
	public void onUserInteraction() {
		
		// isExpired is evaluated first, so the session is extended on each interaction while still
		// valid even when a child activity is flagged; only the prompt is held back while
		// IsChildActivityStarted is true.
		if (isExpired() && IsChildActivityStarted==false) {
			sessionExpired();
		}
		super.onUserInteraction();
	}

	/**
	 * This method is called when the session has expired
	 * It toasts that the session has expired and starts password dialog to verify the password
	 */
	public void sessionExpired() {
			Toast.makeText(this, "Session Expired", Toast.LENGTH_LONG).show();
			// verifyPassword goes through startActivityForResult, which sets
			// IsChildActivityStarted, so the checks in onUserInteraction and dispatchTouchEvent
			// stop prompting until onResume clears the flag.
			verifyPassword();
	}
	
	/**
	 * This flag specifies whether the expiry dat should be checked or not
	 * @return whether application expiry shall be checked or not
	 */
	public boolean checkIsSecure(){
		// A subclass returning false here makes isExpired always report false and never touch
		// ExpiryDate, which turns the lock off for that screen.
		return true;
	}

	/**
	 * This method calculates the expiry date and checks if the dateTime has expired and returns if the session has expired or not.
	 * If the session has not expired, the expiry date is extended by the expiry timeout.
	 * @return return false/true as true if the session has expired and false if not 
	 */
	public boolean isExpired() {
		boolean Expired = false;
		
		// Once SecureActivity.isClosed is set by a cancelled password prompt nothing is checked or
		// extended, so screens that are closing never prompt again.
		if (checkIsSecure() && SecureActivity.isClosed==false) {
			Calendar date = Calendar.getInstance();

			// Example with the 120 second timeout: at 10:00:00 with ExpiryDate 10:01:30 the
			// session is valid and ExpiryDate becomes 10:02:00; at 10:02:05 with no activity in
			// between it is expired and ExpiryDate is left unchanged here.
			if (ExpiryDate.before(date.getTime())) {
				Expired = true;
			} else {
				date.add(Calendar.SECOND, getExpiryTimeout());
				ExpiryDate = date.getTime();
			}
		}
		return Expired;
	}
	
	/**
	 * Timeout in seconds, here two minutes; subclasses can override it, and isExpired,
	 * onActivityResult and onResume all use it.
	 */
	public int getExpiryTimeout() {
		return 60 * 2;
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ActivityResult", requestCode + "");
		// A cancelled password screen ends the whole session: isClosed stops further checks and
		// the broadcast makes every registered instance, this one included, finish.
		if ((requestCode == SecureActivity.VERIFY) && (resultCode == Activity.RESULT_CANCELED)) {
			onPasswordShow = false;
			SecureActivity.isClosed=true;
			sendBroadcast(new Intent("crystal.ezeetrak.commons.CLOSE_ALL"));
		}
		else if ((requestCode == SecureActivity.VERIFY) && (resultCode == Activity.RESULT_OK)) {
			// A correct password starts a fresh window of getExpiryTimeout seconds from now;
			// onResume runs afterwards with IsChildActivityStarted still set and, if back within
			// WaitForActivity, sets the same kind of expiry again.
			onPasswordShow = false;
			Calendar date = Calendar.getInstance();
			date.add(Calendar.SECOND, getExpiryTimeout());
			ExpiryDate = date.getTime();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		// Balances the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		// Only a screen that is really finishing and is the last in its task resets its expiry,
		// not one being recreated for a configuration change.
		if (isFinishing() && isTaskRoot()) {
			resetExpiry();
		}
		super.onDestroy();
	}

	/**
	 * The starting point for all touch screen events. It is used to check the time on touch of a user
	 * @param ev The touch screen event being dispatched.
	 * @return True if the event was handled, false otherwise.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		
		// Same check as onUserInteraction, applied to every touch event before normal dispatch.
		if (isExpired() && IsChildActivityStarted==false) {
			sessionExpired();
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Used to Logout. The user will have to reenter the password on the next check of the session
	 */
	public void resetExpiry() {
		// The epoch lies before any current time, so the next isExpired call reports expired.
		ExpiryDate=new Date(0);
	}

	/**
	 * Used to Logout and display the login screen
	 */
	public void resetExpiryShowLogin(){
		// The epoch expiry set here is also what verifyPassword passes on to the password screen
		// as its extra.
		resetExpiry();
		verifyPassword();
	}	
	
	/**
	 * Shows password dialog and waits for authentication
	 */
	public void verifyPassword() {
		onPasswordShow = true;
		// The key, hint key and title come from the overridable getters below, so subclasses can
		// change what is passed to PasswordActivity.
		Intent intent=PasswordActivity.getCheckPasswordIntent(this, getPasswordKey(), getHintKey(), getPasswordTitle());
		startActivityForResult(intent, SecureActivity.VERIFY);
	}
	
	protected String getPasswordTitle() {
		return getString(R.string.app_name);
	}

	protected String getHintKey() {
		return "Hint";
	}

	protected String getPasswordKey() {
		return "Password";
	}	

    /*
     * is called after onCreate 
     */
	@Override
	protected void onResume() {
		// Coming back from a child within the three-minute WaitForActivity window renews the
		// session, otherwise the flag is only cleared; for example, with a child started at 10:00
		// the window ends at 10:03, resuming at 10:02 sets ExpiryDate to 10:04, and resuming at
		// 10:05 leaves it as it was.
		if (IsChildActivityStarted) {
			if (WaitForActivity.after(new Date())) {
				Calendar date=Calendar.getInstance();
				date.add(Calendar.SECOND, getExpiryTimeout());
				ExpiryDate = date.getTime();				
			}
			IsChildActivityStarted=false;
		}else{
			// A plain resume, such as returning from another app, checks expiry here, and
			// isExpired extends it when still valid.
			if (isExpired()) {
				sessionExpired();
			}			
		}
		super.onResume();
	}
	
	/**
	 * Starts a new activity and passes the expiry time to it as an intent value
	 */
	@Override
	public void startActivity(Intent intent) {
		// Flagging the child first keeps this screen from prompting while the child runs, and the
		// extra lets the child's onCreate inherit the current expiry instead of asking for the
		// password at once.
		setIsChildActivityStarted();
		intent.putExtra("crystal.ezeetrak.commons.ExpiryDate", ExpiryDate.getTime());		
		super.startActivity(intent);
	}
	
	/**
	 * This is used to open a new activity and send a result to the intended activity. 
	 * This expiry time is also sent to the activity which is sent as an intent value
	 * @param intent The intent which contains the intended activity
	 * @param requestCode If >= 0, this code will be returned in onActivityResult() 
	 * when the activity exits
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Same handling as startActivity; verifyPassword also comes through here, so the password
		// screen itself receives the expiry extra.
		setIsChildActivityStarted();
		intent.putExtra("crystal.ezeetrak.commons.ExpiryDate", ExpiryDate.getTime());
		super.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Pass the current fragment subclass and the Intent describing the activity to be started
	 * This expiry time is also sent to the activity which is sent as an intent value 
	 * @param fragment The Fragment starting the activity.
	 * @param intent The description of the activity to start.
	 * @param requestCode If >= 0, this code will be returned in onActivityResult() 
	 */
	@Override
	public void startActivityFromFragment(android.app.Fragment fragment, Intent intent, int requestCode) {
		// Only the expiry extra is added here; IsChildActivityStarted and WaitForActivity are left
		// as they are, so the resume after such a child is treated as a plain resume.
		intent.putExtra("crystal.ezeetrak.commons.ExpiryDate", ExpiryDate.getTime());
		super.startActivityFromFragment(fragment, intent, requestCode);
	}
	
	/**
	 * Pass the current fragment subclass and the Intent describing the activity to be started
	 * This expiry time is also sent to the activity which is sent as an intent value 
	 * @param fragment The Fragment starting the activity.
	 * @param intent The description of the activity to start.
	 * @param requestCode If >= 0, this code will be returned in onActivityResult() 
	 */
	@Override
	public void startActivityFromFragment(android.support.v4.app.Fragment fragment, Intent intent, int requestCode) {
		// Same handling as the framework Fragment overload above, for support-library fragments.
		intent.putExtra("crystal.ezeetrak.commons.ExpiryDate", ExpiryDate.getTime());
		super.startActivityFromFragment(fragment, intent, requestCode);
	}
	
	/**
	 * WaitForActivity is fixed at now plus three minutes, independent of getExpiryTimeout.
	 */
	private void setIsChildActivityStarted() {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.MINUTE, 3);
		WaitForActivity = date.getTime();
		IsChildActivityStarted = true;
	}	
    	
	@Override
	public void startActivityFromChild(Activity child, Intent intent,
			int requestCode) {
		setIsChildActivityStarted();
		intent.putExtra("crystal.ezeetrak.commons.ExpiryDate", ExpiryDate.getTime());
		super.startActivityFromChild(child, intent, requestCode);
	}
	
	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode) {
		setIsChildActivityStarted();
		intent.putExtra("crystal.ezeetrak.commons.ExpiryDate", ExpiryDate.getTime());		
		// No activity started means no pause and resume to clear the flag
		IsChildActivityStarted = super.startActivityIfNeeded(intent, requestCode);
		return IsChildActivityStarted;
	}	
	
}
