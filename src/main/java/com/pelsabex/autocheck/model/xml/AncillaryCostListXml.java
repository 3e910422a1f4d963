/*
 * Parses an XML string into a list of AncillaryCost objects, with one object for each child
 * element of the root, each built only from that element's attributes. Nothing in this class
 * writes the list back to XML.
 */
package com.pelsabex.autocheck.model.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import app.util.ErrorNotifier;
import app.xml.tree.AttributeList;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlNode;
import app.xml.tree.XmlTreeParser;

public class AncillaryCostListXml {
    public List<AncillaryCost> costs = new ArrayList<AncillaryCost>();

    public AncillaryCostListXml(String s) {
        // A null string leaves costs empty rather than failing.
        if (s == null) {
            return;
        }

        try {
            XmlTreeParser parser = new XmlTreeParser();

            ByteArrayInputStream is = new ByteArrayInputStream(s.getBytes());
            XmlNode rootNode = parser.parse(is);

            if (rootNode != null) {
                //Loop through all child nodes.
                XmlNode childNode = rootNode.getFirstChild();
                while (childNode != null) {

                    AttributedTagNode childTagNode = (AttributedTagNode)childNode;
                    AttributeList attributeList = childTagNode.getAttributes();

                    //Set our properties from the attributes.
                    AncillaryCost cost = new AncillaryCost(attributeList);
                    costs.add(cost);

                    childNode = childNode.getNextSibling();
                }
            }

        }
        catch (XmlPullParserException ex) {
            // Any failure is reported and not rethrown, including a ClassCastException from a
            // child that is not an AttributedTagNode; costs keeps the items added before it.
            ErrorNotifier.showError(ex);
        }
        catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

}
