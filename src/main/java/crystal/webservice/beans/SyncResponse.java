package crystal.webservice.beans;

import com.google.gson.annotations.SerializedName;

import crystal.webservice.WebServiceObject;
import crystal.webservice.annotation.DateFormat;

import java.util.Date;

/**
 * A Generic SyncResponse template object that any sync call to the server must
 * return
 * 
 * 
 */
public class SyncResponse implements WebServiceObject {

	public @SerializedName("Message")
	String Message;

	/**
	 * hh is the 12-hour clock, so the trailing "a" marker is needed to tell AM from PM. SSS adds
	 * milliseconds.
	 */
	@DateFormat(format = "dd/MM/yyyy hh:mm:ss.SSS a")
	public @SerializedName("SyncDate")
	Date SyncDate;

	public @SerializedName("Data")
	ResponseData Data;
}
