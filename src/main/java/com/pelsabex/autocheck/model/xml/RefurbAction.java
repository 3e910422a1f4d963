/*
 * Holds one refurbishment action read from an XML node's short attribute names, and works out its
 * price as hours times rate plus cost. Attributes without a matching field are kept in
 * unknownItems.
 */
package com.pelsabex.autocheck.model.xml;

import java.math.BigDecimal;
import java.util.Iterator;

import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;

public class RefurbAction extends BaseXMLObject {
  public String ActionId;
  public String ActionName;
  public String CanEdit;
  public String Description;
  public String RateId;
  public String Rate;
  public String Cost;
  public String Hours;
  public String IsOverride;
  public String LineId;
  public String InspectionResultRefurbAllowanceGuid;

  public RefurbAction(AttributedTagNode va) {
    // A null node leaves every field null.
    if(null == va) {
      return;
    }
    Iterator iterator = va.getAttributes().iterator();
    while(iterator.hasNext()) {
      XmlAttribute a = (XmlAttribute) iterator.next();
      if(!this.setPropertyForKey(a.getName(), a.getValue())) {
        this.unknownItems.add(a);
      }
    }
  }

  /**
   * Null or empty Hours, Rate and Cost count as zero; for example Hours "1.5", Rate "40" and Cost
   * "10" give 1.5*40+10 = 70.0.
   */
  public double calculatePriceFromCostRateAndHours() {

    double retCost = 0.00;

    try {
      BigDecimal hours = new BigDecimal((null != Hours) && Hours.length() > 0 ? Hours : "0");
      BigDecimal rate = new BigDecimal((null != Rate) && Rate.length() > 0 ? Rate : "0");
      BigDecimal cost = new BigDecimal((null != Cost) && Cost.length() > 0 ? Cost : "0") ;

      // The product is taken in double, so the BigDecimal values serve only to parse the strings.
      double hrTimesRate = hours.doubleValue() * rate.doubleValue();
      retCost = hrTimesRate + cost.doubleValue();
    } catch (Exception excp) {
      // Any value BigDecimal cannot parse, such as "abc", makes the whole price 0.00 rather than a
      // partial sum.
      retCost = 0.00;
    }

    return retCost;
  }

  @Override
  protected String getPropertyNameForKey(String k) {
    if(k.equals("aId")) {
      return "ActionId";
    }
    if(k.equals("lId")) {
      return "LineId";
    }
    if(k.equals("aN")) {
      return "ActionName";
    }
    if(k.equals("de")) {
      return "Description";
    }
    if(k.equals("rI")) {
      return "RateId";
    }
    if(k.equals("rt")) {
      return "Rate";
    }
    if(k.equals("ct")) {
      return "Cost";
    }
    if(k.equals("hs")) {
      return "Hours";
    }
    if(k.equals("iO")) {
      return "IsOverride";
    }
    if(k.equals("rAG")) {
      return "InspectionResultRefurbAllowanceGuid";
    }
    if(k.equals("cE")) {
      return "CanEdit";
    }

    return null;
  }
}
