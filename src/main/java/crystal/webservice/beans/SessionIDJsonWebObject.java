package crystal.webservice.beans;

import crystal.webservice.JsonWebObject;
import crystal.webservice.service.annotation.SessionID;

/**
 * A SessionID Enabled JsonWebObject to be used with Session Enabled calls for
 * clases that implements @{@link WebServiceObject}
 * 
 */
@SessionID
public class SessionIDJsonWebObject extends JsonWebObject {

}
