/*
 * Holds one type-name to class-name pair, built either from an XML element's Type and Class
 * attributes or from two strings given to BeanMap.addBean.
 */
package crystal.webservice;

import org.w3c.dom.Element;

class DataBean
{
	private String _class, _type;
	public static final String TYPE = "Type";
	public static final String CLASS = "Class";
	
	public DataBean(Element element) {
		_type = element.getAttribute(TYPE);
		_class = element.getAttribute(CLASS);
	}
	

	
	public DataBean(String Type,String ClassName) {
		_type = Type;
		_class = ClassName;
	}

	public String getType() { return _type; }
	public String getClassName() { return _class; }
}
