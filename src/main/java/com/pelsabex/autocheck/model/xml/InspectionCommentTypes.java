/*
 * Holds one comment category read from a cmt-style element: cn and ct fill its own fields, and
 * each cm child becomes an InspectionComment in InspectionTypeComments. InspectionComments builds
 * these objects when parsing and reads them back when serializing.
 */
package com.pelsabex.autocheck.model.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.xml.tree.AttributeList;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;
import app.xml.tree.XmlNode;

public class InspectionCommentTypes extends BaseXMLObject {
	public String CommentName;	// cn
	public String CommentType;	// ct
	
	public List<InspectionComment> InspectionTypeComments;
	
	public InspectionCommentTypes() {
		InspectionTypeComments = new ArrayList<InspectionComment>();
	}
	/**
	 * xmlNode must not be null. The list is created first, so it exists even when the node has no
	 * children.
	 */
	public InspectionCommentTypes(AttributedTagNode xmlNode) {
		InspectionTypeComments = new ArrayList<InspectionComment>();
		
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
		
		// Only children tagged cm become comments, in document order. Other tags are skipped, but
		// every child is still cast to AttributedTagNode.
		XmlNode node = (XmlNode)xmlNode.getFirstChild();
		if (node != null) {
			do {
				AttributedTagNode typedNode = (AttributedTagNode) node;
				if (typedNode.getName().equals("cm")) {
					InspectionComment entryComment = new InspectionComment(typedNode);
					InspectionTypeComments.add(entryComment);
				}

				//Next
				node = node.getNextSibling();
			} while(node != null);
		}
	}		
	
	@Override
	protected String getPropertyNameForKey(String key) {
		if (key.equals("cn")) {
			return "CommentName";
			
		} else if (key.equals("ct")) {				
			return "CommentType";
			
		}

		return null;
	}
}
