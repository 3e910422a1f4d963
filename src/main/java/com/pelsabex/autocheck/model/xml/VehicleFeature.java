/*
 * Holds one feature entry read from an attribute list: fId, pc, ds, aD, isS and isM fill the six
 * fields, and any other attribute is kept in unknownItems.
 */
package com.pelsabex.autocheck.model.xml;

import java.util.Iterator;

import app.xml.tree.AttributeList;
import app.xml.tree.XmlAttribute;

public class VehicleFeature extends BaseXMLObject
{
  public String FeatureId;
  public String Price;
  public String Description;
  public String AdditionalDescription;
  public String IsStandard;
  public String IsMissing;
  
  public VehicleFeature(AttributeList fa)
  {
    // A null list leaves all six fields null.
    if(null == fa)
    {
      return;
    }
    Iterator iterator = fa.iterator();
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
    if(k.equals("fId"))
    {
      return "FeatureId";
    }
    if(k.equals("pc"))
    {
      return "Price";
    }
    if(k.equals("ds"))
    {
      return "Description";
    }
    if(k.equals("aD"))
      {
        return "AdditionalDescription";
      }
    if(k.equals("isS"))
      {
        return "IsStandard";
      }
    if(k.equals("isM"))
      {
        return "IsMissing";
      }

    // Any key not listed returns null, including case variants such as "FID".
    return null;
  }
}
