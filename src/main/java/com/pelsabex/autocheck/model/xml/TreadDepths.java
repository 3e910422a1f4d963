/*
 * Reads the attributes of the root element of an XML string into nine string fields and writes
 * them back out as a tD element. The constructor parses the string and maps each short attribute
 * onto a field through getPropertyNameForKey; getXML reverses that mapping. Attributes it did not
 * recognise are kept in unknownItems and written back, so a parse-then-serialise round trip keeps
 * them.
 */
package com.pelsabex.autocheck.model.xml;

import java.io.ByteArrayInputStream;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParserException;

import app.util.ErrorNotifier;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.AttributeList;
import app.xml.tree.XmlAttribute;
import app.xml.tree.XmlSerializer;
import app.xml.tree.XmlTreeParser;

/**
 * Tread depths components, read from and written to this XML.
 */
public class TreadDepths extends BaseXMLObject {

  public String LFId;
  public String RFId;
  public String LR1Id;
  public String RR1Id;
  public String RR2Id;
  public String LR2Id;
  public String Spare;
  public String DualWheel;
  public String IsSpareSpaceSaver;

  public TreadDepths(String xmlString) {
    // A null string leaves every field null.
    if (xmlString == null) {
      return;
    }
    try {
      XmlTreeParser parser = new XmlTreeParser();
      // getBytes() encodes the string with the platform default charset before parsing.
      ByteArrayInputStream byteStream = new ByteArrayInputStream(xmlString.getBytes());
      // Only the root element's attributes are read; its tag name is not checked and child
      // elements are ignored.
      AttributedTagNode root = (AttributedTagNode)parser.parse(byteStream);
      if (null != root) {
        Iterator iterator = root.getAttributes().iterator();
        while (iterator.hasNext()) {
          XmlAttribute attribute = (XmlAttribute) iterator.next();
          if (!this.setPropertyForKey(attribute.getName(), attribute.getValue())) {
            this.unknownItems.add(attribute);
          }
        }
      }
    } catch (XmlPullParserException excp) {
      // A parse failure is reported through ErrorNotifier and not rethrown, so the object keeps
      // whatever fields were set before the failure.
      ErrorNotifier.showError(excp);
    } catch (Exception excp) {
      ErrorNotifier.showError(excp);
    }
  }

  @Override
  protected String getPropertyNameForKey(String k) {
    if (k.equals("lF")) {
      return "LFId";
    }
    if (k.equals("rF")) {
      return "RFId";
    }
    if (k.equals("lR1")) {
      return "LR1Id";
    }
    if (k.equals("rR1")) {
      return "RR1Id";
    }
    if (k.equals("rR2")) {
      return "RR2Id";
    }
    if (k.equals("lR2")) {
      return "LR2Id";
    }
    if (k.equals("sp")) {
      return "Spare";
    }
    if (k.equals("dw")) {
      return "DualWheel";
    }
    if (k.equals("isSV")) {
      return "IsSpareSpaceSaver";
    }

    return null;
  }

  /**
   * The output root is always named tD, whatever the source element was called.
   */
  public String getXML () {

    String retVal = null;

    XmlTreeParser parser = new XmlTreeParser();
    AttributedTagNode treadNode = new AttributedTagNode("tD");
    AttributeList attrs2 = new AttributeList();

    // Null or empty values are left out, so a field set to "" does not appear in the output;
    // attributes go in the fixed order lF, rF, lR1, rR1, lR2, rR2, sp, dw, isSV.
    if ((LFId != null) && !LFId.isEmpty()) {
      attrs2.append(new XmlAttribute("lF", LFId));
    }
    if ((RFId != null) && !RFId.isEmpty()) {
      attrs2.append(new XmlAttribute("rF", RFId));
    }
    if ((LR1Id != null) && !LR1Id.isEmpty()) {
      attrs2.append(new XmlAttribute("lR1", LR1Id));
    }
    if ((RR1Id != null) && !RR1Id.isEmpty()) {
      attrs2.append(new XmlAttribute("rR1", RR1Id));
    }
    if ((LR2Id != null) && !LR2Id.isEmpty()) {
      attrs2.append(new XmlAttribute("lR2", LR2Id));
    }
    if ((RR2Id != null) && !RR2Id.isEmpty()) {
      attrs2.append(new XmlAttribute("rR2", RR2Id));
    }
    if ((Spare != null) && !Spare.isEmpty()) {
      attrs2.append(new XmlAttribute("sp", Spare));
    }
    if ((DualWheel != null) && !DualWheel.isEmpty()) {
      attrs2.append(new XmlAttribute("dw", DualWheel));
    }
    if ((IsSpareSpaceSaver != null) && !IsSpareSpaceSaver.isEmpty()) {
      attrs2.append(new XmlAttribute("isSV", IsSpareSpaceSaver));
    }

    // attributes which we have found but don't know about
    for (XmlAttribute attribute : this.unknownItems) {
      // Unknown attributes are appended after the known ones as fresh XmlAttribute copies.
      attrs2.append(new XmlAttribute(attribute.getName(), attribute.getValue()));
    }

    treadNode.setAttributes(attrs2);

    // Make a serializer for our tree, and output to a stream we can get XML from.
    XmlSerializer xs = new XmlSerializer(treadNode);
    retVal = xs.toString();

    return retVal;
  }

//  <tD lF="10" lR2="12" rF="9" rR2="9" lR1="7" rR1="8" sp="3" />


}
