package crystal.webservice.beans;

import crystal.webservice.WebServiceObject;

/**
 * An Object used to encapsulate any generic response data
 * 
 */
public class ResponseData implements WebServiceObject {

}
