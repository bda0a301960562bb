/*
 * Marker interface shared by the request and result types in this package.
 */
package crystal.webservice;

public interface WebServiceObject {

}
