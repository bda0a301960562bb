/*
 * Supplies the user name, server URL and task list to SyncService, which runs every 10 minutes
 * (600,000 ms). The tasks are the Post sync tasks followed by a user download task that asks to
 * run again after 5 hours. The static getSyncTasks lets callers other than the service build the
 * same list with their own callback and expiry flag.
 */
package crystal.nfcattendance;

import android.content.Context;

import crystal.nfcattendance.service.NFCLoginService;
import crystal.nfcattendance.service.web.WebService;
import crystal.nfcattendance.util.UserDownloader;
import crystal.webservice.IRequestListener;
import crystal.webservice.beans.Post;
import crystal.webservice.service.ISyncCallBack;
import crystal.webservice.service.SyncService;
import crystal.webservice.service.SyncTask;

import java.util.ArrayList;
import java.util.List;

public class NFCSyncService extends SyncService {

	@Override
	public String getUserName() {
		return NFCLoginService.getUserName(this);
	}

	@Override
	public String getServerURL() {
		return WebService.getBaseURL(this);
	}

	@Override
	public List<SyncTask> getSyncTasks() {
		return getSyncTasks(this, this, true);
	}

	public static List<SyncTask> getSyncTasks(Context context,
			ISyncCallBack callBack, boolean checkExpiry) {
		List<SyncTask> tasks = new ArrayList<SyncTask>();
		tasks.addAll(Post.getSyncTasks(context, callBack));
		tasks.add(new UsersSyncTask(context, callBack, checkExpiry));
		return tasks;
	}

	public static class UsersSyncTask extends SyncTask implements
			IRequestListener<Boolean> {

		public UsersSyncTask(Context context, ISyncCallBack syncCallBack,
				boolean checkExpiry) {
			super(context, syncCallBack, checkExpiry);
		}

		/**
		 * Starts the download with this task as the listener and returns false right away; the
		 * result arrives later through the callbacks below.
		 */
		@Override
		public boolean doSync() {
			UserDownloader userDownloader = new UserDownloader(getContext());
			userDownloader.download(true, UsersSyncTask.this);
			return false;
		}

		@Override
		public long getSyncAgainIn() {
			// 5 × 60 × 60 × 1000 = 18,000,000 ms.
			return 5 * 60 * 60 * 1000; // 5 hours
		}

		@Override
		public String getSyncID() {
			return "UserSyncTask";
		}

		@Override
		public void onRequestCompleted(Boolean data) {
			taskCompleted();
		}

		/**
		 * A failed download also calls taskCompleted, just like a successful one.
		 */
		@Override
		public void onRequestFailed(String message) {
			taskCompleted();
		}
	}
	
	@Override
	public long getSyncEvery() {
		return 10 * 60 * 1000;
	}

}
