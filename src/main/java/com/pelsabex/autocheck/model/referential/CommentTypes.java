/*
 * Loads a single CommentTypes row by its id and exposes its columns, including the linked ColourID
 * and the InActive flag, through getters that read values by column name via the inherited
 * getValue.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import app.util.AppException;
import database.AutoCheckDatabase;

/**
** Type of comments recorded eg Red Comment
 */

public class CommentTypes extends com.pelsabex.autocheck.model.referential.ReadOnlyBaseObject
{
    /**
     * Colour id of this comment type, matched against Colours.ColourId when comments are looked up
     * by colour.
     */
    protected Integer ColourID;

    protected String CommentType;

    protected Integer CommentTypeID;

    protected Boolean InActive;

    @Override
    public String tableName()
    {
        return "CommentTypes";
    }

    public Integer getColourID() throws AppException
    {
        return (Integer) getValue("ColourID");
    }

    public String getCommentType() throws AppException
    {
        return (String) getValue("CommentType");
    }

    public Integer getCommentTypeID() throws AppException
    {
        return (Integer) getValue("CommentTypeID");
    }

    public Boolean getInActive() throws AppException
    {
        return (Boolean) getValue("InActive");
    }

    public static CommentTypes getCommentTypes(Integer commentTypeID)
    {
        Cursor model = null;
        try
        {
            String SQL = "SELECT * FROM CommentTypes";

            String where = " Where  (CommentTypeID = ?) ";

            SQL += where;

            SQL += " LIMIT 1";

            // commentTypeID must be non-null; with no matching row the cursor is empty, moveToNext
            // returns false and null is returned after the cursor is closed.
            model = AutoCheckDatabase.safeRawQuery(SQL,new String[]{commentTypeID.toString()});

            if (model.moveToNext())
            {
                CommentTypes responseObject = new CommentTypes();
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
}
