/*
 * Empty web-service payload marked with the SessionID annotation. Sync request beans extend it.
 */
package crystal.webservice.service;

import crystal.webservice.WebServiceObject;
import crystal.webservice.service.annotation.SessionID;

@SessionID
public class SessionIDJson implements WebServiceObject {
}
