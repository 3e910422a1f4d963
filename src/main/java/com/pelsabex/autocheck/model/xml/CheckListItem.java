/*
 * Holds one checklist entry read from an XML attribute list, mapping nme, ds, qty, isC, nD and pG
 * onto text fields through the base-class reflective setter.
 */
package com.pelsabex.autocheck.model.xml;

import java.util.Iterator;

import app.xml.tree.AttributeList;
import app.xml.tree.XmlAttribute;

public class CheckListItem extends BaseXMLObject {
	public String Name;
	public String Description;
	public String Quantity;
	public String IsConfirmed;
	public String NegativeDetails;
	public String PhotoGuid; // "pG"
	
	/**
	 * A null list leaves every field null. Unrecognised attributes are kept in unknownItems.
	 */
	public CheckListItem(AttributeList attributeList) {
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
		// For example, nme="Brakes" with ds="" sets Name to "Brakes" and Description to null.
		if (key.equals("nme")) {
			return "Name";
		} else if (key.equals("ds")) {
			return "Description";
			
		} else if (key.equals("qty")) {				
			return "Quantity";
			
		} else if (key.equals("isC")) {				
			return "IsConfirmed";
			
		} else if (key.equals("nD")) {				
			return "NegativeDetails";
		} else if (key.equals("pG")) {				
			return "PhotoGuid";
		}

		return null;
	}
}
