package crystal.webservice.beans;

import crystal.webservice.JsonString;
import crystal.webservice.service.annotation.SessionID;

/**
 * A SessionID Enabled JsonString to be uused with Session Enabled calls for
 * plain Json string
 * 
 */
@SessionID
public class SessionIDJsonString extends JsonString {

	/**
	 * The SessionID annotation makes MethodCaller ensure a session exists before this JSON is
	 * sent.
	 */
	public SessionIDJsonString(String mJsonString) {
		super(mJsonString);
	}

}
