/*
 * Runs a sync that reports to a listener, and reads stored rows by query clauses.
 */
package crystal.webservice.service;

import java.util.List;

public interface ISyncServiceHelper<T> {

	void sync(SyncListener listener);

	List<T> getList(String where, String[] args, String orderBy,
			String limit);
}
