/*
 * Runs the sign-in flow. It sends the user straight to HomeActivity when a saved Login exists and
 * no new login is required. Otherwise it asks for a server URL if none is stored, tests that URL,
 * loads the company list and shows a login form whose credentials go to
 * NFCLoginService.Authenticate, with this activity as the LoginListener. All network steps share
 * one progressDialog, which is created only when the field is null. When HomeActivity returns,
 * this activity finishes.
 */
package crystal.nfcattendance;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import crystal.nfcattendance.beans.Company;
import crystal.nfcattendance.beans.Login;
import crystal.nfcattendance.service.NFCLoginService;
import crystal.nfcattendance.service.web.WebService;
import crystal.util.DialogHelper;
import crystal.webservice.IRequestListener;
import crystal.webservice.service.LoginListener;

import java.util.List;

public class LoginActivity extends ActionBarActivity implements LoginListener {

	/**
	 * Request code that lets onActivityResult tell the HomeActivity result apart from others.
	 */
	private static final int SHOW_HOME = 8951;

	/**
	 * Read from the service in onCreate; when true, a saved login is not enough and the form is
	 * shown again.
	 */
	private boolean requiredLogin;
	/**
	 * When true together with a saved Login, onLoginClick checks the password locally instead of
	 * calling the server.
	 */
	private boolean requiredPassword = false;
	private NFCLoginService loginService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing false keeps a singleton that is already loaded and reads preferences only when
		// none is in memory.
		Login.loadSingleInstance(this, false);
		Intent intent = getIntent();
		boolean exitAction = intent.getBooleanExtra("Exit", false);
		// When launched with Exit set to true, the activity closes at once without building any
		// UI.
		if (exitAction) {
			finish();
		} else {
			loginService = new NFCLoginService(LoginActivity.this);
			requiredLogin = loginService.isRequiredLogin();
			registerToGCM();
			if (Login.getSingleton() != null && !requiredLogin
					&& !requiredPassword) {
				gotoHomeScreen();
			} else {
				// A null base URL means no server has been configured yet, so the URL screen comes
				// before the company list.
				if (WebService.getBaseURL(LoginActivity.this) == null) {
					getBaseURLFromUser();
				} else {
					getCompanies();
				}
			}
		}
	}

	private void gotoHomeScreen() {
		Intent intent = new Intent(this, HomeActivity.class);
		// Started for a result so that onActivityResult can close this activity when home returns.
		startActivityForResult(intent, SHOW_HOME);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result code, including cancel, finishes the login screen so it does not reappear
		// behind home.
		if (requestCode == SHOW_HOME)
			finish();
	    super.onActivityResult(requestCode, resultCode, data);
    }

	private void registerToGCM() {
	}

	/**
	 * Assigned only in showLoginPage, so onLoginClick must not run before that layout is shown.
	 */
	private Spinner spinnerCompany;
	private EditText editUserName, editPassword;

	private void getCompanies() {
		if (progressDialog == null) {
			progressDialog = ProgressDialog.show(getContext(),
					null,
					"Loading...");
		}
		loginService.GetCompanies(new IRequestListener<List<Company>>() {
			@Override
			public void onRequestFailed(String message) {
				if (progressDialog != null)
					progressDialog.dismiss();
				// Without companies the form cannot be filled, so closing this dialog finishes the
				// activity.
				DialogHelper.showDialog(getContext(), "Loading Companies",
						message, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
			}

			@Override
			public void onRequestCompleted(List<Company> data) {
				if (progressDialog != null)
					progressDialog.dismiss();
				// Cleared so that the next request creates a fresh dialog instead of reusing a
				// dismissed one.
				progressDialog = null;
				showLoginPage(data);
			}

		}, false);
	}

	protected void showLoginPage(List<Company> data) {
		// Replaces whatever layout was showing, such as the URL screen.
		setContentView(R.layout.login_layout);
		spinnerCompany = (Spinner) findViewById(R.id.spinnerCompany);
		editUserName = (EditText) findViewById(R.id.editUserName);
		editPassword = (EditText) findViewById(R.id.editPassword);
		ArrayAdapter<Company> adapterCompany = new ArrayAdapter<Company>(this,
				R.layout.drop_down_selected_item, data);
		adapterCompany.setDropDownViewResource(R.layout.drop_down_item);
		spinnerCompany.setAdapter(adapterCompany);
		// With a saved login, the company and username are locked to the stored values and only
		// the password stays editable.
		if (Login.getSingleton() != null) {
			editUserName.setEnabled(false);
			int companyId = NFCLoginService.getCompanyId(this);
			// Finds the spinner index of the stored company id; if nothing matches, the spinner
			// keeps its default first entry.
			for (int i = 0; i < data.size(); i++) {
				Company company = data.get(i);
				if (company.getCompanyId() == companyId) {
					spinnerCompany.setSelection(i);
					break;
				}
			}
			spinnerCompany.setEnabled(false);
			editUserName.setText(Login.getSingleton().getUsername());
			editPassword.requestFocus();
		}
		if (requiredLogin && Login.getSingleton() != null) {
			findViewById(R.id.textAutoLoginFailed).setVisibility(View.VISIBLE);
			findViewById(R.id.textSelectCompany).setVisibility(View.GONE);
			String message = loginService.getRequiredLoginMessage();
			// The service message replaces the layout's text only when it is non-empty.
			if (message != null && message.length() > 0)
				((TextView) findViewById(R.id.textAutoLoginFailed))
						.setText(message);
		} else {
			findViewById(R.id.textSelectCompany).setVisibility(View.VISIBLE);
		}
		editPassword
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Only the Done action submits; other actions return false so their
						// default handling still runs.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							onLoginClick();
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									editPassword.getWindowToken(), 0);
							handled = true;
						}
						return handled;
					}
				});
		findViewById(R.id.buttonLogin).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onLoginClick();
					}
				});
		findViewById(R.id.buttonCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	protected void onLoginClick() {
		// The selected item is null when the company list is empty.
		Company company = (Company) spinnerCompany.getSelectedItem();
		if (company == null) {
			Toast.makeText(getContext(), "Select a company", Toast.LENGTH_SHORT)
					.show();
		} else {
			// The username is trimmed, but the password is not, so surrounding spaces count as
			// part of it.
			final String UserName = editUserName.getText().toString().trim();
			if (UserName.length() == 0) {
				Toast.makeText(getContext(), "Enter user name",
						Toast.LENGTH_SHORT).show();
			} else {
				final String Password = editPassword.getText().toString();
				if (Password.length() == 0) {
					Toast.makeText(getContext(), "Enter password",
							Toast.LENGTH_SHORT).show();
				} else {
					if (Login.getSingleton() != null && requiredPassword) {
						if (Password
								.equals(NFCLoginService.getPassword(LoginActivity.this))) {
							onLoginComplete("Successful", UserName);
						} else {
							onLoginFailed("Invalid password");
						}
					} else {
						if (progressDialog == null) {
							progressDialog = ProgressDialog.show(getContext(),
									null,
									"Logging...");
						}
						// The outcome comes back through onLoginComplete or onLoginFailed.
						loginService.Authenticate(company.getCompanyId(),
								UserName, Password, LoginActivity.this);
					}
				}
			}
		}
	}

	protected ProgressDialog progressDialog;

	/**
	 * Lets anonymous listeners get the activity as a Context, because inside them "this" is the
	 * listener.
	 */
	public Context getContext() {
		return this;
	}

	private void getBaseURLFromUser() {
		setContentView(R.layout.get_url_layout);
		final EditText editServerURL = (EditText) findViewById(R.id.editServerURL);
		final Button connect = (Button) findViewById(R.id.buttonConnect);
		editServerURL
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							connectServer(editServerURL.getText().toString()
									.trim());
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									connect.getWindowToken(), 0);
							handled = true;
						}
						return handled;
					}
				});
		connect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connectServer(editServerURL.getText().toString().trim());
			}
		});
		findViewById(R.id.buttonCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	protected void connectServer(String baseURL) {
		// An empty URL, after trimming, is rejected before any request is made.
		if (baseURL.length() == 0) {
			Toast.makeText(getContext(), "Enter server URL",
					Toast.LENGTH_SHORT).show();
		} else {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(getContext(),
						null,
						"Connecting...");
			}
			// On success the Boolean is ignored and the open dialog is left for getCompanies to
			// reuse and dismiss.
			loginService.TestURL(baseURL, new IRequestListener<Boolean>() {

				@Override
				public void onRequestFailed(String message) {
					if (progressDialog != null)
						progressDialog.dismiss();
					progressDialog = null;
					DialogHelper.showDialog(getContext(), "Connect", message);
				}

				@Override
				public void onRequestCompleted(Boolean data) {
					getCompanies();
				}
			});
		}
	}

	@Override
	public void onLoginComplete(String Message, String UserName) {
		if (progressDialog != null)
			progressDialog.dismiss();
		gotoHomeScreen();
	}

	@Override
	public void onLoginFailed(String Message) {
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
		DialogHelper.showDialog(getContext(), "Login", Message);
	}

}
