package com.pelsabex.autocheck.model.xml;

import java.util.Iterator;

import app.util.StringUtils;
import app.xml.tree.AttributeList;
import app.xml.tree.XmlAttribute;

public class TypeForm extends BaseXMLObject
{
  public String FormId;
  public String EntryText;
  public String EntryText2;
  public String ExitText;
  public String ExitText2;
  public String RoleSecurity;

  /**
   * fa must not be null. Rejected attributes go to unknownItems.
   */
  public TypeForm(AttributeList fa)
  { 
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
  
  /**
   * Use this to find out if form is available for a role.
   * @param role the role to check
   * @return True if form is available for this role to see. 
   */
  public boolean canBeSeenByRole (String role) {
    if (StringUtils.isEmpty(RoleSecurity)) return true; // empty means everyone let them see.
    if (StringUtils.isEmpty(role)) return false; // something in role string but no role value passed in. bail.
    
    // Entries are not trimmed, but matching ignores case. RoleSecurity "admin, user" matches role
    // "ADMIN" but not "user", because the second entry is " user".
    String array[] = RoleSecurity.split(",");
    for (String r : array) { // form could have many roles to whitelist.
      if (r.equalsIgnoreCase(role)) return true;
    }
    
    return false;
  }

  /**
   * Keys are case-sensitive. "fId" also appears in VehicleFeature, where it fills a different
   * field.
   */
  @Override
  protected String getPropertyNameForKey(String k)
  {
    if(k.equals("fId"))
    {
      return "FormId";
    }
    if(k.equals("enT"))
    {
      return "EntryText";
    }
    if(k.equals("enT2"))
    {
      return "EntryText2";
    }
    if(k.equals("exT"))
      {
        return "ExitText";
      }
    if(k.equals("exT2"))
      {
        return "ExitText2";
      }
    if(k.equals("roleSec"))
      {
        return "RoleSecurity";
      }

    return null;
  }
}
