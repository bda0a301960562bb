/*
 * Result of one sync: completion, or failure with a status code and message.
 */
package crystal.webservice.service;

public interface SyncListener
{
	public void onSyncCompleted();
	public void onSyncFailed(int statusCode,String message);
	
}
