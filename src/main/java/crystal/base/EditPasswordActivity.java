/*
 * Changes a stored password. The user must first enter the current one, which is checked against
 * the stored salt:hash, then a new password, its confirmation and a hint. The save path and
 * preference keys match AddPasswordActivity, with the current-password check added in front. The
 * "Password" extra names the preference that is both read and overwritten, and the "Hint" extra
 * names where the hint goes. It finishes with RESULT_OK after storing and RESULT_CANCELED on
 * cancel or back, and typed text survives recreation through the instance state bundle.
 */
package crystal.base;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import crystal.android.actionbar.ActionBarActivity;
import crystal.android.library.R;

public class EditPasswordActivity extends ActionBarActivity {
 		public Button buttonAdd;
		public Button buttonCancel;
		public EditText editPassword;
 		public EditText editNewPassword;
		public EditText editConfirmPassword;
		public EditText editHint;
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.password_edit_layout);
			
			editPassword = (EditText)findViewById(R.id.editPassword);
		 	editNewPassword = (EditText)findViewById(R.id.editNewPassword);
			editConfirmPassword = (EditText)findViewById(R.id.editConfirmPassword);
			buttonAdd = (Button)findViewById(R.id.buttonAdd);
			buttonCancel = (Button)findViewById(R.id.buttonCancel);
			editHint = (EditText)findViewById(R.id.editHint);
			
			// The current-password field is restored as well as the three fields shared with the
			// add screen.
			if(savedInstanceState != null)
			{
				editPassword.setText(savedInstanceState.getString("Password"));
 				editNewPassword.setText(savedInstanceState.getString("NewPassword"));
				editConfirmPassword.setText(savedInstanceState.getString("ConfirmPassword"));
				editHint.setText(savedInstanceState.getString("Hint"));		
			}
			
			buttonAdd.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {				
					save();
				}
			});
			buttonCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {				
					cancel();
				}
			});
			
			// GO on the hint field runs the same save() as the button, including the
			// current-password check.
			editHint.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean consumed = false;
					if(actionId == EditorInfo.IME_ACTION_GO)
					{
						save();
						consumed = true;
					}
					return consumed;
				}
			});
		}	
		protected void cancel()
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		protected void save()
		{
			// The whole if/else chain below is the body of this if. When the current password
			// fails, nothing else is checked and only checkExistingPassword's toast is shown.
			if(checkExistingPassword())
 			if(editNewPassword.getText().length() == 0)
			{
				Toast.makeText(EditPasswordActivity.this, "Please enter a New Password", Toast.LENGTH_LONG).show();
			}
			else if(!editNewPassword.getText().toString().equals(editConfirmPassword.getText().toString()))
			{
				Toast.makeText(EditPasswordActivity.this, "Password not matched", Toast.LENGTH_LONG).show();
				// Only the confirmation is cleared, so the current and new passwords stay filled
				// in for the retry.
				editConfirmPassword.setText("");
			}
			else
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EditPasswordActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				// Overwrites the old salt:hash with a hash under a new random salt. The hint is
				// replaced too, and an empty hint field stores "".
				editor.putString(getIntent().getStringExtra("Password"), PasswordActivity.hashPassword(editNewPassword.getText().toString()));
				editor.putString(getIntent().getStringExtra("Hint"), editHint.getText().toString());
				editor.commit();
				setResult(RESULT_OK);
				finish();
			}
		}
		
		@Override
		protected void onSaveInstanceState(Bundle outState) {
			outState.putString("Password", editPassword.getText().toString());
			outState.putString("NewPassword", editNewPassword.getText().toString());
			outState.putString("ConfirmPassword", editConfirmPassword.getText().toString());
			outState.putString("Hint", editHint.getText().toString());
 			super.onSaveInstanceState(outState);
		}
		/**
		 * Returns true only when the current-password field is non-empty and
		 * PasswordActivity.isPassword accepts it against the stored value. Each failing case shows
		 * its own toast and returns false.
		 */
		protected boolean checkExistingPassword()
		{
 			boolean isValid = false;
			if(editPassword.getText().length() == 0)
			{
				Toast.makeText(EditPasswordActivity.this, "Please enter existing Password", Toast.LENGTH_LONG).show();
			}
			else if(!PasswordActivity.isPassword(getPassword(), editPassword.getText().toString()))
			{
				Toast.makeText(EditPasswordActivity.this, "Invalid Existing Password", Toast.LENGTH_LONG).show();
 			}
			else
				isValid = true;
			return isValid;
		}
		/**
		 * Reads the stored salt:hash under the key from the intent's "Password" extra, or null
		 * when nothing is stored under that key.
		 */
		private String getPassword()
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			return prefs.getString(getIntent().getStringExtra("Password"), null);
			
		}
		@Override
		public void onBackPressed() {		
			cancel();
		}
}
