/*
 * Holds the state of one inspection form read from an XML attribute list: the form id, four
 * confirmation texts, and completed and viewed flags, all kept as text.
 */
package com.pelsabex.autocheck.model.xml;

import java.util.Iterator;

import app.xml.tree.AttributeList;
import app.xml.tree.XmlAttribute;

public class InspectionForm extends BaseXMLObject {
	public String FormId; // fId
	
	public String EntryText1Confirmation;  //e1T
	public String EntryText2Confirmation;  //e2T
	public String ExitText1Confirmation;  //x1T
	public String ExitText2Confirmation;  //x2T
	public String IsCompleted;  //isC
	public String WasViewed;  //wV

	
	/**
	 * A null list leaves every field null. Otherwise recognised attributes set their fields
	 * through the base class, and the rest go to unknownItems.
	 */
	public InspectionForm(AttributeList attributeList) {
		if(null == attributeList){
			return;
	    }
		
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
		// For example, isC="1" with wV="" sets IsCompleted to "1" and WasViewed to null.
		if (key.equals("fId")) {
			return "FormId";
			
			
		} else if (key.equals("e1T")) {				
			return "EntryText1Confirmation";
			
		} else if (key.equals("e2T")) {				
			return "EntryText2Confirmation";
			
		} else if (key.equals("x1T")) {				
			return "ExitText1Confirmation";
			
		} else if (key.equals("x2T")) {				
			return "ExitText2Confirmation";
			
		} else if (key.equals("isC")) {				
			return "IsCompleted";
			
		} else if (key.equals("wV")) {				
			return "WasViewed";
		}

		return null;
	}
}
