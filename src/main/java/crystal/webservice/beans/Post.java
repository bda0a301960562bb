package crystal.webservice.beans;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import crystal.util.ClassHelper;
import crystal.util.InternetHelper;
import crystal.webservice.RequestCompletedListener;
import crystal.webservice.SynchronizationThread;
import crystal.webservice.WebService;
import crystal.webservice.WebServiceObject;
import crystal.webservice.service.AbstractWebService;
import crystal.webservice.service.DatabaseHelper;
import crystal.webservice.service.ISyncCallBack;
import crystal.webservice.service.ServiceHelper;
import crystal.webservice.service.SyncListener;
import crystal.webservice.service.SyncService;
import crystal.webservice.service.annotation.Database;
import crystal.webservice.service.annotation.IsID;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;

/**
 * Internal Object use for storage and queuing on deatabase for any post item to
 * be completed from an online web service
 * 
 * 
 */
@Database(name = "Post.db", autoIncrementID = true)
public class Post implements WebServiceObject {

	// ID of Item Stored in Database
	@SerializedName("ID")
	@IsID
	public long ID = -1;

	public @SerializedName("Identifier")
	String Identifier;

	// Specify the Class of the Service to Restore When on Sync this Post
	public @SerializedName("Service")
	String ServiceClass;

	// Specify the method name to call any on sync method call
	public @SerializedName("Method")
	String Method;

	// The Data Item also Serialized to JSON
	public @SerializedName("Data")
	String Data;

	/**
	 * Returns null when ServiceClass cannot be resolved, because every exception is swallowed
	 * here.
	 */
	public Class<? extends AbstractWebService> getServiceClass() {
		Class<? extends AbstractWebService> sc = null;
		try {
			sc = (Class<? extends AbstractWebService>) ClassHelper.getClass(ServiceClass);
		} catch (Exception e) {
		}
		return sc;
	}

	/**
	 * Attempt to obtain the @{@link AbstractWebService} object through
	 * reflection and instantiate it
	 * 
	 * @param context
	 *            a valid context
	 * @return a web service object that is associated with this post
	 */
	public AbstractWebService getService(Context context) {
		// Unlike getServiceClass, a failure here is rethrown unchecked rather than returned as
		// null.
		try {
			return (AbstractWebService) ClassHelper.getObject(ServiceClass, context);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static DatabaseHelper<Post> getDatabaseHelper(Context context) {
		return new DatabaseHelper<Post>(context, Post.class);
	}

	public static ArrayList<SyncTask> getSyncTasks(SyncService context) {
		return getSyncTasks(context, context);
	}

	/**
	 * Builds one task per queued post, in the order getList returns them. On any failure the list
	 * holds only the tasks built so far, and the helper is always closed.
	 */
	public static ArrayList<SyncTask> getSyncTasks(Context context, ISyncCallBack service) {
		ArrayList<SyncTask> tasks = new ArrayList<SyncTask>();
		DatabaseHelper<Post> posts = null;
		try {
			posts = getDatabaseHelper(context);
			List<Post> itemsToBePosted = posts.getList(null, null, null, null);
			for (Post post : itemsToBePosted) {
				tasks.add(new SyncTask(context, service, post));
			}
		} catch (Exception e) {
		} finally {
			if (posts != null) {
				posts.close();
			}
		}
		return tasks;
	}

	/**
	 * Performs the actual post, a sync listener callback is needed to notify
	 * that post is completed
	 * 
	 * @param context
	 *            a valid context
	 * @param listener
	 *            notified when the post is completed or has failed
	 */
	public void doPost(final Context context, final SyncListener listener) {
		// If the row is gone, for example already delivered and deleted by an earlier run, report
		// completion without sending again so the queue keeps moving.
		if (!isPostExist(context, this)) {
			listener.onSyncCompleted();
			return;
		}
		RequestCompletedListener requestCompletedListener = new RequestCompletedListener() {

			@Override
			public void onRequestCompleted(int RequestCode, int StatusCode,
					String StatusLine, Object Data, Header[] Headers) {
				String Message = ServiceHelper.getMessage(StatusCode, Headers);
				Log.v("Post", "Request Completed");
				Log.v("Post", "Data ------ " + Post.this.Data);
				Log.v("Post", "Method ------ " + Post.this.Method);
				Log.v("Post", "Service Class ------ " + Post.this.ServiceClass);
				Log.v("Post", Message);
				if (Data != null)
					Log.v("Post", "Response ------ " + Data);
				// Only a 200 with the message "Successful" removes the row. Any other outcome
				// leaves the post queued and reports failure. A failed delete is swallowed and
				// still counts as completed.
				if (StatusCode == HttpStatus.SC_OK
						&& Message.equalsIgnoreCase("Successful")) {
					DatabaseHelper<Post> posts = null;
					try {
						posts = getDatabaseHelper(context);
						posts.delete(ID);
					} catch (Exception e) {
					} finally {
						if (posts != null) {
							posts.close();
						}
					}
					listener.onSyncCompleted();
				} else {
					listener.onSyncFailed(StatusCode, Message);
				}
			}
		};
		AbstractWebService service = getService(context);
		Class<?> serviceClass = service.getClass();
		Method method = null;
		try {
			// A public service method named Method that takes (String, RequestCompletedListener)
			// is preferred. If it is missing or invoking it throws, the generic callMethod below
			// is used instead.
			method = serviceClass.getMethod(Method, String.class, RequestCompletedListener.class);
		} catch (Exception e) {
		}
		if (method != null) {
			try {
				method.invoke(service, Data, requestCompletedListener);
				return;
			} catch (Exception e) {
			}
		}
		// Fallback path: request code 0, sent as secure, with Data wrapped so the call requires a
		// session.
		service.callMethod(Method, 0, new SessionIDJsonString(Data), true, requestCompletedListener);
	}

	private static boolean isPostExist(Context context, Post post) {
		boolean exist = false;
		DatabaseHelper<Post> posts = null;
		try {
			posts = getDatabaseHelper(context);
			exist = posts.exist(null, post);
		} catch (Exception e) {
		} finally {
			if (posts != null) {
				posts.close();
			}
		}
		return exist;
	}

	/**
	 * Add a new post into the queue and start a synchronization immediately
	 * when a network is available
	 * 
	 * @param context
	 *            a valid context
	 * @param post
	 *            the post to store
	 * @return the id of the stored post
	 */
	public static int submitPost(Context context, Post post) {
		// Any failure is rethrown unchecked. Without a network the post just stays queued for a
		// later sync.
		int id;
		DatabaseHelper<Post> posts = null;
		try {
			posts = getDatabaseHelper(context);
			id = posts.insertOrUpdate(null, post);
			if (InternetHelper.isNetworkAvailable(context)) {
				// The application context is passed because the sync keeps its context for as long
				// as its tasks run.
				Post.startSyncNow(context.getApplicationContext());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (posts != null) {
				posts.close();
			}
		}
		return id;
	}

	private static void startSyncNow(Context context) {
		// The callbacks do nothing, so this is fire-and-forget. Every queued post is sent, not
		// only the one just submitted.
		ManualSync sync = new ManualSync(context) {

			@Override
			protected void syncFailed() {
			}

			@Override
			protected void syncCompleted() {
			}

			@Override
			public void addAllTask(List<crystal.webservice.service.SyncTask> newTasks) {
			}
		};
		List<SyncTask> tasks = new ArrayList<SyncTask>();
		tasks.addAll(Post.getSyncTasks(context, sync));
		sync.start(tasks);
	}

	/**
	 * Submit a new post that when synchronized will call a method that takes
	 * the given data
	 * 
	 * @param context
	 *            a valid context
	 * @param serviceClass
	 *            the class of the service that performs the synchronization
	 * @param method
	 *            the method of the service that performs the synchronization
	 * @param postID
	 *            an identification for this post
	 * @param object
	 *            the object to synchronize (The method called should ideally
	 *            take in the same type)
	 * @return the id of the post object
	 * @throws JSONException
	 */
	public static int submitPost(Context context, Class<? extends AbstractWebService> serviceClass,
			String method, String postID, Object object) throws JSONException {
		// Data is serialized now, so changes made to object after submitting are not sent.
		Post post = new Post();
		post.ServiceClass = serviceClass.getName();
		post.Method = method;
		post.Identifier = postID;
		post.Data = WebService.serializeWebServiceObject(context, object);
		return submitPost(context, post);
	}

	public static Post getPost(Context context, int ID) {
		DatabaseHelper<Post> posts = null;
		Post post = null;
		try {
			posts = getDatabaseHelper(context);
			post = posts.getItem(null, ID);
		} finally {
			if (posts != null) {
				posts.close();
			}
		}
		return post;
	}

	public static Post getPost(Context context, String postID) {
		DatabaseHelper<Post> posts = null;
		Post post = null;
		try {
			posts = getDatabaseHelper(context);
			// Looks up by the Identifier column, not by the row ID.
			post = posts.getItem(null, "Identifier = ?", new String[] { postID }, null);
		} finally {
			if (posts != null) {
				posts.close();
			}
		}
		return post;
	}

	/**
	 * Runs its tasks one at a time. nextSync submits only the head of the queue, and the next task
	 * starts only when nextSync is called again.
	 */
	static abstract class ManualSync extends ContextWrapper implements ISyncCallBack {

		protected static final String TAG = "ManualSync";

		/**
		 * This executor is static, so every ManualSync instance shares it.
		 */
		protected static SynchronizationThread syncExecutor = SynchronizationThread.connect();

		public ManualSync(Context base) {
			super(base);
		}

		public void start(List<SyncTask> syncTasks) {
			for (SyncTask syncTask : syncTasks) {
				syncQueue.add(syncTask);
			}
			// An empty list reports syncCompleted on the UI thread straight away.
			nextSync();
		}

		@Override
		public void stopSync() {
			WebService.runOnUIThread(new Runnable() {

				@Override
				public void run() {
					syncFailed();
				}
			});
		}

		@Override
		public void nextSync() {
			if (syncQueue.size() > 0) {
				SyncTask syncTask = syncQueue.poll();
				Log.v(TAG, "SyncTask " + syncTask.toString() + " submiited to ThreadPool");
				syncExecutor.submit(syncTask);
			} else {
				WebService.runOnUIThread(new Runnable() {

					@Override
					public void run() {
						syncCompleted();
					}
				});
			}
		}

		protected abstract void syncCompleted();

		protected abstract void syncFailed();

		protected LinkedList<SyncTask> syncQueue = new LinkedList<SyncTask>();
	}

	public static class SyncTask extends crystal.webservice.service.SyncTask {

		private Post post;

		public SyncTask(Context context, ISyncCallBack callback, Post post) {
			super(context, callback, false);
			this.post = post;
		}

		@Override
		public String getSyncID() {
			// Every post task reports the same sync ID.
			return "Post";
		}

		@Override
		public boolean doSync() {
			post.doPost(getContext(), this);
			// Returns at once. The real outcome arrives later through this task's SyncListener
			// callbacks from doPost.
			return true;
		}

		@Override
		public long getSyncAgainIn() {
			return 60000; // Sync Again in 1 Minute
		}
	}
}
