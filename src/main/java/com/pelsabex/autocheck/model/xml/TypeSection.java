/*
 * Wraps one section whose only recognised attribute, sId, fills SectionId; every other attribute
 * is kept in unknownItems.
 */
package com.pelsabex.autocheck.model.xml;

import java.util.Iterator;

import app.xml.tree.AttributeList;
import app.xml.tree.XmlAttribute;

public class TypeSection extends BaseXMLObject
{
  public String SectionId;
  
  public TypeSection(AttributeList sa)
  {
    // sa must not be null, since iterating it is the first step.
    Iterator iterator = sa.iterator();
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
    if(k.equals("sId"))
    {
      return "SectionId";
    }

    return null;
  }
}
