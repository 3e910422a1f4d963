/*
 * Collects the attributes of every child element of a node into DataList as LookupOption pairs,
 * reading them directly rather than through the base-class setter.
 */
package com.pelsabex.autocheck.model.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dialogs.LookupOption;
import app.xml.tree.AttributeList;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;
import app.xml.tree.XmlNode;

public class DynamicListItem extends BaseXMLObject {
	public int LineId;
	public String Key; // "Key"
	public String Value; // "Value"
	
	public List<LookupOption> DataList;
	
	/**
	 * DataList is created before the null check, so it is never null even when parentNode is null.
	 * Each child is cast to AttributedTagNode, so every child must be a tag node.
	 */
	public DynamicListItem(AttributedTagNode parentNode) {
		DataList = new ArrayList<LookupOption>();
		
		if (null == parentNode) {
			return;
	    }
		
		XmlNode node = parentNode.getFirstChild();
		
		AttributedTagNode typedNode;
		while (null != node)
        {
			typedNode = (AttributedTagNode)node;
			AttributeList attributeList = typedNode.getAttributes();
			
			Iterator<XmlAttribute> it = attributeList.iterator();
	        XmlAttribute xmlAttribute;
	        String key;
	        String value;
	        // Attribute names become keys in document order. For example, a child with a="1" b="2"
	        // adds ("a","1") then ("b","2"). Empty values stay as empty strings here.
	        while (it.hasNext()) {
	        	xmlAttribute = it.next();
	        	
	        	key = xmlAttribute.getName();
	        	value = xmlAttribute.getValue();
	        	
	        	// Key and Value end up holding the last pair read
	        	Key = key;
	        	Value = value;
	        	
	        	DataList.add(new LookupOption(key, value));
			}
	        
			//Next
			node = node.getNextSibling();
        }

	}
	
	@Override
	protected String getPropertyNameForKey(String key) {
		if (key.equals("Key")) {
			return "Key";
		} else if (key.equals("Value")) {
			return "Value";
			
		} 

		return null;
	}
}
