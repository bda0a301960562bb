/*
 * Holds the signed-in user's company, username, roles, properties and settings. They are kept as
 * one JSON string under a single preferences key, and the last constructed Login is exposed as a
 * process-wide singleton. Gson builds instances through the no-arg constructor, so each
 * deserialization, like each new Login, replaces the singleton.
 */
package crystal.nfcattendance.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class Login {

	private static final String LOGIN_BEAN = "LoginBean";

	@SerializedName("CompanyId")
	private int companyId;

	@SerializedName("Username")
	private String username;

	@SerializedName("Roles")
	private List<String> roles;

	@SerializedName("Properties")
	private Map<String, String> properties;

	@SerializedName("Settings")
	private Map<String, String> settings;

	private static Login _Singleton;

	public Login() {
		// Every construction replaces the singleton, including instances built only for parsing.
		_Singleton = this;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public List<String> getRoles() {
		return roles;
	}

	public void setRoles(List<String> roles) {
		this.roles = roles;
	}

	/**
	 * Returns true when any role matches NFCAdmin regardless of case; a null roles list gives
	 * false.
	 */
	public boolean isAdmin() {
		if (roles != null) {
			for (String role : roles) {
				if (role.equalsIgnoreCase("NFCAdmin"))
					return true;
			}
		}
		return false;
	}

	public void save(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		Gson gson = new Gson();
		String jsonLogin = gson.toJson(this);
		// commit writes synchronously, so the JSON is stored before this method returns.
		sharedPreferences.edit().putString(LOGIN_BEAN, jsonLogin).commit();
	}

	public boolean isLocationRequested() {
		return false;
	}

	public static Login getSingleton() {
		return _Singleton;
	}

	public static void loadSingleInstance(Context context, boolean overwrite) {
		// With overwrite false, an in-memory login is kept; if the key is absent, the singleton is
		// left unchanged.
		if (overwrite || _Singleton == null) {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			if (sharedPreferences.contains(LOGIN_BEAN)) {
				String jsonLogin = sharedPreferences.getString(LOGIN_BEAN,
						"{}");
				Gson gson = new Gson();
				// the constructor registers the parsed instance as the singleton
				gson.fromJson(jsonLogin, Login.class);
			}
		}
	}
}
