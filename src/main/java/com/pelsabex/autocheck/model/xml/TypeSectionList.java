/*
 * Parses an XML string into TypeSection objects, one per child of the root element, kept in
 * document order in sections. Null or empty input leaves the list empty without any report, while
 * parse errors are shown through ErrorNotifier.
 */
package com.pelsabex.autocheck.model.xml;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

import app.util.ErrorNotifier;
import app.util.StringUtils;
import app.xml.tree.AttributeList;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlNode;
import app.xml.tree.XmlTreeParser;

public class TypeSectionList {
    public List<TypeSection> sections = new ArrayList<TypeSection>();


    public TypeSectionList(String xml) {

        try {
            // Empty input is skipped silently, unlike malformed XML, which reaches the catch
            // blocks and is reported.
            if (!StringUtils.isEmpty(xml)) {
                XmlTreeParser parser = new XmlTreeParser();

                XmlNode node = parser.parse(new ByteArrayInputStream(xml.getBytes()));

                if (null != node) {
                    for (node = node.getFirstChild(); node != null; node = node.getNextSibling()) {
                        // A child that is not an attributed tag throws ClassCastException here;
                        // the generic catch reports it, and the sections already added are kept.
                        AttributedTagNode tag = (AttributedTagNode) node;

                        AttributeList attrs = tag.getAttributes();

                        TypeSection ts = new TypeSection(attrs);

                        this.sections.add(ts);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            ErrorNotifier.showError(e);
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
    }
}
