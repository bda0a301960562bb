/*
 * Maps JSON type names to Java classes, read from an XML raw resource whose root element holds one
 * element per mapping with Type and Class attributes. The constructor parses the resource once and
 * fills the map. addBean can add or replace entries afterwards. GetClass resolves a type name to a
 * loaded class through ClassHelper.
 */
package crystal.webservice;

import android.content.Context;

import crystal.util.ClassHelper;
import crystal.util.Util;

import java.io.InputStream;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BeanMap
{
	private HashMap<String, DataBean> Beans = new HashMap<String, DataBean>();
	
	public BeanMap(Context context,int rawID) {
        Document document = getDocument(context, rawID);

        Element doc = document.getDocumentElement();
        NodeList children = doc.getChildNodes();
        
        for (int i = 0; i < children.getLength(); i++)
        {
        	// Only element children are mapped, so whitespace text and comments between the
        	// elements are skipped.
        	if (children.item(i).getNodeType() == Document.ELEMENT_NODE)
        	{
        		Element element = (Element)children.item(i);
        		DataBean bean = new DataBean(element);
        		// The map is keyed by the Type attribute, so a later element with the same Type
        		// replaces an earlier one.
        		Beans.put(bean.getType(), bean);
        	}
        	
        }
	}
	
	public void addBean(String Type,String ClassName)
	{
		// Replaces any mapping already held for the same type, including one read from the
		// resource.
		Beans.put(Type, new DataBean(Type,ClassName));
	}
	

	
    private static Document getDocument(Context context, int rawID) {
        try { 
            InputStream is = context.getResources().openRawResource(rawID);
            return Util.ReadDocument(is);
         } catch (Exception e) {
    		// Any read or parse failure becomes an unchecked exception, so a missing or malformed
    		// resource makes the constructor throw.
    		throw new RuntimeException(e);   
         }
    }
    
    /** 
     * Given a json type returns the class type.
     * @param Type Json Type
     * @return java class type
     */
    public Class<?> GetClass(String Type)
    {
    	DataBean dataBean = Beans.get(Type);
    	if (dataBean == null)
    	{
    		// An unmapped type fails here instead of returning null.
    		throw new IllegalStateException("Type and Class Name Map not defined");
    	}
    	
		try {
			return ClassHelper.getClass(dataBean.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Class "+dataBean.getClassName()+" is not found",e);
		} catch (Exception e) {
			throw new RuntimeException(e);   
		}

    }
}
