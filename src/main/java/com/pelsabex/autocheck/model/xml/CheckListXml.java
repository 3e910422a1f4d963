/*
 * Converts between an XML string and a list of CheckListItem objects in both directions. The
 * constructor parses the string and builds one item per child of the root from that child's
 * attributes, and toXml walks the list and rebuilds a cLIs root holding one cLI element per item.
 * Attributes an item keeps in unknownItems are written back after its named fields. The list and
 * the item fields are public, so callers edit checkListItems directly between parsing and toXml.
 */
package com.pelsabex.autocheck.model.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import app.util.ErrorNotifier;
import app.xml.tree.AttributeList;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;
import app.xml.tree.XmlNode;
import app.xml.tree.XmlSerializer;
import app.xml.tree.XmlTreeParser;

public class CheckListXml {
    public List<CheckListItem> checkListItems = new ArrayList<CheckListItem>();

    public CheckListXml(String s) {
        if (s == null) {
            return;
        }

        try {

            XmlTreeParser parser = new XmlTreeParser();

            // getBytes encodes with the platform default charset before the parser reads the
            // bytes.
            ByteArrayInputStream is = new ByteArrayInputStream(s.getBytes());
            XmlNode rootNode = parser.parse(is);

            if (rootNode != null) {
                //Loop through all our cli nodes.
                XmlNode childNode = rootNode.getFirstChild();
                while (childNode != null) {

                    AttributedTagNode childTagNode = (AttributedTagNode)childNode;
                    AttributeList attributeList = childTagNode.getAttributes();

                    //Set our properties from the attributes.
                    CheckListItem checkListItem = new CheckListItem(attributeList);
                    checkListItems.add(checkListItem);

                    childNode = childNode.getNextSibling();
                }
            }
        }
        catch (XmlPullParserException ex) {
            // Parse or cast failures are reported, not thrown; checkListItems keeps whatever was
            // added before the failure, so a caller can end up with a partial list.
            ErrorNotifier.showError(ex);
        }
        catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }


    public String toXml() {
        new XmlTreeParser();

        //Build our root node.
        AttributedTagNode rootNode = new AttributedTagNode("cLIs");

        // previousNode tracks the last child linked so far: the first item becomes the root's
        // first child and each later one is chained as the previous node's next sibling, which
        // keeps list order in the output.
        XmlNode previousNode = null;

        for (CheckListItem checkListItem : checkListItems) {
            AttributedTagNode checkListItemNode = new AttributedTagNode("cLI");

            //Append attributes.
            AttributeList attributeList = new AttributeList();

            // A null or empty field writes no attribute at all, so the output cannot tell the two
            // apart; the named attributes are appended in the order of these lines.
            if (checkListItem.Name != null && ! checkListItem.Name.isEmpty()) { attributeList.append(new XmlAttribute("nme", checkListItem.Name)); }
            if (checkListItem.Description != null && ! checkListItem.Description.isEmpty()) { attributeList.append(new XmlAttribute("ds", checkListItem.Description)); }
            if (checkListItem.Quantity != null && ! checkListItem.Quantity.isEmpty()) { attributeList.append(new XmlAttribute("qty", checkListItem.Quantity)); }
            if (checkListItem.IsConfirmed != null && ! checkListItem.IsConfirmed.isEmpty()) { attributeList.append(new XmlAttribute("isC", checkListItem.IsConfirmed)); }
            if (checkListItem.NegativeDetails != null && ! checkListItem.NegativeDetails.isEmpty()) { attributeList.append(new XmlAttribute("nD", checkListItem.NegativeDetails)); }
            if (checkListItem.PhotoGuid != null && ! checkListItem.PhotoGuid.isEmpty()) { attributeList.append(new XmlAttribute("pG", checkListItem.PhotoGuid)); }

            //Include unknown attributes.
            for (XmlAttribute attribute : checkListItem.unknownItems) {
                // Unknown attributes follow the known ones and are copied into new XmlAttribute
                // objects rather than reusing the item's instances.
                attributeList.append(new XmlAttribute(attribute.getName(), attribute.getValue()));
            }

            //Set the node's attributes.
            checkListItemNode.setAttributes(attributeList);


            checkListItemNode.setParent(rootNode);
            if (previousNode != null) {
                previousNode.setNextSibling(checkListItemNode);
            }
            else {
                rootNode.setFirstChild(checkListItemNode);
            }
            previousNode = checkListItemNode;
        }

        //Get the xml tree for our root node.
        XmlSerializer serializer = new XmlSerializer(rootNode);
        String xml = serializer.toString();
        return xml;
    }

}
