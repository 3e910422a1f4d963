/*
 * Holds a row of the Colours table and matches RGB values against stored colours. getColour loads
 * one row by id, and getColourIdFor searches the table for a colour within a tolerance.
 * matchesColour applies the same tolerance to this object's own fields. Both tolerance checks
 * allow a margin of 10 on each channel, with inclusive bounds.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import app.util.AppException;
import database.AutoCheckDatabase;

public class Colours extends com.pelsabex.autocheck.model.referential.ReadOnlyBaseObject
{
    protected Integer Blue;

    protected Integer ColourId;

    protected Integer Green;

    protected Integer ImageTypeId;

    protected String Name;

    protected Integer PDABlue;

    protected Integer PDAGreen;

    protected Integer PDARed;

    protected Integer Red;

    @Override
    public String tableName()
    {
        return "Colours";
    }

    public Integer getBlue() throws AppException
    {
        return (Integer) getValue("Blue");
    }

    public Integer getColourId() throws AppException
    {
        return (Integer) getValue("ColourId");
    }

    public Integer getGreen() throws AppException
    {
        return (Integer) getValue("Green");
    }

    public Integer getImageTypeId() throws AppException
    {
        return (Integer) getValue("ImageTypeId");
    }

    public String getName() throws AppException
    {
        return (String) getValue("Name");
    }

    public Integer getPDABlue() throws AppException
    {
        return (Integer) getValue("PDABlue");
    }

    public Integer getPDAGreen() throws AppException
    {
        return (Integer) getValue("PDAGreen");
    }

    public Integer getPDARed() throws AppException
    {
        return (Integer) getValue("PDARed");
    }

    public Integer getRed() throws AppException
    {
        return (Integer) getValue("Red");
    }

    /**
     * Returns null when no row has this id; colourId must be non-null because its toString
     * supplies the bound argument.
     */
    public static Colours getColour(Integer colourId)
    {
        Cursor model = null;
        try
        {
            String SQL = "SELECT * FROM Colours";

            String where = " Where  (ColourId = ?) ";

            SQL += where;

            SQL += " LIMIT 1";

            model = AutoCheckDatabase.safeRawQuery(SQL,new String[]{colourId.toString()});

            if (model.moveToNext())
            {
                Colours responseObject = new Colours();
                responseObject.populateObjectFromCursor(model);
                return responseObject;
            }
        }
        finally
        {
            if (model != null) model.close();
        }
        return null;
    }

    public static Integer getColourIdFor(int red, int green, int blue)
    {
        Cursor model = null;
        try
        {
            // Placeholders pair up per channel, upper bound first and then lower, matching the
            // order of values[0] to values[5] below.
            String where = "Red <= ? AND  Red >= ? AND Green <= ? AND Green >= ? AND  Blue <= ? AND Blue >= ? ";
            String[] values = new String[6];

            // Worked example: red 100 gives bounds 110 and 90, so a stored Red of 90 or 110 still
            // matches; bounds are not clamped, so red 5 gives a lower bound of -5.
            int margin = 10;
            values[0] = String.valueOf(red + margin );
            values[1] = String.valueOf(red - margin );

            values[2] = String.valueOf(green + margin );
            values[3] = String.valueOf(green - margin );

            values[4] = String.valueOf(blue + margin );
            values[5] = String.valueOf(blue - margin );

            model = AutoCheckDatabase.queryRows("Colours", new String[] { "ColourId" }, where, values);

            // Only the first matching row is used; with no ORDER BY, the database decides which of
            // several matches comes first.
            if (model.moveToNext())
            {
                Integer id = model.getInt(0);
                return id;
            }
        }
        finally
        {
            if (model != null) model.close();
        }
        return null;
    }

    /**
     * Same inclusive plus-or-minus 10 test as getColourIdFor, but against the fields Red, Green
     * and Blue directly rather than through getValue.
     */
    public boolean matchesColour(int red, int green, int blue){
        int margin = 10;
        if(Red <= (red + margin) && Red >= (red - margin)
                && Green <= (green + margin) && Green >= (green - margin)
                && Blue <= (blue + margin) && Blue >= (blue - margin)){
            return true;
        }

        return false;
    }
}
