/*
 * Builds one inspection result component from an XML node: its own attributes fill the string
 * fields, and its child groups rCms, rPs and rAs are read into lists of ResultComment, RefurbPart
 * and RefurbAction. Each nested object parses its own node the same way, keeping its unmatched
 * attributes in its own unknownItems. Approved is stored as a string and read or written as a
 * boolean through ApprovedBool and ApprovedBoolSet.
 */
package com.pelsabex.autocheck.model.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;

public class ResultComponent extends BaseXMLObject
  {
    public String TypeResultCodeId;
    public String ComponentId;
    public String ComponentName;
    public String ParentComponentId;
    public String ParentComponentName;
    public String SubCategory;
    public String PreviousTotalCost;
    public String PreviousTypeResultCodeId;
    public String IsComplete;
    public String RecommendRepair;
    public String PreExisting;
    public String FreeTextComments;
    /**
     * These three lists are filled from the entries under the rCms, rPs and rAs child groups
     * respectively.
     */
    public List<ResultComment> ResultCommentList;
    public List<RefurbPart> RefurbPartList;
    public List<RefurbAction> RefurbActionList;
    public String PhotoGuids;
    public String LinkedComboKey;
    public String ResultComponentId;
    public String ParentResultId;
    public String CreatedOn;
    public String ResultAuxData;
    public String Approved;

    public ResultComponent(AttributedTagNode vc)
      {
        // A null node returns before the three lists are created, so they stay null; with a node
        // they are always non-null, even when empty.
        if(null == vc)
          {
            return;
          }
        this.ResultCommentList = new ArrayList<ResultComment>();
        this.RefurbPartList = new ArrayList<RefurbPart>();
        this.RefurbActionList = new ArrayList<RefurbAction>();

        // Only this node's own unmatched attributes go into this object's unknownItems; each child
        // object keeps its own.
        Iterator iterator = vc.getAttributes().iterator();
        while(iterator.hasNext())
          {
            XmlAttribute a = (XmlAttribute) iterator.next();
            if(!this.setPropertyForKey(a.getName(), a.getValue()))
              {
                this.unknownItems.add(a);
              }
          }

        // if there are children, parse them

        AttributedTagNode n = (AttributedTagNode) vc.getFirstChild();
        // Only direct children named rCms, rPs or rAs are read; any other child name is skipped,
        // and each group's entries are appended in sibling order.
        if(null != n)
          {
            do
              {
                if(n.getName().equals("rCms"))
                  {
                    AttributedTagNode n2 = (AttributedTagNode) n.getFirstChild();
                    if(null != n2)
                      {
                        do
                          {
                            // Each entry under rCms becomes a ResultComment regardless of its own
                            // tag name.
                            ResultComment vcm = new ResultComment(n2);
                            this.ResultCommentList.add(vcm);
                            n2 = (AttributedTagNode) n2.getNextSibling();
                          }
                        while(null != n2);
                      }
                  }
                else if(n.getName().equals("rPs"))
                  {
                    AttributedTagNode n2 = (AttributedTagNode) n.getFirstChild();
                    if(null != n2)
                      {
                        do
                          {
                            // Each entry under rPs becomes a RefurbPart in the same way.
                            RefurbPart prt = new RefurbPart(n2);
                            this.RefurbPartList.add(prt);
                            n2 = (AttributedTagNode) n2.getNextSibling();
                          }
                        while(null != n2);
                      }
                  }
                else if(n.getName().equals("rAs"))
                  {
                    AttributedTagNode n2 = (AttributedTagNode) n.getFirstChild();
                    if(null != n2)
                      {
                        do
                          {
                            // Each entry under rAs becomes a RefurbAction, which can later price
                            // itself from its hours, rate and cost.
                            RefurbAction act = new RefurbAction(n2);
                            this.RefurbActionList.add(act);
                            n2 = (AttributedTagNode) n2.getNextSibling();
                          }
                        while(null != n2);
                      }
                  }

                // Advance to the next group node; the loop ends when there is no further sibling.
                n = (AttributedTagNode) n.getNextSibling();
              }
            while(null != n);
          }
      }

    public boolean ApprovedBool()
      {
        // Only the exact string "1" counts as approved; null, "0", "true" or any other text gives
        // false.
        if((null != this.Approved) && this.Approved.equals("1"))
          {
            return true;
          }
        return false;
      }

    public void ApprovedBoolSet(boolean v)
      {
        // Writes "1" or "0", so ApprovedBool reads back the value set here.
        this.Approved = v ? "1" : "0";
      }

    /**
     * Maps the node's short attribute names to field names; keys not listed return null.
     */
    @Override
    protected String getPropertyNameForKey(String k)
      {
        if(k.equals("cId"))
          {
            return "ComponentId";
          }
        if(k.equals("cN"))
          {
            return "ComponentName";
          }
        if(k.equals("pCId"))
          {
            return "ParentComponentId";
          }
        if(k.equals("pCN"))
          {
            return "ParentComponentName";
          }
        if(k.equals("tRCId"))
          {
            return "TypeResultCodeId";
          }
        if(k.equals("sC"))
          {
            return "SubCategory";
          }
        if(k.equals("pTC"))
          {
            return "PreviousTotalCost";
          }
        if(k.equals("pTRCId"))
          {
            return "PreviousTypeResultCodeId";
          }
        if(k.equals("iC"))
          {
            return "IsComplete";
          }
        if(k.equals("rR"))
          {
            return "RecommendRepair";
          }
        if(k.equals("pE"))
          {
            return "PreExisting";
          }
        if(k.equals("fTC"))
          {
            return "FreeTextComments";
          }
        if(k.equals("pGs"))
          {
            return "PhotoGuids";
          }
        if(k.equals("lCK"))
          {
            return "LinkedComboKey";
          }
        if(k.equals("rCId"))
          {
            return "ResultComponentId";
          }
        if(k.equals("crOn"))
          {
            return "CreatedOn";
          }
        if(k.equals("aDR"))
          {
            return "ResultAuxData";
          }
        // apvd is the attribute behind ApprovedBool and ApprovedBoolSet.
        if(k.equals("apvd"))
          {
            return "Approved";
          }

        return null;
      }
  }
