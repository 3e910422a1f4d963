package com.pelsabex.autocheck.model.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.StringUtils;
import app.xml.tree.AttributeList;
import app.xml.tree.XmlAttribute;

/**
 * Flag accessors below read the raw attribute strings. A flag counts as set only when its value is
 * "1" (any case), so null, "", "0" or "true" all read as off.
 */
public class ProductConfigItem extends BaseXMLObject {

  public String AllowMultipleLicences;
  public String CaptureLicenceEveryInspection;
  public String Config;
  public String ContactTypeCode;
  public String Control;
  public String Field;
  public String ItemTypeCode;
  public String Line1;
  public String Line2;
  public String Line3;
  public String Name;
  public String NeedsLicence;
  public String Ordinal;
  public String Quality;
  public String Ratio;
  public String Size;
  public String SortAllBy;
  public String Source;
  public String SecondId;
  public String SecondIdMandatory;
  public String ScanLicenceCode;
  public String FilterCode;
  public String FilterLabel;
  public String MustChoose;
  public String Mandatory;
  public String UsePhotos;
  public String ScanOn;

  /**
   * attrs must not be null. Attributes that setPropertyForKey rejects are kept in unknownItems
   * rather than dropped.
   */
  public ProductConfigItem(AttributeList attrs) {
    Iterator iterator = attrs.iterator();
    while (iterator.hasNext()) {
      XmlAttribute a = (XmlAttribute) iterator.next();
      if (!setPropertyForKey(a.getName(), a.getValue())) {
        unknownItems.add(a);
      }
    }
  }

  /**
   * @return true if item is linked to lead and needs licence, and the right flag is set.
   */
  public boolean AllowMultipleLicemcesToBeCaptured() {
    // Needs the whole licence chain (prereq type, Config "contact" and NeedsLicence "1") before
    // the multiple flag is looked at.
    return LinkedToLeadNeedsValidLicence() && "1".equalsIgnoreCase(this.AllowMultipleLicences);
  }

  /**
   * @return true if the scan should be allowed on create
   */
  public boolean AllowScanOnCreate() {
    // Substring match that ignores case: ScanOn "Create|Search" turns on both create and search
    // scanning. Non-prereq items never scan.
    return this.IsPrereq() && !StringUtils.isEmpty(ScanOn) && ScanOn.toLowerCase().indexOf("create") > -1;
  }

  /**
   * @return true if the scan should be allowed on search
   */
  public boolean AllowScanOnSearch() {
    return this.IsPrereq() && !StringUtils.isEmpty(ScanOn) && ScanOn.toLowerCase().indexOf("search") > -1;
  }

  /**
   * @return true if item is linked to lead and needs licence, and the right flag is set.
   */
  public boolean AreLicencesCapturedEveryInspection() {
    // Uses the same licence chain as AllowMultipleLicemcesToBeCaptured. The flag is filled from
    // the "mustsee" attribute.
    return LinkedToLeadNeedsValidLicence() && "1".equalsIgnoreCase(CaptureLicenceEveryInspection);
  }

  public boolean IsDamage() {
    return "damage".equalsIgnoreCase(ItemTypeCode);
  }

  /**
   * @return true if item is a type code of prereq.
   */
  public boolean IsPrereq() {
    return "prereq".equalsIgnoreCase(ItemTypeCode);
  }

  /**
   * @return true if item is IsPrereq and config says to link it to the lead.
   */
  public boolean IsPrereqLinkedToLead() {
    return this.IsPrereq() && "contact".equalsIgnoreCase(Config);
  }

  /**
   * @return true if item is IsPrereq and config says vehicle.
   */
  public boolean IsPrereqNeedsVehicle() {
    return this.IsPrereq() && "vehicle".equalsIgnoreCase(Config);
  }

  /**
   * @return true if IsPrereq and config flag says us vin.
   */
  public boolean IsPrereqUSVin() {
    return this.IsPrereq() && "usvin".equalsIgnoreCase(Config);
  }

  public boolean IsSecondIdMandatory() {
    // Mandatory implies required: SecondIdMandatory "1" does nothing unless SecondId is also "1"
    // on a licence-linked prereq.
    return this.IsSecondIdRequired() && "1".equalsIgnoreCase(SecondIdMandatory);
  }

  /**
   * Tells if the Second ID is required. Only on prereq items linked to the lead
   * that need a licence.
   * @return true if flag is set to 1. Else false.
   */
  public boolean IsSecondIdRequired() {
    return this.LinkedToLeadNeedsValidLicence() && "1".equalsIgnoreCase(SecondId);
  }

  /**
   * @return true if IsPrereq and Config says contact AND the wrapped XML has a value
   * for the flag 'NeedsLicence', which is set to 1.
   */
  public boolean LinkedToLeadNeedsValidLicence() {
    return IsPrereqLinkedToLead() && "1".equalsIgnoreCase(this.NeedsLicence);
  }

  /**
   * Splits on "|" without trimming. Inner empty pieces stay and trailing ones are dropped by
   * String.split, so "a||b|" gives [a, "", b]. Null or empty gives a new empty list.
   */
  public ArrayList<String> SortAllByAsArray() {
    ArrayList<String> array = new ArrayList<String>();

    if (StringUtils.isEmpty(this.SortAllBy)) {
      return array;
    }

    String[] items = this.SortAllBy.split("\\|");
    for (String it : items) {
      array.add(it);
    }

    return array;
  }

  public boolean doesChooseUserBranchStartBlank() {
    return this.isPrereqBranch() && "1".equalsIgnoreCase(MustChoose);
  }

  /**
   * Works like SortAllByAsArray, but each piece is trimmed: " vin | reg " gives [vin, reg].
   */
  public List<String> getMandatorySearchFieldKeys () {
    ArrayList<String> array = new ArrayList<String>();
    if (!StringUtils.isEmpty(Field)) {
      String[] pieces = Field.split("\\|");
      for (String s : pieces) {
        array.add(s.trim());
      }
    }
    return array;
  }

  /**
   * Keys are matched case-sensitively. Each returned string is the exact name of a public field
   * above, so renaming a field means changing its string here too.
   */
  @Override
  protected String getPropertyNameForKey(String k) {
    if (k.equals("type")) {
      return "ItemTypeCode";
    }

    if (k.equals("contacttype")) {
      return "ContactTypeCode";
    }

    if (k.equals("size")) {
      return "Size";
    }

    if (k.equals("quality")) {
      return "Quality";
    }

    if (k.equals("field")) {
      return "Field";
    }

    if (k.equals("control")) {
      return "Control";
    }

    if (k.equals("config")) {
      return "Config";
    }

    if (k.equals("name")) {
      return "Name";
    }

    if (k.equals("line1")) {
      return "Line1";
    }

    if (k.equals("line2")) {
      return "Line2";
    }

    if (k.equals("line3")) {
      return "Line3";
    }

    if (k.equals("ordinal")) {
      return "Ordinal";
    }

    if (k.equals("ratio")) {
      return "Ratio";
    }

    if (k.equals("source")) {
      return "Source";
    }

    if (k.equals("filtercode")) {
      return "FilterCode";
    }
    if (k.equals("filterlabel")) {
      return "FilterLabel";
    }
    if (k.equals("sortallby")) {
      return "SortAllBy";
    }

    if (k.equals("scanlicence")) {
      return "ScanLicenceCode";
    }

    if (k.equals("needslicence")) {
      return "NeedsLicence";
    }

    // This attribute name differs from the field it fills.
    if (k.equals("mustsee")) {
      return "CaptureLicenceEveryInspection";
    }

    if (k.equals("multiple")) {
      return "AllowMultipleLicences";
    }

    if (k.equals("secondid")) {
      return "SecondId";
    }

    if (k.equals("secondidmandatory")) {
      return "SecondIdMandatory";
    }

    if (k.equals("mustchoose")) {
      return "MustChoose";
    }

    if (k.equals("mandatory")) {
      return "Mandatory";
    }

    if (k.equals("usephotos")) {
      return "UsePhotos";
    }

    if (k.equals("scanon")) {
      return "ScanOn";
    }

    return null;
  }

  /**
   * @return True if item is a branch prereq and the Mandatory flag is set to 1.
   */
  public boolean isChooseUserBranchValueMandatory() {
    return this.isPrereqBranch() && "1".equalsIgnoreCase(this.Mandatory);
  }

  /**
   * Checked on the type code alone, with no IsPrereq condition.
   */
  public boolean isMandatoryCreateLeadFields () {
    return "mandatorycreatefields".equalsIgnoreCase(this.ItemTypeCode);
  }

  /**
   * @return True if item is prereq and config says branch.
   */
  public boolean isPrereqBranch() {
    return this.IsPrereq() && "branch".equalsIgnoreCase(Config);
  }

}
