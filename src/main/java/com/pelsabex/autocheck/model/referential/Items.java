/*
 * Reads item definitions from the local Items table and exposes them as read-only objects. Static
 * finders run a parameterised query, hand each row to populateObjectFromCursor and close the
 * cursor in a finally block. The two colour finders also load the inspection held in AppSession
 * and keep only items whose ItemID appears among that inspection's results. Instance getters
 * return column values through the inherited getValue. getAuxDataType and the caption helpers turn
 * the auxiliary-data columns into an input type and coloured display text.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.InspectionResult;
import com.pelsabex.autocheck.model.xml.InspectionResultXml;

import database.AutoCheckDatabase;
import session.AppSession;
import app.util.AppException;

import java.util.ArrayList;
import java.util.List;

public class Items extends ReadOnlyBaseObject
{
	/**
	 * NONE covers both items without auxiliary data and any type code that getAuxDataType does not
	 * recognise.
	 */
	public enum AuxDataType {NONE, CHECKBOX, COMBO, DATE, TEXTBOX, NUMERIC}

    /**
     * Field names match the column names the getters pass to getValue. getAuxDataType reads
     * HasAuxData and AuxDataTypeCode from these fields directly rather than through getValue.
     */
    protected String AuxCaption;
    protected String AuxDataConfig;
    protected String AuxDataTypeCode;
    protected Boolean AuxMandatory;
    protected Integer ColourId;
    protected Boolean CopyAux;
    protected Boolean ExcludeAuxFromReport;
    protected String ExternalCode;

    protected Boolean HasAuxData;
    protected Boolean InActive;
    protected Boolean IncludeOnReport;
    protected Integer ItemID;
    protected String LinkingCode;
    protected Integer Ordinal;
    protected Integer ReportGroup;
    protected String ReportName;
    protected Integer ReportSection;
    protected String ReportTextFalse;
    protected String ReportTextTrue;
    protected Boolean SectionResult;

	@Override
	public String tableName() {
		return "Items";
	}
	
	/**
	 * Returns null when no row has the given ItemID. LIMIT 1 means at most one row is read even if
	 * the ID were duplicated.
	 */
	public static Items getItems(Integer ItemID)
	{
		Items obj = null;
		Cursor c = null;
		try
		{
            c = AutoCheckDatabase.safeRawQuery("SELECT * FROM Items Where  (ItemID = ?)  LIMIT 1", new String[]{ItemID.toString()});

            if(c.moveToNext())
            {
                obj = new Items();
                obj.populateObjectFromCursor(c);
            }
		}
		finally
		{
			// The null check covers a query that threw before the cursor was assigned.
			if(c!= null)
				c.close();
		}
        return obj;
	}

    // Items whose colour lies within +/-10 of the given RGB and that have a result in the current inspection
    public static List<Items> getItemsForColourByRGB(int R, int G, int B) throws AppException
    {
        Cursor c = null;
        try
        {
            // Each colour channel is matched inclusively within 10 of the requested value, so
            // R=100 gives the bounds 90 and 110. The bounds are not clamped, so R=5 passes -5 and
            // 15. Inactive items are excluded.
            c = AutoCheckDatabase.safeRawQuery("SELECT * FROM Items Where (ColourId IN (SELECT ColourId FROM Colours WHERE Red <= ? AND  Red >= ? AND Green <= ? AND Green >= ? AND  Blue <= ? AND Blue >= ?) AND Inactive = 0)",
                    new String[] {String.valueOf(R+10), String.valueOf(R-10), String.valueOf(G + 10), String.valueOf(G - 10), String.valueOf(B + 10), String.valueOf(B - 10)});
            List<Items> l = new ArrayList<>();

            // The inspection comes from the session, so the result depends on which inspection
            // AppSession points at when this is called.
            Inspection insp = Inspection.getInspection(AppSession.getInstance().inspectionId);

            InspectionResultXml resXml = new InspectionResultXml(insp.getResults());
            while (c.moveToNext())
            {
                Items obj = new Items();
                obj.populateObjectFromCursor(c);
                boolean found = false;
                // Each item does a linear scan of the inspection's results. The break stops at the
                // first match, so an item is added only once even if several results share its ID.
                for (InspectionResult res : resXml.results)
                {
                    // ItemId is held as text in the result and parsed here, and the Integer field
                    // is unboxed for the numeric comparison.
                    if (Integer.parseInt(res.ItemId) == obj.ItemID)
                    {
                        found = true;
                        break;
                    }
                }
                if(found)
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
	 * Filters the same way as the RGB finder but for an exact ColourId, returning only active
	 * items that have a result in the current session inspection.
	 */
	public static List<Items> getItemsForColourId(Integer ColourId) throws AppException
	{
		Cursor c = null;
		try
		{
            c = AutoCheckDatabase.safeRawQuery("SELECT * FROM Items Where (ColourId = ? AND Inactive = 0)",
					new String[] {ColourId.toString()});
			List<Items> l = new ArrayList<>();

            Inspection insp = Inspection.getInspection(AppSession.getInstance().inspectionId);

            InspectionResultXml resXml = new InspectionResultXml(insp.getResults());
            while (c.moveToNext())
            {
                Items obj = new Items();
                obj.populateObjectFromCursor(c);
                boolean found = false;
                for (InspectionResult res : resXml.results)
                {
                    if (Integer.parseInt(res.ItemId) == obj.ItemID)
                    {
                        found = true;
                        break;
                    }
                }
                if(found)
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

	public static List<Items> getItemsForSection(Integer SectionID) {
		Cursor c = null;
		try
		{
            // Only the SectionItems link's Inactive flag is checked, not the Items row's own
            // Inactive column. There is no ORDER BY, so rows come back in whatever order the
            // database returns.
            c = AutoCheckDatabase.safeRawQuery("SELECT I.* FROM Items I INNER JOIN SectionItems SI ON SI.ItemID = I.ItemID Where SI.SectionID = ? AND SI.Inactive = 0",
					new String[] {SectionID.toString()});
			List<Items> l = new ArrayList<>();

			while (c.moveToNext())
			{
				Items obj = new Items();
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
	 * Returns false when no item matches; otherwise returns the row's AuxMandatory value as read
	 * into the field.
	 */
	public static boolean doesItemContainMandatoryAux(Integer itemId)
	{
		Cursor c = null;
		try
		{
            c = AutoCheckDatabase.safeRawQuery("SELECT * FROM Items Where  (ItemID = ?)  LIMIT 1", new String[]{itemId.toString()});

			if(c.moveToNext())
			{
				Items obj = new Items();
				obj.populateObjectFromCursor(c);

				return obj.AuxMandatory;
			}
		}
		finally
		{
			if(c!= null)
				c.close();
		}
		return false;
	}

    public String getAuxCaption() throws AppException {
        return (String)getValue("AuxCaption");
    }


    // Mandatory captions get a red leading asterisk
    public SpannableString getAuxCaptionAsSpannable() throws AppException {
        SpannableString spannableText;
        if (getAuxMandatory())
        {
            spannableText = new SpannableString("*"+getAuxCaption());
            spannableText.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);
            // The black span starts at 1 because the asterisk shifts the caption. For "Tyre depth"
            // (length 10) the text is "*Tyre depth", with red over 0 to 1 and black over 1 to 11.
            spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 1, getAuxCaption().length()+1, 0);
        }
        else
        {
            spannableText = new SpannableString(getAuxCaption());
            // Without the marker the whole caption, from 0 to its length, is black, and span flags
            // of 0 are passed in both branches.
            spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, getAuxCaption().length(), 0);
        }
        return spannableText;
    }
    /**
     * Renders the caption in black with no asterisk, whatever AuxMandatory holds.
     */
    public SpannableString getAuxCaptionAsSpannableWithoutMandatoryMarker() throws AppException {
        SpannableString spannableText;
        spannableText = new SpannableString(getAuxCaption());
        spannableText.setSpan(new ForegroundColorSpan(Color.BLACK), 0, getAuxCaption().length(), 0);
        return spannableText;
    }

    public String getAuxDataConfig() throws AppException {
        return (String)getValue("AuxDataConfig");
    }

    /**
     * Codes are compared case-insensitively, so "CHKB" and "chkb" both give CHECKBOX. A code still
     * yields NONE when HasAuxData is false, and an unrecognised code also yields NONE.
     */
    public AuxDataType getAuxDataType() {
        if (HasAuxData && AuxDataTypeCode!= null)
        {
            if (AuxDataTypeCode.equalsIgnoreCase("chkb"))
                return AuxDataType.CHECKBOX;
            if (AuxDataTypeCode.equalsIgnoreCase("cmbo"))
                return AuxDataType.COMBO;
            if (AuxDataTypeCode.equalsIgnoreCase("date"))
                return AuxDataType.DATE;
            if (AuxDataTypeCode.equalsIgnoreCase("txtb"))
                return AuxDataType.TEXTBOX;
            if (AuxDataTypeCode.equalsIgnoreCase("numb"))
                return AuxDataType.NUMERIC;
            else
                return AuxDataType.NONE;
        }
        return AuxDataType.NONE;
    }
    public String getAuxDataTypeCode() throws AppException {
        return (String)getValue("AuxDataTypeCode");
    }
    public Boolean getAuxMandatory() throws AppException {
        return (Boolean)getValue("AuxMandatory");
    }
    public Integer getColourId() throws AppException {
        return (Integer)getValue("ColourId");
    }
    public Boolean getCopyAux() throws AppException {
        return (Boolean)getValue("CopyAux");
    }
    public Boolean getExcludeAuxFromReport() throws AppException {
        return (Boolean)getValue("ExcludeAuxFromReport");
    }
    public String getExternalCode() throws AppException {
        return (String)getValue("ExternalCode");
    }
    public Boolean getHasAuxData() throws AppException {
        return (Boolean)getValue("HasAuxData");
    }
    public Boolean getInActive() throws AppException {
        return (Boolean)getValue("InActive");
    }
    public Boolean getIncludeOnReport() throws AppException {
        return (Boolean)getValue("IncludeOnReport");
    }
    public Integer getItemID() throws AppException {
        return (Integer)getValue("ItemID");
    }
    public String getLinkingCode() throws AppException {
        return (String)getValue("LinkingCode");
    }
    public Integer getOrdinal() throws AppException {
        return (Integer)getValue("Ordinal");
    }
    public Integer getReportGroup() throws AppException {
        return (Integer)getValue("ReportGroup");
    }
    public String getReportName() throws AppException {
        return (String)getValue("ReportName");
    }
    public Integer getReportSection() throws AppException {
        return (Integer)getValue("ReportSection");
    }
    public String getReportTextFalse() throws AppException {
        return (String)getValue("ReportTextFalse");
    }
    public String getReportTextTrue() throws AppException {
        return (String)getValue("ReportTextTrue");
    }
    public Boolean getSectionResult() throws AppException {
        return (Boolean)getValue("SectionResult");
    }

}
