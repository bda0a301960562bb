/*
 * Main screen that turns a tapped card into an attendance punch. onResume routes every tag to this
 * activity while it is in front, and onNewIntent hands the tag to processTag. processTag reads the
 * card's attendance record and checks that it was written for this very card. It then submits the
 * punch with the time and, when requested, the last known location, and toasts the employee's
 * name. Cards with no record send admins to enrolment. The menu starts a manual sync whose
 * callbacks close the progress dialog and refresh the last sync label.
 */
package crystal.nfcattendance;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import crystal.nfcattendance.beans.Login;
import crystal.nfcattendance.beans.NFCDatabase;
import crystal.nfcattendance.beans.NFCUser;
import crystal.nfcattendance.service.NFCService;
import crystal.nfcattendance.util.Helper;
import crystal.nfcattendance.util.UserDownloader;
import crystal.nfcattendance.util.Util;
import crystal.util.Constants;
import crystal.util.sqlite.DataSetHelper;
import crystal.webservice.service.ManualSync;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

/**
 * Main screen. While it is in front, a tapped enrolled card punches attendance for its employee;
 * an admin tapping a card that is not enrolled goes to EnrollActivity for it.
 */
public class HomeActivity extends ActionBarActivity {

	/**
	 * Only absolute-URI records whose type starts with this prefix are read as attendance codes.
	 */
	private static final String RECORD_PREFIX = "attendance:";
	private static final int MENU_SYNC = 1;
	private static final int MENU_EXIT = 2;

	private NfcAdapter nfCAdapter;
	private TextView textLastSync;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nfc_activity);
		((TextView)findViewById(R.id.text)).setText(R.string.touch_the_nfc_card);
		textLastSync = (TextView)findViewById(R.id.lastSync);
		// The label is refreshed only here at creation and after each manual sync.
		showLastSync();
		NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
		nfCAdapter = nfcManager.getDefaultAdapter();
		// With no action the service arms its sync alarm.
		startService(new Intent(this, NFCSyncService.class));
	}

	private void showLastSync() {
		Date lastDownload = new UserDownloader(this).getLastDownload();
		// 0 means the employees were never downloaded.
		if (lastDownload.getTime() > 0)
			textLastSync.setText(Helper.formatLastSync(lastDownload));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every tag goes to this (singleTop) activity while it is in front, through onNewIntent.
		Intent nfcIntent = new Intent(this, HomeActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, nfcIntent, 0);
		nfCAdapter.enableForegroundDispatch(this, pIntent, null, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The platform requires foreground dispatch to be turned off in onPause, matching the
		// enable in onResume.
		nfCAdapter.disableForegroundDispatch(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		// Intents that carry no tag are ignored.
		if (tag != null)
			processTag(intent, tag);
	}

	private void processTag(Intent intent, Tag tag) {
		// The card's hardware id. It goes into the enrol extra and into the punch, and
		// getEmployeeCode checks the record against it.
		byte[] tagId = tag.getId();
		String code = getAttendanceCode(intent);
		if (code == null) {
			// A blank or foreign card: only an admin may enrol it, and the card's id is passed on
			// to EnrollActivity.
			if (Login.getSingleton().isAdmin()) {
				Intent enroll = new Intent(this, EnrollActivity.class);
				enroll.putExtra(EnrollActivity.TAG_ID, tagId);
				startActivity(enroll);
			} else {
				Toast.makeText(this, "This card is not enrolled", Toast.LENGTH_LONG).show();
			}
			return;
		}
		// A record copied from another card names that card's id.
		String employeeCode = Util.getEmployeeCode(tagId, code);
		// Null when the record's card id part is not this card's id. For example, a record holding
		// 04A1B2C3:EMP001 read on a card whose id is 0A0B0C0D is rejected.
		if (employeeCode == null) {
			Toast.makeText(this, "Invalid card", Toast.LENGTH_LONG).show();
			return;
		}
		// One timestamp serves both the punch and the toast, so they agree.
		Date now = new Date();
		Double latitude = null, longitude = null;
		Float accuracy = null;
		// Location is optional. When it is not requested, or the passive provider has no fix yet,
		// the punch goes out with null latitude, longitude and accuracy.
		if (Login.getSingleton().isLocationRequested()) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// The passive provider starts no fix of its own; it returns whatever fix was last
			// obtained by other means, which may be old.
			Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			if (location != null) {
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				accuracy = location.getAccuracy();
			}
		}
		// The card id is sent as hex, the same form createCode puts in the record.
		new NFCService(this).submitNFCPunch(now, employeeCode, Util.bytesToHex(tagId), latitude, longitude, accuracy);
		List<NFCUser> users = DataSetHelper.getTableHelper(this, NFCDatabase.class, NFCUser.class)
				.getList("employeeCode = ?", new String[] {employeeCode}, null, null);
		// Falls back to the code when the employee list lacks it or was never downloaded. With
		// duplicate codes, the first row wins.
		String name = users.size() > 0 ? users.get(0).getEmployeeName() : employeeCode;
		Toast.makeText(this, name + " - " + Constants.HH_MM_12_HOURS.format(now), Toast.LENGTH_LONG).show();
	}

	/**
	 * The code after "attendance:" in the card's NDEF record as EnrollActivity writes it, or null
	 * when the card holds no such record.
	 */
	private String getAttendanceCode(Intent intent) {
		Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		if (messages == null)
			return null;
		// The first matching record across all messages wins, and the rest are skipped.
		for (Parcelable message : messages) {
			for (NdefRecord record : ((NdefMessage) message).getRecords()) {
				// For an absolute-URI record, the type field holds the URI itself, here read as
				// UTF-8.
				String type = new String(record.getType(), Charset.forName("UTF-8"));
				if (record.getTnf() == NdefRecord.TNF_ABSOLUTE_URI && type.startsWith(RECORD_PREFIX))
					return type.substring(RECORD_PREFIX.length());
			}
		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// These item ids are the ones matched in onOptionsItemSelected.
		menu.add(Menu.NONE, MENU_SYNC, Menu.NONE, "Sync");
		menu.add(Menu.NONE, MENU_EXIT, Menu.NONE, "Exit");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_SYNC) {
			sync();
			return true;
		} else if (item.getItemId() == MENU_EXIT) {
			Helper.exitApplication(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs every sync task now, expired or not, behind a progress dialog.
	 */
	private void sync() {
		// Kept in a field so the sync callbacks, which run later, can dismiss it.
		progressDialog = ProgressDialog.show(this, null, "Syncing...");
		ManualSync sync = new ManualSync(this) {
			@Override
			protected void syncFailed() {
				// Both callbacks dismiss the dialog and call showLastSync, which reads the stored
				// download time afresh.
				progressDialog.dismiss();
				Toast.makeText(HomeActivity.this, "Sync failed", Toast.LENGTH_LONG).show();
				showLastSync();
			}

			@Override
			protected void syncCompleted() {
				progressDialog.dismiss();
				showLastSync();
			}
		};
		sync.start(NFCSyncService.getSyncTasks(this, sync, false));
	}
}
