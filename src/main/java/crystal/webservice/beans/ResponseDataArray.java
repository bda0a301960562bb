package crystal.webservice.beans;

import com.google.gson.annotations.SerializedName;

import crystal.webservice.WebServiceArray;

/**
 * An Object used to encapsulate any generic response data but also had an array
 * in the response
 * 
 */
public class ResponseDataArray extends ResponseData {
	/**
	 * Array payload under the JSON key "Array", alongside whatever ResponseData carries.
	 */
	public @SerializedName("Array")
	WebServiceArray Array;
}
