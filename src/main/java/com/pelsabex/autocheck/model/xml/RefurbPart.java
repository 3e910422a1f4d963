/*
 * Holds one refurbished part read from an XML node, copying each short attribute name onto its
 * field through getPropertyNameForKey and keeping unmatched attributes in unknownItems.
 */
package com.pelsabex.autocheck.model.xml;

import java.util.Iterator;

import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;

public class RefurbPart extends BaseXMLObject {
  public String CanEdit;
  public String PartDescription;
  public String PartId;
  public String PartPrice;
  public String IsOverride;
  public String LineId;

  public RefurbPart(AttributedTagNode vp) {
    // A null node leaves all fields null.
    if(null == vp) {
      return;
    }
    Iterator iterator = vp.getAttributes().iterator();
    while(iterator.hasNext()) {
      XmlAttribute a = (XmlAttribute) iterator.next();
      if(!this.setPropertyForKey(a.getName(), a.getValue())) {
        this.unknownItems.add(a);
      }
    }
  }

  @Override
  protected String getPropertyNameForKey(String k) {
    if(k.equals("pId")) {
      return "PartId";
    }
    if(k.equals("pD")) {
      return "PartDescription";
    }
    if(k.equals("pP")) {
      return "PartPrice";
    }
    // The short keys iO, cE and lId are the same keys RefurbAction uses for its matching fields.
    if(k.equals("iO")) {
      return "IsOverride";
    }
    if(k.equals("cE")) {
      return "CanEdit";
    }
    if(k.equals("lId")) {
      return "LineId";
    }

    return null;
  }
}
