/*
 * Lets model classes fill public String fields from XML attribute pairs by reflection. A
 * subclass's getPropertyNameForKey turns an attribute name into a field name, and
 * setPropertyForKey assigns the value to that field. A false result tells callers to keep the
 * attribute in unknownItems.
 */
package com.pelsabex.autocheck.model.xml;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.util.ErrorNotifier;
import app.xml.tree.XmlAttribute;

public class BaseXMLObject {
	final Class<?> mClass;
	public List<XmlAttribute> unknownItems = new ArrayList<XmlAttribute>();
	
	public BaseXMLObject() {
		mClass = this.getClass();
	}
	
	/**
	 * getDeclaredField searches only the runtime class itself, so every mapped field must be
	 * declared in that concrete subclass, not inherited.
	 */
	private final Field getField(String fieldName) throws NoSuchFieldException {
		Field field = mClass.getDeclaredField(fieldName);
		return field;
	}	
	
	protected String getPropertyNameForKey(String key) {
		return null;
	}
	
	public boolean setPropertyForKey(String key, String value) {
		try {
			String propertyName = getPropertyNameForKey(key);
			if (null == propertyName) {
				return false;
			}
			
			// Fields are looked up by name; empty values are stored as null
			Field field = getField(propertyName);
			if (value.isEmpty()) {
				value = null;
			}
			field.set(this, value);
			
			return true;
			
		} catch (NoSuchFieldException e) {
			ErrorNotifier.showError(e);
		} catch (IllegalAccessException e) {
			ErrorNotifier.showError(e);
		} catch (IllegalArgumentException e) {
			ErrorNotifier.showError(e);
		} 
		
		return false;
	}
	
}
