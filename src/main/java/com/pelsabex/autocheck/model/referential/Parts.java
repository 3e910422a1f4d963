/*
 * Reads part definitions from the Parts table, either alone or through the ComponentPart link
 * table. A part can also be turned into a RefurbPart from the xml model. The finders close their
 * cursor in a finally block and let query exceptions propagate.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import com.pelsabex.autocheck.model.xml.RefurbPart;

import database.AutoCheckDatabase;
import app.util.AppException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Parts extends ReadOnlyBaseObject
{
    protected String DataSourceRef;
    protected Boolean InActive;
    protected Boolean IsManual;
    protected String PartDescription;
    protected Integer PartId;
    protected String PartNumber;
    protected BigDecimal Price;
    protected Integer VehicleTypeId;
    protected Integer YearId;

	@Override
	public String tableName() {
		return "Parts";
	}
	
	/**
	 * Returns null when no part has the given PartId.
	 */
	public static Parts getParts(Integer PartId) {
		Parts obj = null;
		Cursor c = null;
		try
		{
            c = AutoCheckDatabase.safeRawQuery("SELECT * FROM Parts Where  (PartId = ?)  LIMIT 1", new String[]{PartId.toString()});

			if(c.moveToNext())
			{
				obj = new Parts();
				obj.populateObjectFromCursor(c);
			}
		}
		finally
		{
			if(c!= null)
				c.close();
		}
        return obj;
	}

	public static List<Parts> getPartsForComponent(int ComponentID, Integer ComponentIDSecondary) {
		Cursor c = null;
		try
		{
            // With a secondary component, parts linked to either component are returned. A part
            // linked to both appears once per link row, since there is no DISTINCT. Results follow
            // the link's Ordinal and skip inactive links.
            if(ComponentIDSecondary!= null)
                c = AutoCheckDatabase.safeRawQuery("SELECT * FROM Parts P INNER JOIN ComponentPart CP on CP.PartId = P.PartId WHERE (CP.ComponentID = ? OR CP.ComponentID = ?) AND CP.Inactive = 0 ORDER BY CP.Ordinal",
						new String[] {String.valueOf(ComponentID), ComponentIDSecondary.toString()});
            else
                c = AutoCheckDatabase.safeRawQuery("SELECT * FROM Parts P INNER JOIN ComponentPart CP on CP.PartId = P.PartId WHERE CP.ComponentID = ? AND CP.Inactive = 0 ORDER BY CP.Ordinal",
						new String[] {String.valueOf(ComponentID)});

			List<Parts> l = new ArrayList<>();
			while (c.moveToNext())
			{
				Parts obj = new Parts();
				obj.populateObjectFromCursor(c);
				l.add(obj);
			}
			return l;
		}
		finally
		{
			if(c!= null)
				c.close();
		}
	}

    /**
     * Copies fields directly into a new RefurbPart, converting ID, price and line number to
     * strings. PartId 42, a Price of 12.50 at scale 2 and lineId 3 become "42", "12.50" and "3".
     */
    public RefurbPart buildRefurbPart(int lineId)
    {
        RefurbPart part = new RefurbPart(null);
        part.PartDescription = PartDescription;
        part.PartId = PartId.toString();
        part.PartPrice = Price.toString();
        part.LineId = String.valueOf(lineId);
        return part;
    }
    /**
     * These getters read through the inherited getValue by column name, while buildRefurbPart uses
     * the fields.
     */
    public String getDataSourceRef() throws AppException {
        return (String)getValue("DataSourceRef");
    }
    public Boolean getInActive() throws AppException {
        return (Boolean)getValue("InActive");
    }
    public Boolean getIsManual() throws AppException {
        return (Boolean)getValue("IsManual");
    }
    public String getPartDescription() throws AppException {
        return (String)getValue("PartDescription");
    }
    public Integer getPartId() throws AppException {
        return (Integer)getValue("PartId");
    }
    public String getPartNumber() throws AppException {
        return (String)getValue("PartNumber");
    }
    public BigDecimal getPrice() throws AppException {
        return (BigDecimal)getValue("Price");
    }
    public Integer getVehicleTypeId() throws AppException {
        return (Integer)getValue("VehicleTypeId");
    }
    public Integer getYearId() throws AppException {
        return (Integer)getValue("YearId");
    }

}
