/*
 * Holds one comment read from a cm element, mapping cid, number and tx onto text fields and
 * keeping any other attribute in unknownItems.
 */
package com.pelsabex.autocheck.model.xml;

import java.util.Iterator;

import app.xml.tree.AttributeList;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;

public class InspectionComment extends BaseXMLObject {
	public String CommentId;	// cid
	public String Number;	// number
	public String Text;	// tx
	
	public InspectionComment() {}
	/**
	 * xmlNode must not be null. A repeated attribute overwrites the earlier value, and an empty
	 * value becomes null.
	 */
	public InspectionComment(AttributedTagNode xmlNode) {
		AttributeList attributeList = xmlNode.getAttributes();
		Iterator<XmlAttribute> it = attributeList.iterator();
		XmlAttribute xmlAttribute;
		while (it.hasNext()) {
			xmlAttribute = it.next();
			boolean result = setPropertyForKey(xmlAttribute.getName(), xmlAttribute.getValue());
			if (false == result) {
				unknownItems.add(xmlAttribute);
			}
		}
	}		
	
	@Override
	protected String getPropertyNameForKey(String key) {
		if (key.equals("tx")) {
			return "Text";
			
		} else if (key.equals("cid")) {				
			return "CommentId";
			
		} else if (key.equals("number")) {				
			return "Number";					
		}

		return null;
	}
}
