/*
 * Keeps the attributes of a single fd element as an ordered, editable key/value list and writes
 * them back as XML. The constructor parses the string into data, the accessors read and change
 * that list, and getXML serializes it again. Line breaks are carried as the character references
 * &#xD; and &#xA; in both directions, so they survive the round trip.
 */
package com.pelsabex.autocheck.model.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import app.util.ErrorNotifier;
import app.util.StringUtils;
import app.xml.tree.AttributeList;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;
import app.xml.tree.XmlSerializer;
import app.xml.tree.XmlTreeParser;

public class FormData extends BaseXMLObject {
	/**
	 * Held in parsed or insertion order, which is the order getXML writes.
	 */
	public List<XmlAttribute> data = new ArrayList<XmlAttribute>();
	
	/**
	 * Exercises round trips for plain values, the &amp; entity, a numeric reference for "?", and
	 * carriage return and line feed given both as references and as literal characters.
	 */
	public static void RunUnitTests_ForEvaluatingFormData() {
		String xml; // FormData
		String xmlOut; // FormData
		String value; // Result
		FormData formData; // <fd /> container
		
		xml = "<fd a1=\"abc\" />";
		formData = new FormData(xml);
		if (1 == formData.data.size()) {
			value = formData.getValueForKey("a1");
			value.equalsIgnoreCase("abc");
		}
		
		xml = "<fd a1=\"&amp;\" />";
		formData = new FormData(xml);
		value = formData.getValueForKey("a1");
		value.equalsIgnoreCase("&");

		xml = "<fd a1=\"\" />";
		formData = new FormData(xml);
		formData.setValueForKey("a1", "&");
		xmlOut = formData.getXML();
		xmlOut.contains("a1=\"&amp;\""); // should not be &#x26;
		
		xml = "<fd a1=\"?\" />";
		xmlOut = new FormData(xml).getXML();

		xml = "<fd a1=\"&#63;\" />";
		xmlOut = new FormData(xml).getXML();
		
		FormData formData1;
		String xmlData1;
		
		// write question mark first
		formData = new FormData("<fd a1=\"\" />");
		formData.setValueForKey("a1", "?"); // set question mark
		
		xmlData1 = formData.getXML();
		xmlData1.contains("a1=\"?\"");
		
		xmlData1 = "<fd a1=\"?\" />";
		formData1 = new FormData(xmlData1);
		formData1.getXML();
		if (formData1.getValueForKey("a1").equalsIgnoreCase("?")) {
			formData1.getXML().contains("a1=\"?\"");
		}
		
		xmlData1 = "<fd a1=\"&#63;\" />";
		formData1 = new FormData(xmlData1);
		formData1.getXML();
		if (formData1.getValueForKey("a1").equalsIgnoreCase("?")) {
			formData1.getXML().contains("a1=\"?\"");
		}
		
		formData = new FormData("<fd a1=\"\" />");
		formData.setValueForKey("a1", "\r"); // set carriage return
		xmlData1 = formData.getXML();
		xmlData1.contains("a1=\"&#xD;\""); // &#xD; is the escape for <cr> => \r
		
		// Preserve these alternate styles of line breaks:
		
		xmlData1 = "<fd a1=\"&#xD;&#xA;\" />"; // \r\n
		formData1 = new FormData(xmlData1);
		xmlData1 = formData1.getXML();
		value = formData1.getValueForKey("a1"); // confirm should be "\r\n"
		if (value.equalsIgnoreCase("\r\n")) {
			xmlData1.contains("a1=\"&#xD;&#xA;\""); // confirm
		}			
		
		xmlData1 = "<fd a1=\"\r\n\" />"; // \r\n
		formData1 = new FormData(xmlData1);
		xmlData1 = formData1.getXML();
		value = formData1.getValueForKey("a1"); // confirm should be "\r\n"
		if (value.equalsIgnoreCase("\r\n")) {
			xmlData1.contains("a1=\"&#xD;&#xA;\""); // confirm
		}			
	}
	
	/**
	 * Builds a fresh fd element from data on every call, so edits made through setValueForKey show
	 * up in the next result.
	 */
	public String getXML() {
		XmlTreeParser parser = new XmlTreeParser();
		AttributedTagNode xmlNodeRoot = new AttributedTagNode("fd");
		AttributeList attributeList = new AttributeList();
		for (XmlAttribute attr : data) {
			// Sibling links left over from the parsed list or from an earlier call are cleared
			// before the attributes are chained into the new list.
			attr.setNextSibling(null);
			attr.setPreviousSibling(null);
			attributeList.append(attr);
		}
		// link to new parent
		xmlNodeRoot.setAttributes(attributeList);

		XmlSerializer serializer = new XmlSerializer(xmlNodeRoot);
		String result = serializer.toString();
		
		// Escape line breaks so they survive as attribute values
		result = result.replaceAll("\r", "&#xD;");// 13 CR
		// For example, the value "a\r\nb" is written as a="a&#xD;&#xA;b".
		result = result.replaceAll("\n", "&#xA;");// 10 LF
		
		return result;
	}
	
	/**
	 * Changes only the first attribute with this name. An empty value removes that attribute
	 * instead, and an empty value for a missing key changes nothing. Returning right after remove
	 * stops the loop before it moves on over the changed list.
	 */
	public void setValueForKey(String key, String value) {
		for (XmlAttribute attr : data) {
			if (attr.getName().equals(key)) {
				if(StringUtils.isEmpty(value)){
					data.remove(attr);
					return;
				}
				attr.setValue(value);
				return;
			}
		}
		if(StringUtils.isEmpty(value)){
			return;
		}
		// New keys go to the end, so they are written after the existing ones.
		data.add(new XmlAttribute(key, value));
	}
	
	/**
	 * Returns the first match, or null when the key is absent.
	 */
	public String getValueForKey(String key) {
		if (0 == data.size()) {
			return null;
		}
		for (XmlAttribute attr : data) {
			if (attr.getName().equals(key)) {
				return attr.getValue();
			}
		}
		
		return null;
	}
	
	/**
	 * A null or empty string, or a parse that yields no root, leaves data empty. Failures are
	 * reported through ErrorNotifier instead of being thrown.
	 */
	public FormData(String xml) {
		if (xml != null) {
			try {
				if (xml.length() == 0) {
					return;
				}
				
				// Literal line breaks become character references before parsing. A value such as
				// "a\r\nb" therefore reads back with its breaks, instead of having them turned
				// into spaces by XML attribute-value normalization.
				xml = xml.replaceAll("\r", "&#xD;");
				xml = xml.replaceAll("\n", "&#xA;");

				XmlTreeParser xmlTreeParser = new XmlTreeParser();
			   
				ByteArrayInputStream bais = new ByteArrayInputStream(xml.getBytes());
				AttributedTagNode rootNode = (AttributedTagNode) xmlTreeParser.parse(bais);
				
				if (rootNode != null) {
					
					AttributeList attributeList = rootNode.getAttributes();
					Iterator<XmlAttribute> it = attributeList.iterator();
			        XmlAttribute xmlAttribute;
			        String key;
			        String value;
			        while (it.hasNext()) {
			        	xmlAttribute = it.next();
			        	key = xmlAttribute.getName();
			        	value = xmlAttribute.getValue();
			        	// The parsed attribute objects themselves are stored in data.
			        	data.add(xmlAttribute);
					}
			        
				}
	        } catch (XmlPullParserException e) {
	        	ErrorNotifier.showError(e);
	        } catch (Exception e) {
		    	ErrorNotifier.showError(e);
		    }
		}
	}

}
