/*
 * Reads entries from the LookupValues table, grouped by CategoryCode and ordered by Ordinal, and
 * exposes them as read-only objects. Each finder that queries catches any exception and falls back
 * to null or an empty list instead of propagating it, and closes its cursor in a finally block.
 * The category finders skip inactive rows. The first-of-category helpers build on them by taking
 * the lowest-Ordinal entry.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import database.AutoCheckDatabase;
import app.util.AppException;

import java.util.ArrayList;
import java.util.List;

public class Lookup extends ReadOnlyBaseObject
{

    protected String CategoryCode;
    protected String ExternalCode;
    protected Boolean InActive;
    protected Integer LookupID;
    protected String LookupValue;
    protected String LookupValue2;
    protected String LookupValue3;
    protected Integer Ordinal;
    protected Boolean RaiseDamage;
    protected Integer SubCategoryID;

	@Override
	public String tableName() {
		return "LookupValues";
	}
	
	/**
	 * Overloads the inherited getValue. The instance getters below pass column-name strings, so
	 * they resolve to the inherited method, not this one. Returns null for a null id, no matching
	 * row, a NULL column or any exception.
	 */
	public static String getValue(Integer id)
	{
		if (id==null)
			return null;
		Cursor c = null;
		String v=null;
		try
		{
            c = AutoCheckDatabase.safeRawQuery("SELECT LookupValue FROM LookupValues Where  (LookupID = ?)  LIMIT 1", new String[]{id.toString()});

			if(c.moveToNext())
				v= c.getString(0);
		}
        catch(Exception ex){}
		finally
		{
			if(c!= null)
				c.close();
		}
		return v;
	}

	/**
	 * Returns null both when no row matches and when the query throws, so callers cannot tell the
	 * two cases apart.
	 */
	public static Lookup getLookupValues(Integer LookupID) {
		Lookup obj = null;
		Cursor c = null;
		try
		{
            c = AutoCheckDatabase.safeRawQuery("SELECT * FROM LookupValues Where  (LookupID = ?)  LIMIT 1", new String[]{LookupID.toString()});

			if(c.moveToNext())
			{
				obj = new Lookup();
				obj.populateObjectFromCursor(c);
			}
		}
        catch(Exception ex)
        {
            return null;
        }
		finally
		{
			if(c!= null)
				c.close();
		}
        return obj;
	}

	/**
	 * Returns an empty list on any exception, never null.
	 */
	public static List<Lookup> getLookupsForCategory(String categoryCode) {
		List<Lookup> l = new ArrayList();
		Cursor c = null;
		try
		{
            c = AutoCheckDatabase.safeRawQuery("SELECT * FROM LookupValues Where  (CategoryCode = ?) AND Inactive = 0 ORDER BY Ordinal",
					new String[] {categoryCode});
			while (c.moveToNext())
			{
				Lookup obj = new Lookup();
				obj.populateObjectFromCursor(c);
				l.add(obj);
			}
			return l;
		}
		catch(Exception ex)
        {
            return new ArrayList<>();
		}
		finally
		{
			if(c!= null)
				c.close();
		}
	}

	public static Lookup getFirstLookupForCategory(String categoryCode) {
		List<Lookup> l=Lookup.getLookupsForCategory(categoryCode);
		// Yields the active entry with the lowest Ordinal, or null for an empty category.
		if (l == null || l.size()<=0)
		return null;
		else return l.get(0);
	}

	/**
	 * Reads the LookupID field directly from the first match and returns null when nothing
	 * matches. getLookupForCategory returns a list on every path, so no null check is needed.
	 */
	public static Integer getFirstLookupIdForCategory(String categoryCode, String lookupValue2) {
		List<Lookup> l=Lookup.getLookupForCategory(categoryCode, lookupValue2);
		if (l.size()<=0)
			return null;
		else return l.get(0).LookupID;
	}

	public static List<Lookup> getLookupForCategory(String categoryCode, String lookupValue2) {
		List<Lookup> l = new ArrayList();
		Cursor c = null;
		try
		{
            // Both CategoryCode and LookupValue2 must match exactly, and results follow Ordinal.
            c = AutoCheckDatabase.safeRawQuery("SELECT * FROM LookupValues Where  (CategoryCode = ? AND LookupValue2 = ?) AND Inactive = 0 ORDER BY Ordinal",
					new String[] {categoryCode, lookupValue2});
			while (c.moveToNext())
			{
				Lookup obj = new Lookup();
				obj.populateObjectFromCursor(c);
				l.add(obj);
			}
			return l;
		}
		catch(Exception ex)
        {
            return new ArrayList<>();
		}
		finally
		{
			if(c!= null)
				c.close();
		}
	}

	/**
	 * DISTINCT returns each department lookup once even when many vehicles share it. Unlike the
	 * category finders, this returns null rather than an empty list on failure.
	 */
	public static List<Lookup> getDepartmentLookupsForAllVehicles()
	{
		List<Lookup> l= new ArrayList<>();
		Cursor c = null;
		try
		{
			c = AutoCheckDatabase.rawQuery("SELECT DISTINCT lu.* FROM Vehicle v " +
					" JOIN LookupValues lu ON lu.LookupID = DepartmentID");
			while(c.moveToNext())
			{
				Lookup obj = new Lookup();
				obj.populateObjectFromCursor(c);
				l.add(obj);
			}
			return l;
		}
		catch (Exception ex)
		{
			return null;
		}
		finally {
			if (c != null) c.close();
		}
	}

	public static Integer getLookupSubCategoryId(Integer id)
	{
		Integer ret=null;
		if(id==null)
			return null;
		Cursor c = null;
		try
		{
			c = AutoCheckDatabase.safeRawQuery("SELECT SubCategoryId FROM LookupValues WHERE LookupId = ? LIMIT 1",
					new String[] {id.toString()});

			if(c.moveToNext())
			{
				// Checking isNull keeps a NULL SubCategoryId as null instead of reading it through
				// getInt as a number.
				if (!c.isNull(0))
					ret= c.getInt(0);
			}
		}
		catch(Exception ex){}
		finally
		{
			if(c!= null)
				c.close();
		}
		return ret;
	}

    public String getCategoryCode() throws AppException {
        return (String)getValue("CategoryCode");
    }
    public String getExternalCode() throws AppException {
        return (String)getValue("ExternalCode");
    }
    public Boolean getInActive() throws AppException {
        return (Boolean)getValue("InActive");
    }
    public Integer getLookupID() throws AppException {
        return (Integer)getValue("LookupID");
    }
    public String getLookupValue() throws AppException {
        return (String)getValue("LookupValue");
    }

    public String getLookupValue2() throws AppException {
        return (String)getValue("LookupValue2");
    }

    public String getLookupValue3() throws AppException {
        return (String)getValue("LookupValue3");
    }

    public Integer getOrdinal() throws AppException {
        return (Integer)getValue("Ordinal");
    }
    public Boolean getRaiseDamage() throws AppException {
        return (Boolean)getValue("RaiseDamage");
    }
    public Integer getSubCategoryID() throws AppException {
        return (Integer)getValue("SubCategoryID");
    }

}
