/*
 * Reads comment rows singly by id, by the comment types linked to a component, or by the colour
 * linked to their comment type. Every query binds its arguments as placeholders, turns each cursor
 * row into a new Comments object and closes the cursor in a finally block. The list methods skip
 * inactive comments, sort by comment text, and return an empty list rather than null when nothing
 * matches.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import app.util.AppException;
import database.AutoCheckDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Comments for components
 */

public class Comments extends com.pelsabex.autocheck.model.referential.ReadOnlyBaseObject
{
    protected String Code;

    protected String Comment;

    protected Integer CommentID;

    protected Integer CommentTypeID;

    protected Boolean ExcludeFromWeb;

    protected Boolean InActive;

    @Override
    public String tableName()
    {
        return "Comments";
    }

    public String getCode() throws AppException
    {
        return (String) getValue("Code");
    }

    public String getComment() throws AppException
    {
        return (String) getValue("Comment");
    }

    public Integer getCommentID() throws AppException
    {
        return (Integer) getValue("CommentID");
    }

    public Integer getCommentTypeID() throws AppException
    {
        return (Integer) getValue("CommentTypeID");
    }

    public Boolean getExcludeFromWeb() throws AppException
    {
        return (Boolean) getValue("ExcludeFromWeb");
    }

    public Boolean getInActive() throws AppException
    {
        return (Boolean) getValue("InActive");
    }

    /**
     * Returns null when no comment has this id; commentID must be non-null because its toString is
     * bound to the query.
     */
    public static Comments getComments(Integer commentID)
    {
        Cursor model = null;
        try
        {
            String SQL = "SELECT * FROM Comments";

            String where = " Where  (CommentID = ?) ";

            SQL += where;

            SQL += " LIMIT 1";

            model = AutoCheckDatabase.safeRawQuery(SQL,new String[]{commentID.toString()});

            if (model.moveToNext())
            {
                Comments responseObject = new Comments();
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

    /**
     * ifvariationIdComponent is optional: when present, comment types linked to either component
     * id are included, otherwise only those linked to componentId.
     */
    public static List<Comments> getCommentsForComponent(int componentId, Integer ifvariationIdComponent)
    {
        Cursor cursor = null;
        try
        {
            if(ifvariationIdComponent != null) {
                // Both the linking row in ComponentCommentType and the comment itself must have
                // InActive = 0 for a comment to be returned.
                cursor = AutoCheckDatabase.safeRawQuery("SELECT * FROM Comments " +
                        "WHERE (CommentTypeID in (SELECT CommentTypeID FROM ComponentCommentType WHERE InActive = 0 AND (ComponentId = ? OR ComponentId = ?))) and InActive = 0 " +
                        "Order by Comment", new String[]{String.valueOf(componentId), ifvariationIdComponent.toString()});
            } else {
                cursor = AutoCheckDatabase.safeRawQuery("SELECT * FROM Comments " +
                        "WHERE (CommentTypeID in (SELECT CommentTypeID FROM ComponentCommentType WHERE InActive = 0 AND ComponentId = ?\t)) and InActive = 0 " +
                        "Order by Comment", new String[]{String.valueOf(componentId)});
            }

            List<Comments> responseObject = new ArrayList<Comments>();
            while (cursor.moveToNext())
            {
                Comments comments = new Comments();
                comments.populateObjectFromCursor(cursor);
                responseObject.add(comments);
            }

            return responseObject;
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    public static List<Comments> getCommentsForColourId(Integer colourId)
    {
        List<Comments> responseObject = new ArrayList<Comments>();

        // A null colour returns the empty list without touching the database.
        if(colourId == null)
            return responseObject;

        Cursor cursor = null;
        try
        {
            // The WHERE test on cl.ColourId keeps only comments whose type resolves to a colour
            // row with this id, so comments with no type or no colour are left out despite the
            // LEFT JOINs.
            String sql = "SELECT * FROM Comments c " +
                    "LEFT JOIN CommentTypes ct ON c.CommentTypeID = ct.CommentTypeID " +
                    "LEFT JOIN Colours cl ON cl.ColourId = ct.ColourID " +
                    "WHERE c.InActive = 0 AND cl.ColourId = ? " +
                    "ORDER BY Comment ASC";

            cursor = AutoCheckDatabase.safeRawQuery(sql,new String[]{colourId.toString()});
            while (cursor.moveToNext())
            {
                Comments comments = new Comments();
                // Each row holds columns from Comments, CommentTypes and Colours together, since
                // the query selects every column.
                comments.populateObjectFromCursor(cursor);
                responseObject.add(comments);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return responseObject;

    }
}
