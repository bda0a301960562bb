package crystal.webservice;

/**
 * This is used for making a request where we do not expect request objects nor do we expect 
 * a return object. We do expect to have Json as request and return object but will be empty i.e. { } 
 */
public class EmptyJson implements WebServiceObject {

}
