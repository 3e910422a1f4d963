/*
 * Holds one ancillary cost line read from an XML attribute list, keeping every value as text and
 * mapping lId, cId, cTyp and amt onto fields.
 */
package com.pelsabex.autocheck.model.xml;

import java.util.Iterator;

import app.xml.tree.AttributeList;
import app.xml.tree.XmlAttribute;

public class AncillaryCost extends BaseXMLObject {
	public String LineId;			// lId
	public String CostId;			// cId
	public String CostType;			// cTyp
	public String Amount;			// amt
	
	/**
	 * A null list leaves every field null. Otherwise each recognised attribute sets its field
	 * through the base class, and the rest are kept in unknownItems.
	 */
	public AncillaryCost(AttributeList attributeList) {
		if (null == attributeList) {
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
		if (key.equals("lId")) {
			return "LineId";
			
			
		} else if (key.equals("cId")) {
			return "CostId";
			
		} else if (key.equals("cTyp")) {				
			return "CostType";
			
		} else if (key.equals("amt")) {				
			return "Amount";

		}

		return null;
	}
}
