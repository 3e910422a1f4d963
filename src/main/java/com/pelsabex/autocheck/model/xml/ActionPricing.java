/*
 * Turns a pricing XML string into a list of ActionPrice entries, one for each child element of the
 * root. The outer constructor walks the root's children in document order and passes each one to
 * the ActionPrice constructor. That constructor maps short attribute names such as "ct" or "hrs"
 * onto string fields through the reflective setter in BaseXMLObject. Any attribute it does not
 * recognise is kept in unknownItems.
 */
package com.pelsabex.autocheck.model.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import app.util.ErrorNotifier;
import app.xml.tree.AttributeList;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;
import app.xml.tree.XmlNode;
import app.xml.tree.XmlTreeParser;

public class ActionPricing extends BaseXMLObject {
	/**
	 * Filled in document order by the constructor; it stays empty when parsing yields no root.
	 */
	public List<ActionPrice> ActionPrices = new ArrayList<ActionPrice>();
	
	public class ActionPrice extends BaseXMLObject {
		public String CompanyGuid;
		public String CompanyGroupID;
		public String VehicleClassificationLookupID;
		public String LabourRateLookupID;
		public String MemberTypeID;
		public String Cost;
		public String Hours;
		
		public ActionPrice() {}
		/**
		 * Each attribute is offered to setPropertyForKey. A repeated name overwrites the earlier
		 * value, and an empty value is stored as null.
		 */
		public ActionPrice(AttributedTagNode xmlNode) {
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
			if (key.equals("cg")) {
				return "CompanyGuid";
				
				
			} else if (key.equals("cGID")) {
				return "CompanyGroupID";
				
			} else if (key.equals("vcID")) {				
				return "VehicleClassificationLookupID";
				
			} else if (key.equals("lrID")) {				
				return "LabourRateLookupID";
				
			} else if (key.equals("mtID")) {				
				return "MemberTypeID";
				
			} else if (key.equals("ct")) {				
				return "Cost";
				
			} else if (key.equals("hrs")) {				
				return "Hours";				
				
			}

			return null;
		}
		
	}
	
	/**
	 * Parse errors and any other exception, such as a child node failing the AttributedTagNode
	 * cast, are reported through ErrorNotifier rather than thrown. The list then holds the entries
	 * read before the failure.
	 */
	public ActionPricing(String actionPricingXmlStr) {
		try {	
			
			XmlTreeParser xmlTreeParser = new XmlTreeParser();
			XmlNode rootNode = xmlTreeParser.parse(new ByteArrayInputStream(actionPricingXmlStr.getBytes()));
			if (null == rootNode) {
				return;
			}
			
			XmlNode node = rootNode.getFirstChild();
			
			while(null != node)	{
				AttributedTagNode typedNode = (AttributedTagNode)node;
				AttributeList attributeList = typedNode.getAttributes();
				
				ActionPrice actionPrice = new ActionPrice(typedNode);
				ActionPrices.add(actionPrice);
				//Next
				node = node.getNextSibling();
			}
		} catch (XmlPullParserException e) {
			ErrorNotifier.showError(e);
		} catch (Exception e) {
	    	ErrorNotifier.showError(e);
	    }	
	}
}
