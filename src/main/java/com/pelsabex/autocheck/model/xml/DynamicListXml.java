/*
 * Holds a list of DynamicListItem rows, each a line id plus a list of key/value LookupOption
 * pairs, and converts it to and from XML. The constructor builds each item from its child element
 * and then reads the lId attribute into LineId; toXml writes a dLIs root with one dLI per item and
 * one dV child per pair. setDataValue edits a single pair on a row, creating a new row when no id
 * is given, and relies on nextLineId to pick a fresh id.
 */
package com.pelsabex.autocheck.model.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import dialogs.LookupOption;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import app.xml.tree.AttributeList;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;
import app.xml.tree.XmlNode;
import app.xml.tree.XmlSerializer;
import app.xml.tree.XmlTreeParser;

public class DynamicListXml {
    public List<DynamicListItem> dynamicListItems = new ArrayList<DynamicListItem>();

    public DynamicListXml(String s) {
        if (s == null) {
            return;
        }

        try {
            XmlTreeParser parser = new XmlTreeParser();

            ByteArrayInputStream is = new ByteArrayInputStream(s.getBytes());
            AttributedTagNode rootNode = (AttributedTagNode) parser.parse(is);

            if (rootNode != null) {
                //Loop through all child nodes.
                XmlNode childNode = rootNode.getFirstChild();
                while (childNode != null) {

                    AttributedTagNode childTagNode = (AttributedTagNode)childNode;

                    //Set our properties from the node.
                    DynamicListItem dlsItem = new DynamicListItem(childTagNode);

                    AttributeList attributeList = childTagNode.getAttributes();
                    Iterator iterator = attributeList.iterator();
                    while (iterator.hasNext()) {
                        XmlAttribute attribute = (XmlAttribute) iterator.next();
                        String name = attribute.getName();

                        if (name.equals("lId")) {
                            // A non-numeric lId throws NumberFormatException, which the generic
                            // catch reports; parsing stops there and only the rows added before it
                            // remain.
                            dlsItem.LineId = Integer.parseInt(attribute.getValue());
                        }
                    }

                    dynamicListItems.add(dlsItem);

                    childNode = childNode.getNextSibling();
                }
            }

        }
        catch (XmlPullParserException ex) {
            ErrorNotifier.showError(ex);
        }
        catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }


    /**
     * Returns one more than the largest LineId present, never less than 1: rows 3 and 7 give
     * max(4,1)=4 then max(8,4)=8, and an empty list gives 1. Gaps left by removed rows are not
     * reused.
     */
    public int nextLineId() {
        int nextLineId = 1;
        for (DynamicListItem dynamicListItem : dynamicListItems) {
            nextLineId = Math.max(dynamicListItem.LineId + 1, nextLineId);
        }
        return nextLineId;
    }

    public String toXml() {
        new XmlTreeParser();

        //Build our root node.
        AttributedTagNode rootNode = new AttributedTagNode("dLIs");

        XmlNode previousNode = null;

        for (DynamicListItem dynamicListItem : dynamicListItems) {

            AttributedTagNode itemNode = new AttributedTagNode("dLI");

            //Append LineId attribute.
            AttributeList attributeList = new AttributeList();
            // lId is always written, even when it is 0, so every row carries its id into the next
            // parse.
            attributeList.append(new XmlAttribute("lId", String.valueOf(dynamicListItem.LineId)));

            //Include unknown attributes.
            for (XmlAttribute attribute : dynamicListItem.unknownItems) {
                attributeList.append(new XmlAttribute(attribute.getName(), attribute.getValue()));
            }

            //Set the node's attributes.
            itemNode.setAttributes(attributeList);

            XmlNode previousDvNode = null;

            //Append data name/value nodes.
            for (LookupOption dataValueItem : dynamicListItem.DataList) {
                AttributedTagNode dvNode = new AttributedTagNode("dV");

                //Append Name/Value attribute.
                AttributeList dvAttributeList = new AttributeList();
                // Each dV element carries one attribute whose name is the pair's key and whose
                // value is the pair's value, so a key has to be a valid XML attribute name for the
                // output to parse again.
                dvAttributeList.append(new XmlAttribute(dataValueItem.getKey(), dataValueItem.getValue()));
                dvNode.setAttributes(dvAttributeList);

                dvNode.setParent(itemNode);
                if (previousDvNode != null) {
                    previousDvNode.setNextSibling(dvNode);
                }
                else {
                    itemNode.setFirstChild(dvNode);
                }
                previousDvNode = dvNode;
            }

            itemNode.setParent(rootNode);
            if (previousNode != null) {
                previousNode.setNextSibling(itemNode);
            }
            else {
                rootNode.setFirstChild(itemNode);
            }
            previousNode = itemNode;
        }

        //Get the xml tree for our root node.
        XmlSerializer serializer = new XmlSerializer(rootNode);
        String xml = serializer.toString();
        return xml;
    }



    /**
     * Sets key to value on the row whose LineId equals lineId and returns that id. With lineId
     * null, a row numbered by nextLineId() is appended first and the loop below then finds it:
     * rows 1 and 2 give a new row 3 and a return of 3. An unknown lineId changes nothing and is
     * returned as given.
     */
    public int setDataValue(String key, String value, Integer lineId) {
        if (lineId == null) {
            //Append a new item to the list.
            DynamicListItem newItem = new DynamicListItem(null);
            newItem.LineId = nextLineId();
            dynamicListItems.add(newItem);
            lineId = newItem.LineId;
        }

        //Find our matching line id.
        for (DynamicListItem dynamicListItem : dynamicListItems) {
            if (dynamicListItem.LineId == lineId) {
                //Remove a previous value of this key.
                for (LookupOption ditem : dynamicListItem.DataList) {
                    // Keys match case-insensitively and only the first match is removed; the break
                    // also ends the iteration right after the removal, so the loop never continues
                    // over the changed list.
                    if (ditem.getKey().equalsIgnoreCase(key)) {
                        dynamicListItem.DataList.remove(ditem);
                        break;
                    }
                }

                //Append the non-null/blank value.
                if (! StringUtils.isEmpty(value)) {
                    dynamicListItem.DataList.add(new LookupOption(key, value));
                }

                return lineId;
            }
        }
        return lineId;
    }
}
