/*
 * Converts between XML and a list of VehicleFeature objects. The constructor parses each child of
 * the root into a feature, and toXmlString rebuilds a "vFs" root with one "vF" child per feature,
 * writing only the non-empty named fields plus any attributes held in unknownItems. Parse errors
 * are reported through ErrorNotifier and leave the features read up to that point.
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

public class VehicleFeatureList {
    public List<VehicleFeature> features = new ArrayList<VehicleFeature>();

    public VehicleFeatureList(String xml) {
        // Only null is short-circuited; an empty string still goes to the parser, and any
        // resulting error is reported by the catch blocks.
        if(xml == null) {
            return;
        }

        try {
            XmlTreeParser parser = new XmlTreeParser();

            XmlNode node = parser.parse(new ByteArrayInputStream(xml.getBytes()));

            if (null != node) {
                for (node = node.getFirstChild(); node != null; node = node.getNextSibling()) {
                    AttributedTagNode tag = (AttributedTagNode) node;

                    AttributeList attrs = tag.getAttributes();

                    VehicleFeature vf = new VehicleFeature(attrs);

                    this.features.add(vf);
                }
            }
        } catch (XmlPullParserException e) {
            ErrorNotifier.showError(e);
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }

    public String toXmlString() {

        XmlTreeParser parser = new XmlTreeParser();

        // The tree is assembled by hand here; an empty features list serialises to a "vFs" element
        // with no children.
        AttributedTagNode parent = new AttributedTagNode("vFs");

        AttributedTagNode last = null;

        for(VehicleFeature vf: this.features) {
            AttributedTagNode structNode = new AttributedTagNode("vF");

            AttributeList attrs = new AttributeList();

            // Null or empty fields produce no attribute, so an empty value is written the same way
            // as a missing one.
            if (vf.FeatureId != null && !vf.FeatureId.isEmpty()) {
                attrs.append(new XmlAttribute("fId", vf.FeatureId));
            }

            if (vf.Price != null && !vf.Price.isEmpty()) {
                attrs.append(new XmlAttribute("pc", vf.Price));
            }

            if (vf.Description != null && !vf.Description.isEmpty()) {
                attrs.append(new XmlAttribute("ds", vf.Description));
            }

            if (vf.AdditionalDescription != null && !vf.AdditionalDescription.isEmpty()) {
                attrs.append(new XmlAttribute("aD", vf.AdditionalDescription));
            }

            if (vf.IsStandard != null && !vf.IsStandard.isEmpty()) {
                attrs.append(new XmlAttribute("isS", vf.IsStandard));
            }

            if (vf.IsMissing != null && !vf.IsMissing.isEmpty()) {
                attrs.append(new XmlAttribute("isM", vf.IsMissing));
            }

            // Entries from unknownItems are copied as new attributes after the named ones, so
            // attributes carried in that list are written back out.
            for (XmlAttribute xa: vf.unknownItems) {
                attrs.append(new XmlAttribute(xa.getName(), xa.getValue()));
            }

            structNode.setAttributes(attrs);

            structNode.setParent(parent);

            // The first feature becomes the parent's first child and each later one is chained
            // through last, so the child order matches the features list.
            if(last!=null) {
                last.setNextSibling(structNode);
            } else {
                parent.setFirstChild(structNode);
            }

            last = structNode;
        }

        // Serialisation starts from the "vFs" root, so its children are reached only through the
        // first-child and sibling links set above.
        XmlSerializer serializer = new XmlSerializer(parent);

        return serializer.toString();
    }
}
