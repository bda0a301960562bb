package crystal.webservice.beans;

import com.google.gson.annotations.SerializedName;

import crystal.webservice.WebServiceObject;

/**
 * An Object used to encapsulate all reponse from the server, that always
 * returns a Status Code, a Message and any Object Data
 * 
 */
public class Response implements WebServiceObject {
	/**
	 * MethodCaller compares this text with "Session Expired" to decide whether to log in again.
	 */
	public @SerializedName("Message")
	String Message;

	public @SerializedName("Data")
	ResponseData Data;
}
