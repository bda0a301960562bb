/*
 * Lets an operator search employees, pick one and write an NFC card with a record built from the
 * employee code and the card's id. The launching intent carries the expected card id under TAG_ID.
 * Typing in the search box empties the filtered list and restarts the endless adapter, which loads
 * users ten at a time. Clicking a user shows the NFC prompt and enables foreground dispatch;
 * onResume re-enables it and onPause disables it. A card arriving through onNewIntent is checked
 * by processTag, then enrollUser compares its id with the launch id before writing.
 */
package crystal.nfcattendance;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.adapter.EndlessAdapter;

import crystal.imageutil.ImageLoader;
import crystal.nfcattendance.beans.NFCDatabase;
import crystal.nfcattendance.beans.NFCUser;
import crystal.nfcattendance.util.Util;
import crystal.util.DialogHelper;
import crystal.util.ViewHolderMap;
import crystal.util.sqlite.DataSetHelper;
import crystal.util.sqlite.TableHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EnrollActivity extends ActionBarActivity implements TextWatcher, AdapterView.OnItemClickListener{

	private ImageLoader imageLoader;
	
	private SearchAdapter adapter;
	private ListView list;
	private ArrayList<NFCUser> filtered = new ArrayList<NFCUser>();
	private String search = "";
	private EditText editSearch;
	private NFCUser selectedUser;
	private NfcAdapter nfCAdapter;
	private byte[] tagIds;
	
	public EnrollActivity() {
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);			
		// This is the id of the card to enroll: enrollUser rejects any tag whose id differs in
		// length or in any byte.
		tagIds = getIntent().getByteArrayExtra(TAG_ID);
		imageLoader = new ImageLoader(this);
		setupViews();
	}

	public static final String TAG_ID = "ID";

	private void setupViews() {
		setContentView(R.layout.enroll_user_layout);
		list = (ListView)findViewById(R.id.list);
		editSearch = (EditText)findViewById(R.id.editSearch);
		editSearch.addTextChangedListener(this);
		adapter = new SearchAdapter(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
	}

	/**
	 * Shows the dynamic-id dialog on any id mismatch. Otherwise it writes one record,
	 * "attendance:" plus Util.createCode of the id and code, and finishes on success. Any
	 * exception is only logged and the connection closed, so the activity stays open for another
	 * try.
	 */
	public void enrollUser(String code, Intent intent, Tag tag) {
		byte[] tagId = tag.getId();
		Log.v("Tag", Util.bytesToHex(tagId));
		if(tagIds.length != tagId.length)
		{
			showIdNotStatic();
			return;
		}
		for(int i=0; i < tagId.length; i++) {
			if(tagId[i] != tagIds[i]) {
				showIdNotStatic();
				return;
			}
		}
		Ndef ndef = null;
		try{
			String tagIdentity = Util.createCode(tagId, code);
			Log.v("Tag", "Tag Id: " + tagIdentity);
			// With TNF_ABSOLUTE_URI the URI is carried in the type field, so the id and payload
			// are left empty.
			NdefRecord record = new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI,Util.getBytes("attendance:"+tagIdentity), new byte[0], new byte[0]);
			NdefMessage message = new NdefMessage(new NdefRecord[] {record});
			ndef = Ndef.get(tag);
			ndef.connect();
			ndef.writeNdefMessage(message);
			ndef.close();
			Log.v("Tag", "Tag written successfully: " +  tagIdentity);
			Toast.makeText(this, "Employee enrolled successfully", Toast.LENGTH_LONG).show();
			this.finish();
		}
		
		catch(Exception e){
			Log.e("Error", "Error", e);
			if(ndef != null)
				try { ndef.close(); } catch(IOException closing) { }
		}
	}

	/**
	 * Pressing the dialog button finishes the activity, since this card cannot be enrolled.
	 */
	private void showIdNotStatic()
	{
		DialogHelper.showDialog(EnrollActivity.this, null, "This card have dynamic id. Please use some other type of card", new DialogInterface.OnClickListener() {
					
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EnrollActivity.this.finish();
			}
		});
	}
		
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Trimmed so that surrounding spaces do not change the query.
		search = s.toString().trim();
		filtered.clear();
		// Since filtered is now empty, restarting lets cacheInBackground load again from offset
		// zero for the new text.
		adapter.restartAppending();
		adapter.notifyDataSetChanged();
	}

	/**
	 * The plain adapter wrapped by SearchAdapter; it shows whatever is in filtered, and a row's id
	 * is just its position.
	 */
	public class Adapter extends BaseAdapter  {

		public Adapter() {
			
		}

		@Override
		public int getCount() {
			return filtered.size();
		}

		@Override
		public Object getItem(int position) {
			return filtered.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if(convertView == null) {
				view = getLayoutInflater().inflate(R.layout.user_item, parent, false);
			} else {
				view = convertView;
			}
			NFCUser user = (NFCUser)getItem(position);
			ViewHolderMap holder = ViewHolderMap.getViewHolder(view);
			TextView tempTextView = holder.getTextView(R.id.textEmployeeName);
			tempTextView.setText(user.getEmployeeName());
			tempTextView = holder.getTextView(R.id.textEmployeeCode);
			tempTextView.setText(user.getEmployeeCode());
			
			ImageView imagePhoto = holder.getImageView(R.id.imagePhoto);
			// Clears any path left on a recycled row; a path is set again only when this user's
			// photo file exists.
			imagePhoto.setTag(null);
			if(user.isHasImage()) {
				File photo = user.getPhoto(getApplicationContext());
				if(photo.exists()) {
					imagePhoto.setTag(photo.getAbsolutePath());
					imageLoader.DisplayImage(photo.getAbsolutePath(), imagePhoto, null);
				} else {
					imagePhoto.setImageResource(R.drawable.default_user);
				}
			} else {
				imagePhoto.setImageResource(R.drawable.default_user);
			}
			return view;
		}
	}

	public class SearchAdapter extends EndlessAdapter {
		private DataSetHelper<NFCDatabase> database;
		private TableHelper<NFCUser> helper;
		private List<NFCUser> tempList = new ArrayList<NFCUser>();
		private String tempSearch;
		private int tempStart;
		private Adapter adapter;

		public SearchAdapter(Context context) {
			super(context, new Adapter(), R.layout.loading_layout);
			adapter = (Adapter)getWrappedAdapter();
			database = DataSetHelper.createDataSet(context, NFCDatabase.class);
			helper = database.getTableHelper(NFCUser.class);
		}

		public Adapter getAdapter() {
			return adapter;
		}

		/**
		 * Matches a code prefix, a name prefix, or a later word in the name. For example, "An"
		 * matches "Ann Lee" via "An%" and "Lee Anders" via "% An%". The limit "offset, 10" fetches
		 * the next page after the rows already shown. A full page of 10 returns true so another
		 * page is requested, and fewer ends loading. The search text and offset are saved for
		 * appendCachedData to check.
		 */
		@Override
		protected boolean cacheInBackground() throws Exception {
			String query = search;
			String where = null;
			String[] whereArgs = null;
			// An empty search leaves where null, so every user is listed in code order.
			if(query.length() > 0) {
				where = "employeeCode LIKE ? OR employeeName LIKE ? OR employeeName LIKE ?";
				whereArgs = new String[] {query+"%", query+"%", "% "+query+"%"};
			}
			int startFrom = filtered.size();
			tempList = helper.getList(where, whereArgs, "employeeCode", startFrom + ", 10");
			tempSearch = query;
			tempStart = startFrom;
			return (tempList.size() == 10);
		}

		@Override
		protected void appendCachedData() {
			// filtered is only changed here and in afterTextChanged. A page loaded for an earlier
			// search or offset is dropped, and loading starts again for the current one.
			if(tempSearch.equals(search) && tempStart == filtered.size())
				filtered.addAll(tempList);
			else
				restartAppending();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// selectedUser is what processNewTag later uses for the employee code, so it must be set
		// before NFC dispatch starts.
		selectedUser = (NFCUser)adapter.getItem(position);
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(editSearch.getWindowToken(), 0);
		initNFC ();
	}

	/**
	 * Replaces the list with the card prompt. nfCAdapter becomes non-null only here, which is what
	 * lets onResume and onPause start handling dispatch.
	 */
	private void initNFC() {
		NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
		nfCAdapter = nfcManager.getDefaultAdapter();
		setContentView(R.layout.nfc_activity);
		TextView textView = (TextView)findViewById(R.id.text);
		textView.setText(R.string.touch_the_nfc_card_enroll);
		bindNFC();
	}

	/**
	 * The pending intent targets this activity, and null filters and tech lists send any card
	 * found while it is in front here, delivered through onNewIntent.
	 */
	private void bindNFC() {
		Intent nfcIntent = new Intent(this, EnrollActivity.class);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, nfcIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
		nfCAdapter.enableForegroundDispatch(this, pIntent, null, null);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before a user is chosen nfCAdapter is null, so no dispatch is enabled.
		if(nfCAdapter != null)
			bindNFC();
	}

	@Override
	protected void onPause() {
		if(nfCAdapter != null)
			nfCAdapter.disableForegroundDispatch(this);
		super.onPause();
	}

	/**
	 * Returns false only when the intent has no tag. An unsupported card shows a toast but still
	 * counts as processed, and onNewIntent ignores the result.
	 */
	private boolean processTag(Intent intent) {
		boolean processed = true;
		Tag tag = (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		if (tag == null) {
			processed = false;
		}else {
			processed = true;
			Log.v("TAG", tag.toString());
			if(!isNDefTag(tag) || tag.getId().length == 0)
			{
				Toast.makeText(this, "This tag is not supported", Toast.LENGTH_LONG).show();
			}
			else
			{
				Ndef ndef = Ndef.get(tag);
				// Cards with less than 100 bytes of NDEF space are rejected before any write is
				// tried.
				if(ndef.getMaxSize() < 100)
				{
					Toast.makeText(this, "This tag is not supported. Request atleast 100 bytes tag", Toast.LENGTH_LONG).show();
				}
				else
				{
					processNewTag(intent, tag);
				}
			}
		}
		return processed;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processTag(intent);
	}
	
	/**
	 * Checks whether any entry in the tag's technology list equals the full class name of Ndef.
	 */
	private boolean isNDefTag(Tag tag) {
		String[] techList = tag.getTechList();
		boolean found = false;
		for (String string : techList) {
			if (string.equals(Ndef.class.getName())) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	private void processNewTag(Intent intent, Tag tag) {
		Log.v("Tag", Util.bytesToHex(tag.getId()));
		// The employee code is trimmed before it goes into the code written to the card.
		enrollUser(selectedUser.getEmployeeCode().trim(), intent, tag);
	}
}
