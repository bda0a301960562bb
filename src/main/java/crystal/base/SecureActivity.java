/*
 * Base for activities that lock behind a password after idle time. Each instance keeps an expiry
 * time that every touch or user interaction checks and, while it is still valid, pushes forward by
 * getExpiryTimeout() seconds. Once the expiry has passed, it shows a toast and starts
 * PasswordActivity with request code VERIFY. Every launch of another activity passes the current
 * expiry in the EXPIRY_DATE extra, so a new SecureActivity inherits it in onCreate. A child launch
 * also opens a three-minute grace window that onResume checks. Cancelling the password screen sets
 * the static isClosed and broadcasts CLOSE_ALL, which finishes every registered instance.
 */
package crystal.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;

import crystal.android.actionbar.ActionBarActivity;
import crystal.android.library.R;

import java.util.Calendar;
import java.util.Date;

public abstract class SecureActivity extends ActionBarActivity{

	public static final String CLOSE_ALL = "crystal.ezeetrak.commons.CLOSE_ALL";
	public static final String EXPIRY_DATE = "crystal.ezeetrak.commons.ExpiryDate";
	public static final String WAIT_FOR = "WaitFor";
	public static final int VERIFY = 65466;
	/**
	 * Shared by all instances. While it is true, isExpired() always returns false, so no more
	 * password screens open during close-down; onCreate resets it.
	 */
	public static boolean isClosed = false;
	/**
	 * Epoch 0 counts as already expired, so a new instance with no saved state and no extra goes
	 * straight to the password check.
	 */
	Date ExpiryDate = new Date(0);
	/**
	 * Until this time, returning from a started child counts as activity and renews the session.
	 */
	Date WaitForActivity = new Date(0);
	/**
	 * Set whenever this activity launches another. While it is true, interactions do not trigger
	 * the lock. verifyPassword's own launch sets it too, so repeated touches do not stack password
	 * screens.
	 */
	boolean IsChildActivityStarted = false;
	boolean onPasswordShow = false;
	public BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
 			finish();
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
 		super.onCreate(savedInstanceState);
 		isClosed = false;
 		IntentFilter filter = new IntentFilter();
 		filter.addAction(CLOSE_ALL);
  		registerReceiver(receiver, filter);
 		if(savedInstanceState != null)
 		{ 	
 			ExpiryDate = new Date(savedInstanceState.getLong(EXPIRY_DATE, 0));
 			WaitForActivity = new Date(savedInstanceState.getLong(WAIT_FOR, 0));
 		}
 		// For a new instance this is true because of the epoch default, and the expiry is then
 		// taken from the launcher's extra. Example: the parent passes a time 60 s ahead, so there
 		// is no check now and the next touch extends it. An intent without the extra gives 0, and
 		// the password screen opens at once.
 		if(isExpired())
		{
			ExpiryDate = new Date(getIntent().getLongExtra(EXPIRY_DATE, 0));
			if(ExpiryDate.before(new Date()))
				verifyPassword();						
		}
	}

	
		
	@Override
	protected void onSaveInstanceState(Bundle outState) {
 		super.onSaveInstanceState(outState);
 		outState.putLong(EXPIRY_DATE, ExpiryDate.getTime());
 		outState.putLong(WAIT_FOR, WaitForActivity.getTime());
 

 	}





	@Override
	public void onUserInteraction() {	
		if(isExpired() && !IsChildActivityStarted)
		{
			sessionExpired();
		}
		super.onUserInteraction();
	}
	public void sessionExpired()
	{
		Toast.makeText(SecureActivity.this, "Session Expired", Toast.LENGTH_LONG).show();		
		verifyPassword();	
	}
	/**
	 * This is not a pure query: when the session has not expired, it also moves the expiry to now
	 * plus the timeout, which is how interaction keeps the session alive. Example: with a 120 s
	 * timeout, a touch at 10:00:00 sets the expiry to 10:02:00, and a touch at 10:03:00 finds it
	 * passed and returns true.
	 */
	public boolean isExpired()
	{
		boolean expired = false;
		if(checkIsSecure() && !isClosed)
		{
		    Calendar calendar = Calendar.getInstance();		    
		    if(ExpiryDate.before(calendar.getTime()))
		    	expired = true;
		    else
		    {
		    	calendar.add(Calendar.SECOND, getExpiryTimeout());
		    	ExpiryDate = calendar.getTime();
		    }
		}
 		return expired;
	}
	public int getExpiryTimeout()
	{
		return 120;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ActivityResult", requestCode + "");
		// A cancelled check closes every SecureActivity, this one included, through the CLOSE_ALL
		// broadcast.
		if(requestCode == VERIFY && resultCode == RESULT_CANCELED)
		{
			onPasswordShow = false;
 			isClosed = true;
 			sendBroadcast(new Intent(CLOSE_ALL));
		}
		else if(requestCode == VERIFY && resultCode == RESULT_OK)
		 {
			 onPasswordShow = false;
 			// A successful check restarts the full timeout from the moment the result arrives.
 			Calendar calendar = Calendar.getInstance();
		    calendar.add(Calendar.SECOND, getExpiryTimeout());
		    ExpiryDate = calendar.getTime();
		 }
		 super.onActivityResult(requestCode, resultCode, data);
	}

	
 	@Override
	protected void onDestroy() {
 		unregisterReceiver(receiver);
		if(isFinishing() && isTaskRoot())
		{
			resetExpiry();
		}
		super.onDestroy();
	}



	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
 		if(isExpired() && !IsChildActivityStarted)
		{
			sessionExpired();
		}
		return super.dispatchTouchEvent(ev);
	}



	public void resetExpiry()
	{
		ExpiryDate = new Date(0);
 	}
	public void resetExpiryShowLogin()
	{
		resetExpiry();
		verifyPassword();
	}
	public void verifyPassword()
	{
 		onPasswordShow = true;
 		Intent verify = PasswordActivity.getCheckPasswordIntent(this, getPasswordKey(), getHintKey(), getPasswordTitle());			
 		startActivityForResult(verify, VERIFY);
	}
	protected String getPasswordTitle()
	{
		return getString(R.string.app_name);
	}
	protected String getHintKey()
 	{
 		return PasswordActivity.HINT;
 	}
	protected String getPasswordKey()
 	{
 		return PasswordActivity.PASSWORD;
 	}

	@Override
	protected void onResume() {
		if(IsChildActivityStarted)
		{
			// Example: a child launched at 10:00:00 sets the window to 10:03:00. Returning at
			// 10:02:00 renews the expiry, while returning at 10:05:00 keeps the old expiry for the
			// next touch to check. The flag is cleared either way.
			if(WaitForActivity.after(new Date()))
			{
				Calendar calendar = Calendar.getInstance();		    
		    	calendar.add(Calendar.SECOND, getExpiryTimeout());
		    	ExpiryDate = calendar.getTime();
			}
			IsChildActivityStarted = false;
		}
 		else if(isExpired())
		{
			sessionExpired();			
		}
		super.onResume();
	}

	@Override
	public void startActivity(Intent intent) {
		setIsChildActivityStarted();
		intent.putExtra(EXPIRY_DATE, ExpiryDate.getTime());
		super.startActivity(intent);
	}




	/**
	 * Fragment launches pass the expiry along, but unlike the other overrides they do not open the
	 * grace window.
	 */
	@Override
	public void startActivityFromFragment(android.app.Fragment fragment, Intent intent,
			int requestCode) {
		intent.putExtra(EXPIRY_DATE, ExpiryDate.getTime());
		super.startActivityFromFragment(fragment, intent, requestCode);
	}

	@Override
	public void startActivityFromFragment(android.support.v4.app.Fragment fragment,
			Intent intent, int requestCode) {
		intent.putExtra(EXPIRY_DATE, ExpiryDate.getTime());
		super.startActivityFromFragment(fragment, intent, requestCode);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		setIsChildActivityStarted();
		intent.putExtra(EXPIRY_DATE, ExpiryDate.getTime());
		super.startActivityForResult(intent, requestCode);
	}

	private void setIsChildActivityStarted() 
	{
		Calendar calendar = Calendar.getInstance();		    
    	// The grace window is a fixed three minutes, independent of getExpiryTimeout().
    	calendar.add(Calendar.MINUTE, 3);
    	WaitForActivity = calendar.getTime();
		IsChildActivityStarted = true;
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent,
			int requestCode) {
		setIsChildActivityStarted();
		intent.putExtra(EXPIRY_DATE, ExpiryDate.getTime());
		super.startActivityFromChild(child, intent, requestCode);
	}

	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode) {
		setIsChildActivityStarted();
		intent.putExtra(EXPIRY_DATE, ExpiryDate.getTime());
		// No activity started means no pause and resume to clear the flag
		IsChildActivityStarted = super.startActivityIfNeeded(intent, requestCode);
		return IsChildActivityStarted;
	}

	/**
	 * A subclass returning false makes isExpired() always false, so no lock screen ever opens.
	 */
	public boolean checkIsSecure() {
		return true;
	}
	
	
 }
