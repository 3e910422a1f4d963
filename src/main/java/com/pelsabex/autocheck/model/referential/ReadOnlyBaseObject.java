/*
 * Base for referential row objects that copies database cursor columns into the concrete
 * subclass's fields by reflection, matching column names to field names. populateObjectFromCursor
 * converts each matching column by the field's declared type and stores it through setValue;
 * getValue reads it back for the typed getters in subclasses. Fields are found with
 * getDeclaredField on the runtime class, so only fields declared directly in the concrete subclass
 * take part. A static helper splits delimited strings.
 */
package com.pelsabex.autocheck.model.referential;

import android.annotation.SuppressLint;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

@SuppressLint("SimpleDateFormat")
public abstract class ReadOnlyBaseObject {

    /**
     * Runtime class of the concrete object, captured at construction; all field lookups use it.
     */
    final Class<?> mClass = getClass();
	
	/**
	 * Subclasses override this to name their table.
	 */
	public String tableName() {
		return null;
	}

	public final boolean doesPropertyExist(String name)
	{
		try {
                getField(name);
                return true;
        } catch (Exception e) {
                return false;
        }
	}
	
	public final Class<?> getPropertyType(String name) throws AppException
	{
        try {
                return getField(name).getType();
        } catch (Exception e) {
                ErrorNotifier.showError(e);
                throw new AppException();
        }
	}


    /**
     * Throws NoSuchFieldException for an unknown name, which callers turn into false or
     * AppException.
     */
    private final Field getField(String name) throws NoSuchFieldException {
            return mClass.getDeclaredField(name);
    }

    public final Object getValue(String propertyName) throws AppException
    {
        try {
                // Field.get is called without setAccessible, so the field must be accessible from
                // this class.
                return getField(propertyName).get(this);
        }
        catch (Exception e) {
                // Make a top-level exception
                ErrorNotifier.showError(e);
                throw new AppException();
        }
    }
    
    
    /**
     * Populate the object from a cursor
     * @param cursor A currenct cursor
     */
    protected void populateObjectFromCursor(Cursor cursor)
    {
    	// An AppException from setValue ends the loop and is reported, leaving any later columns
    	// unpopulated.
    	try {
			for (int i = 0; i < cursor.getColumnCount(); i++)
			{
				String columnName = cursor.getColumnName(i);
				if (this.doesPropertyExist(columnName))
				{
					Class<?> propertyType = this.getPropertyType(columnName);
					Object value;
					if (propertyType.equals(String.class))
					{
						value = cursor.getString(i);
					} else if (propertyType.equals(Boolean.class)) {
						
						// Only the value 1 counts as true, so a Boolean field filled here is never
						// null.
						value = (cursor.getInt(i) == 1);
						
					} else if (propertyType.equals(Integer.class)) {
						// The isNull check keeps a NULL column as null instead of 0.
						value = cursor.isNull(i) ? null : cursor.getInt(i);
					} else if (propertyType.equals(BigDecimal.class)) {
						String stringRepresentation = cursor.getString(i);
						value = (stringRepresentation == null || stringRepresentation.isEmpty()) ? null : new BigDecimal(stringRepresentation);
					} else if (propertyType.equals(UUID.class)) {
						String stringRepresentation = cursor.getString(i);
						value = (stringRepresentation == null || stringRepresentation.isEmpty()) ? null : UUID.fromString(stringRepresentation);
					} else if (propertyType.equals(Date.class)) {
						String stringRepresentation = cursor.getString(i);
						value = null;
						if (stringRepresentation != null && !stringRepresentation.isEmpty())
						{
							// Dates must be in the form yyyy-MM-dd HH:mm:ss; an unparsable value
							// is reported and stored as null.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);	
							try {
								value = sdf.parse(stringRepresentation);
							} catch (ParseException e) {
								ErrorNotifier.showError(e);
								value = null;
							}
						}
					} else {
						// Fields of any other type are left unchanged.
						continue;
					}
					
					this.setValue(columnName, value);
				}
			}
		} catch (AppException e) {
			ErrorNotifier.showError(e);
		}
    }


	/**
	 * Sets a value for a specified field
	 * @param propertyName The field to set
	 * @param newValue The value to set
	 * @throws AppException 
	 */
	public final void setValue(String propertyName, Object newValue) throws AppException
	{
		try {
        	Field field = getField(propertyName);
            // A null is written only when the field currently holds a value.
            if (newValue == null)
            {
                // if newValue is null, but field is not, set the value
                // otherwise keep it as it was
                if (field.get(this) == null)
                    return;
                else
                    field.set(this, null);
                return;
            }                
            // Casting the current value to the new value's class throws if the field holds a
            // different type, which is reported as AppException; an equal value is not written
            // again.
            final Class<?> targetClass = newValue.getClass();
            final Object documentValue = (targetClass.cast(field.get(this)));
            if (documentValue == null || !documentValue.equals(newValue))
                field.set(this, newValue);

        }
        catch (Exception e) {
                // Make a top-level exception
                ErrorNotifier.showError(e);
                throw new AppException();
        }
    }

	// static functions
	
	/***
     * Utility to return an array of string representation of the delimited string passed in
     * @param delimitedString The delimited string 
     * @param delimiter  The delimiter
     * @return An array of strings representing the delimited string
     */
    public static ArrayList<String> getArrayOfStringsFromDelimitedString(String delimitedString, String delimiter)
    {
    	ArrayList<String> arrayOfGroupNames = new ArrayList<String>();
    	
    	try {
	    	// An empty string or empty delimiter yields an empty list.
	    	if (StringUtils.isEmpty(delimitedString) || StringUtils.isEmpty(delimiter))
	    		return arrayOfGroupNames;
	
	    	
	    	
	    	// String.split treats the delimiter as a regular expression, so characters such as |
	    	// or . must be escaped. Example: " a, ,b " with "," gives [a, b], since pieces that
	    	// are empty after trimming are dropped.
	    	String[] passedInLicences = delimitedString.split(delimiter);
	    	for (String singleStringFromArray : passedInLicences) {
	    		String trimmed = singleStringFromArray.trim();
	    		if (!StringUtils.isEmpty(trimmed)) {
	    			arrayOfGroupNames.add(trimmed);	
	    		}
	    	}
    	} catch (Exception ex) {
    		ErrorNotifier.showError(ex);
    	}
        	
		return arrayOfGroupNames;
    }	
}
