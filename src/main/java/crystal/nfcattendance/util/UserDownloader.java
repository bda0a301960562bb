/*
 * Downloads the employee list and then each employee's photo, one request at a time: downloadUsers
 * queues the users whose isHasImage is true, and each photo result, which arrives through this
 * object's own IRequestListener<File> methods, calls downloadNextPhoto for the next one. When the
 * queue is empty, the current day is stored under LAST_DOWNLOAD and the listener given to download
 * receives true. Any failure other than "File not found" stops the chain and is passed to that
 * listener.
 */
package crystal.nfcattendance.util;

import android.content.Context;
import android.content.ContextWrapper;

import crystal.nfcattendance.beans.NFCUser;
import crystal.nfcattendance.service.NFCService;
import crystal.util.DateTimeHelper;
import crystal.util.PreferenceHelper;
import crystal.webservice.IRequestListener;

import java.io.File;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class UserDownloader extends ContextWrapper implements
		IRequestListener<File> {
	public static final String LAST_DOWNLOAD = "LastDownload";
	private NFCService service;
	private Queue<NFCUser> queuePhoto = new LinkedList<NFCUser>();
	private IRequestListener<Boolean> listener;

	public UserDownloader(Context base) {
		super(base);

		service = new NFCService(base);
	}

	public boolean download(boolean forceDownload,
			IRequestListener<Boolean> listener) {
		this.listener = listener;

		Date date = getLastDownload();
		// A stored value of 0, which is the default when nothing is saved, means no download has
		// finished yet. Otherwise only forceDownload starts one, and a false return means the
		// listener will not be called.
		if (date.getTime() == 0 || forceDownload) {
			downloadUsers();

			return true;
		}

		return false;
	}

	private void downloadUsers() {
		service.GetAllLiveEmployees(new IRequestListener<List<NFCUser>>() {

			@Override
			public void onRequestFailed(String status) {
				listener.onRequestFailed(status);
			}

			@Override
			public void onRequestCompleted(List<NFCUser> data) {
				for (NFCUser nfcUser : data) {
					if (nfcUser.isHasImage()) {
						queuePhoto.add(nfcUser);
					}
				}
				
				downloadNextPhoto();
			}
		});

	}

	protected void downloadNextPhoto() {
		if (queuePhoto.size() == 0) {
			sendCompleted();
			return;
		}

		NFCUser next = queuePhoto.poll();
		service.DownloadPhoto(next, this);
	}

	private void sendCompleted() {
		PreferenceHelper.setPreference(this, LAST_DOWNLOAD, DateTimeHelper
				.getTodayDate().getTime());
		listener.onRequestCompleted(true);
	}

	public Date getLastDownload() {
		return new Date(PreferenceHelper.getPreferenceLong(this, LAST_DOWNLOAD,
				0L));
	}

	@Override
	public void onRequestCompleted(File data) {
		downloadNextPhoto();
	}

	@Override
	public void onRequestFailed(String status) {
		if(status.equals("File not found")) {
			downloadNextPhoto();
			return;
		}
		
		listener.onRequestFailed(status);
	}

}
