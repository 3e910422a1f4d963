/*
 * Converts between an XML string and a list of InspectionForm objects. Parsing builds one form per
 * child element of the root from its attributes, and toXml writes an iFs root with one iF element
 * per form, in list order. Attributes held in each form's unknownItems are written back after the
 * named fields, so attributes this class does not name still pass from a parse into the written
 * output.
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

public class InspectionFormXml {
    public List<InspectionForm> forms = new ArrayList<InspectionForm>();

    public InspectionFormXml(String s) {
        // A null string yields an empty forms list, and toXml then writes an iFs root with no
        // children.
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
                    InspectionForm form = new InspectionForm(attributeList);
                    forms.add(form);

                    childNode = childNode.getNextSibling();
                }
            }
        }
        catch (XmlPullParserException ex) {
            // Failures are reported through ErrorNotifier and not rethrown, so a caller sees a
            // failed parse only as that notice plus the forms added before the failure.
            ErrorNotifier.showError(ex);
        }
        catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }


    public String toXml() {
        new XmlTreeParser();

        //Build our root node.
        AttributedTagNode rootNode = new AttributedTagNode("iFs");

        // Tail pointer for the sibling chain: the first form goes to rootNode.setFirstChild and
        // later ones hang off the previous form's next sibling.
        XmlNode previousNode = null;

        for (InspectionForm form : forms) {
            AttributedTagNode formNode = new AttributedTagNode("iF");

            //Append attributes.
            AttributeList attributeList = new AttributeList();

            // Each field is written only when non-null and non-empty; attribute order follows
            // these lines, fId first and wV last, before any unknown ones.
            if (form.FormId != null && ! form.FormId.isEmpty()) { attributeList.append(new XmlAttribute("fId", form.FormId)); }
            if (form.EntryText1Confirmation != null && ! form.EntryText1Confirmation.isEmpty()) { attributeList.append(new XmlAttribute("e1T", form.EntryText1Confirmation)); }
            if (form.EntryText2Confirmation != null && ! form.EntryText2Confirmation.isEmpty()) { attributeList.append(new XmlAttribute("e2T", form.EntryText2Confirmation)); }
            if (form.ExitText1Confirmation != null && ! form.ExitText1Confirmation.isEmpty()) { attributeList.append(new XmlAttribute("x1T", form.ExitText1Confirmation)); }
            if (form.ExitText2Confirmation != null && ! form.ExitText2Confirmation.isEmpty()) { attributeList.append(new XmlAttribute("x2T", form.ExitText2Confirmation)); }
            // IsCompleted goes out as the stored string, whereas InspectionResultXml normalizes
            // its completion flag to 1 or 0.
            if (form.IsCompleted != null && ! form.IsCompleted.isEmpty()) { attributeList.append(new XmlAttribute("isC", form.IsCompleted)); }
            if (form.WasViewed != null && ! form.WasViewed.isEmpty()) { attributeList.append(new XmlAttribute("wV", form.WasViewed)); }

            //Include unknown attributes.
            for (XmlAttribute attribute : form.unknownItems) {
                attributeList.append(new XmlAttribute(attribute.getName(), attribute.getValue()));
            }

            //Set the node's attributes.
            formNode.setAttributes(attributeList);


            formNode.setParent(rootNode);
            if (previousNode != null) {
                previousNode.setNextSibling(formNode);
            }
            else {
                rootNode.setFirstChild(formNode);
            }
            previousNode = formNode;
        }

        //Get the xml tree for our root node.
        XmlSerializer serializer = new XmlSerializer(rootNode);
        String xml = serializer.toString();
        return xml;
    }

}
