/*
 * Asks for the password stored under a preference key named in the launching intent. It finishes
 * with RESULT_OK when the password matches and RESULT_CANCELED on cancel or back. If nothing is
 * stored yet, it first launches AddPasswordActivity and finishes with that activity's result, so a
 * newly set password counts as a login. The static helpers build the intents for checking, adding
 * and changing a password. hashPassword and isPassword define the salt:hash format shared with the
 * add and edit screens.
 */
package crystal.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import crystal.android.actionbar.ActionBarActivity;
import crystal.android.library.R;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PasswordActivity extends ActionBarActivity{
	/**
	 * These are intent extra names; their values are the preference keys, not the password or hint
	 * themselves.
	 */
	public static final String PASSWORD = "Password";
	public static final String HINT = "Hint";
	private static final int ADD_PASSWORD = 0;
	public EditText editPassword;
	public Button buttonLogin;
	public TextView textHint;
	public static final String TITLE = "Title";
	public Button buttonCancel;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_layout);
		
		logDensity();
		editPassword = (EditText)findViewById(R.id.editPassword);
		buttonLogin = (Button)findViewById(R.id.buttonLogin);
		buttonCancel = (Button)findViewById(R.id.buttonCancel);
		textHint = (TextView)findViewById(R.id.textHint);
 		// With no stored value the add screen opens on top. This screen still finishes its setup
 		// below, and onActivityResult decides the outcome.
 		if(getPassword() == null)
		{
 			Intent newPassword = getAddPasswordIntent(this, getPasswordKey(), getHintKey());						
				startActivityForResult(newPassword, ADD_PASSWORD);
		}
 		// getHint() defaults to "", so without a stored hint the label shows only the bold prefix.
 		textHint.setText(Html.fromHtml("<b>Hint : </b>" + getHint()));
 		if(savedInstanceState != null)
		editPassword.setText(savedInstanceState.getString("Password"));
		//login
		editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean consumed = false;
				if(actionId == EditorInfo.IME_ACTION_GO)
				{
					login();
					consumed = true;
				}
				return consumed;
			}
		});
 		
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {					
 				login();
			}
		});
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				cancel();
			}
		});
 		// The title comes from the TITLE extra set by getCheckPasswordIntent.
 		setTitle(getIntent().getStringExtra(TITLE));
 
	}
	protected String getHintKey()
 	{
 		return getIntent().getStringExtra(HINT);
 	}
	protected String getPasswordKey()
 	{
 		return getIntent().getStringExtra(PASSWORD);
 	}	
	/**
	 * Logs which of four density buckets the display falls in; any other density logs nothing.
	 */
	public void logDensity ()
 	{
 		 DisplayMetrics metrics = new DisplayMetrics();
 		 getWindowManager().getDefaultDisplay().getMetrics(metrics);
 		  switch(metrics.densityDpi)
 		  {
 		  case DisplayMetrics.DENSITY_LOW:
 			  Log.v("Display Density", "Low");
 			  break;
 		  case DisplayMetrics.DENSITY_MEDIUM:
  			  Log.v("Display Density", "Medium");
  			  break;
 		  case DisplayMetrics.DENSITY_HIGH:
   			  Log.v("Display Density", "High");
   			  break;
 		  case DisplayMetrics.DENSITY_XHIGH:
    			  Log.v("Display Density", "Extra High");
  			  break; 			  
 		  }
 	  }

 	
	protected void cancel()
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	protected void login()
	{
		if(editPassword.getText().length() == 0)
		{
			Toast.makeText(PasswordActivity.this, "Please enter the Password", Toast.LENGTH_LONG).show();
		}
		else if(!isPassword(getPassword(), editPassword.getText().toString()))
		{
			Toast.makeText(PasswordActivity.this, "Invalid Password", Toast.LENGTH_LONG).show();
			// The hint view is made visible only after a wrong password, and only when a non-empty
			// hint is stored.
			if(getHint().length() > 0)
				textHint.setVisibility(View.VISIBLE);
		}
		else
		{
			setResult(RESULT_OK);
			finish();
		}
	}
	
 	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("Password", editPassword.getText().toString());
 		super.onSaveInstanceState(outState);
	}
	/**
	 * Returns null when nothing is stored under the key, which onCreate uses to detect the first
	 * run.
	 */
	private String getPassword()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString(getIntent().getStringExtra(PASSWORD), null);
	}
	private String getHint()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs.getString(getIntent().getStringExtra(HINT), "");
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the add screen end this screen with the same outcome, so the caller sees
        // one result for the whole first-run flow.
        if(requestCode == ADD_PASSWORD && resultCode == RESULT_OK)
        {
        	setResult(RESULT_OK);
        	finish();
        }
        else if(requestCode == ADD_PASSWORD && resultCode == RESULT_CANCELED)
        {
         	setResult(RESULT_CANCELED);
         	finish();
        }
        else
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
 		cancel();
 	}
	/**
	 * The password is stored as a random salt and its PBKDF2 hash, both Base64, joined by ':'
	 */
	public static String hashPassword(String password)
	{
		byte[] salt = new byte[16];
		new SecureRandom().nextBytes(salt);
		// Base64 of 16 bytes with NO_WRAP is 24 characters, and the Base64 alphabet contains no
		// ':', so the first ':' in a stored value always ends the salt.
		return hashPassword(password, Base64.encodeToString(salt, Base64.NO_WRAP));
	}
	private static String hashPassword(String password, String salt)
	{
		try {
			// Runs 10000 PBKDF2 iterations for a 256-bit key, giving 32 bytes or 44 Base64
			// characters. With the 24-character salt and the ':', a stored value is 69 characters
			// long.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.NO_WRAP), 10000, 256);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			return salt + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// A missing algorithm surfaces as an unchecked IllegalStateException with the cause
			// attached, so callers have no checked exception to handle.
			throw new IllegalStateException(e);
		}
	}
	public static boolean isPassword(String stored, String password)
	{
		// Recomputes the hash with the stored salt and compares the whole strings. split > 0
		// rejects values with no ':' or with an empty salt; for a 69-character value, split is 24.
		int split = stored.indexOf(':');
		return split > 0 && stored.equals(hashPassword(password, stored.substring(0, split)));
	}
	public static Intent getAddPasswordIntent(Context context, String passwordKey, String hintKey)
	{
		Intent newPassword = new Intent(context,AddPasswordActivity.class);			
 		newPassword.putExtra(PASSWORD, passwordKey);
		newPassword.putExtra(HINT, hintKey);
 		return newPassword;
 	}
	/**
	 * Builds the check intent used by SecureActivity.verifyPassword, carrying both keys and the
	 * title shown by onCreate.
	 */
	public static Intent getCheckPasswordIntent(Context context, String passwordKey, String hintKey, String password_title)
	{
		Intent checkPassword = new Intent(context,PasswordActivity.class);			
 		checkPassword.putExtra(PASSWORD, passwordKey);
		checkPassword.putExtra(HINT, hintKey);
		checkPassword.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		checkPassword.putExtra(TITLE, password_title);
 		return checkPassword;
  	}	
	public static Intent getChangePasswordIntent(Context context, String passwordKey, String hintKey)
	{
		Intent changePassword = new Intent(context,EditPasswordActivity.class);			
 		changePassword.putExtra(PASSWORD, passwordKey);
		changePassword.putExtra(HINT, hintKey);
 		return changePassword;
	}
	
}
