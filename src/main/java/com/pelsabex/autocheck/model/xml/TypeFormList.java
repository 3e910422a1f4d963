/*
 * Parses an XML string into TypeForm objects, one per child of the root element, in document
 * order. Parse errors are reported through ErrorNotifier, and forms keeps the entries added before
 * the failure.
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

public class TypeFormList {
    public List<TypeForm> forms = new ArrayList<TypeForm>();


    public TypeFormList(String xml) {

        try {
            XmlTreeParser parser = new XmlTreeParser();

            // A null xml makes getBytes() throw NullPointerException, which the generic catch
            // reports; forms then stays empty.
            XmlNode node = parser.parse(new ByteArrayInputStream(xml.getBytes()));

            if (null != node) {
                for (node = node.getFirstChild(); node != null; node = node.getNextSibling()) {
                    // A non-tag child fails this cast, and the remaining siblings are skipped.
                    AttributedTagNode tag = (AttributedTagNode) node;

                    AttributeList attrs = tag.getAttributes();

                    TypeForm tf = new TypeForm(attrs);

                    this.forms.add(tf);
                }
            }
        } catch (XmlPullParserException e) {
            ErrorNotifier.showError(e);
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }
}
