/*
 * Holds one result comment read from an XML node's attributes: cmId, cmT and cE fill CommentId,
 * CommentText and CanEdit, and any other attribute is kept in unknownItems.
 */
package com.pelsabex.autocheck.model.xml;

import java.util.Iterator;

import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;

public class ResultComment extends BaseXMLObject
  {
    public String CommentId;
    public String CommentText;
    public String CanEdit;

    public ResultComment(AttributedTagNode vc)
      {
        // A null node gives a comment with all three fields null.
        if(null == vc)
          {
            return;
          }
        Iterator iterator = vc.getAttributes().iterator();
        while(iterator.hasNext())
          {
            XmlAttribute a = (XmlAttribute) iterator.next();
            if(!this.setPropertyForKey(a.getName(), a.getValue()))
              {
                this.unknownItems.add(a);
              }
          }
      }

    @Override
    protected String getPropertyNameForKey(String k)
      {
        if(k.equals("cmId"))
          {
            return "CommentId";
          }
        if(k.equals("cmT"))
          {
            return "CommentText";
          }
        if(k.equals("cE"))
          {
            return "CanEdit";
          }

        // Keys are matched case-sensitively, so "CMID" does not fill CommentId.
        return null;
      }
  }
