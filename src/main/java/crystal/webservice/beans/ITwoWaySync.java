package crystal.webservice.beans;

/**
 * An object that is compatible to be used with two way sync services
 * 
 */
public interface ITwoWaySync {

	/**
	 * Set whether the this object should be synchronized or not
	 * 
	 * @param toSync
	 *            whether this object should be synchronized
	 */
	public void setToSync(boolean toSync);

	/**
	 * Returns whether this object need to be uploaded during the synchronization sesssion
	 * 
	 * @return true if this object needs to be uploaded
	 */
	public boolean toSync();

}
