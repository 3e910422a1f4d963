/*
 * Turns a pipe-separated list of comma-separated field groups into a map from each field key to
 * the group it belongs to, so a caller can ask which fields are alternatives for a given field.
 * Keys are trimmed and empty pieces skipped; a null or empty input leaves the map empty.
 */
package com.pelsabex.autocheck.model.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import app.util.StringUtils;

public class ProductConfigLeadCreate extends BaseXMLObject implements Serializable {

  private HashMap<String, ArrayList<String>> mMandatoryFieldsInORedGroups = new HashMap<String, ArrayList<String>>();

  public ProductConfigLeadCreate(String xMandatoryFieldsForOutcomeXmlValue) {
    HashMap<String, ArrayList<String>> retMap = new HashMap<String, ArrayList<String>>();
    HashMap<String, ArrayList<String>> linkedMap = new HashMap<String, ArrayList<String>>();

    if (!StringUtils.isEmpty(xMandatoryFieldsForOutcomeXmlValue)) {
      String pieces[] = xMandatoryFieldsForOutcomeXmlValue.split("\\|"); // delimit groups by pipe
      for (String group :pieces) {
        if (!StringUtils.isEmpty(group)) {
          ArrayList<String> fields = new ArrayList<String>();
          String fieldsArray[] = group.split("\\,"); // delimit fields by comma
          for (String field : fieldsArray) {
            String fieldKey = field.trim();
            if (!StringUtils.isEmpty(fieldKey)) {
              // Duplicates within one group are dropped, so "a, a,b" yields the group [a, b].
              if (!fields.contains(fieldKey)) {
                fields.add(fieldKey);
              }
            }
          }

          // if more than one field in group, link them up.
          if (fields.size() > 1) {
            for (String fieldString : fields) {
              // Every member of a multi-field group maps to the same list instance, and a later
              // group naming the same field replaces the earlier mapping.
              linkedMap.put(fieldString, fields);
            }
          } else {
            // otherwise just store it.
            if (fields.size() > 0) {
              // A single-field group is keyed by its one trimmed field.
              retMap.put(fields.get(0), fields);
            }
          }
        }
      }

      // Single-field groups take priority here: for "a|a,b" the result is a->[a] and b->[a,b].
      for (String key : linkedMap.keySet()) {
        if (!retMap.containsKey(key)) {
          retMap.put(key, linkedMap.get(key));
        }
      }

      mMandatoryFieldsInORedGroups = retMap;
    }
  }

  public Collection<ArrayList<String>> getAllGroupsOfFields() {
    // A group of n fields appears n times here, once per member key.
    return this.mMandatoryFieldsInORedGroups.values();
  }

  public List<String> getORedMandatoryFieldsForField (String outcomeKeyCode) {
    if (!StringUtils.isEmpty(outcomeKeyCode) && this.mMandatoryFieldsInORedGroups.containsKey(outcomeKeyCode)) {
      return this.mMandatoryFieldsInORedGroups.get(outcomeKeyCode);
    } else {
      return new ArrayList<String>();
    }
  }


}
