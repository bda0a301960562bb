/*
 * Hooks through which a sync run is stopped, advanced, or given more tasks.
 */
package crystal.webservice.service;

import java.util.List;

public interface ISyncCallBack {
	void stopSync();

	void nextSync();

	void addAllTask(List<SyncTask> syncTasks);

}
