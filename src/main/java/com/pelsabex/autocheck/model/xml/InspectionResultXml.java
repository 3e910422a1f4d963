/*
 * Converts between an XML string and a list of InspectionResult objects, each holding nested
 * result components with comments, refurbishment parts and actions. The constructor escapes & and
 * ? in the input, parses it, and hands each child element of the root, subtree included, to the
 * InspectionResult constructor. toXml rebuilds the tree top-down: a ress root, one res per result,
 * and under it a reCs element whose reC children get rCms, rPs and rAs groups from the private
 * append helpers. Each element writes its unknownItems after its known attributes.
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

public class InspectionResultXml {
    public List<InspectionResult> results = new ArrayList<InspectionResult>();

    public InspectionResultXml(String s) {
        // A null string leaves results empty.
        if (s == null) {
            return;
        }

        try {
            XmlTreeParser parser = new XmlTreeParser();

            //Replace & and ? characters in our string with xml encoded chars.
            String parsedString = s.replaceAll("&", "&amp;").replaceAll("\\?", "&#63;");

            // In the replacements above, & must go first. Doing ? first would add the & of
            // "&#63;", which the & step would then turn into "&amp;#63;". Every & is replaced, so
            // an entity already in the input, such as "&lt;", reaches the parser as "&amp;lt;".
            // The ? pattern is escaped because ? is a regex metacharacter. getBytes encodes with
            // the platform default charset.
            ByteArrayInputStream is = new ByteArrayInputStream(parsedString.getBytes());
            XmlNode rootNode = parser.parse(is);

            if (rootNode != null) {
                //Loop through all our res nodes.
                XmlNode childNode = rootNode.getFirstChild();
                while (childNode != null) {

                    AttributedTagNode childTagNode = (AttributedTagNode)childNode;

                    //Set our properties from the node.
                    InspectionResult result = new InspectionResult(childTagNode);
                    results.add(result);

                    childNode = childNode.getNextSibling();
                }
            }

        }
        catch (XmlPullParserException ex) {
            // Parse and cast failures are reported, not thrown; results keeps the entries added
            // before the failure.
            ErrorNotifier.showError(ex);
        }
        catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }


    /**
     * Adds an rAs group holding one rA element per refurbishment action, in list order, as the
     * last child of parentNode. A null or empty RefurbActionList adds nothing, so no empty rAs
     * element is written.
     */
    private void appendRefurbActions(ResultComponent component, AttributedTagNode parentNode) {

        if (component.RefurbActionList != null && component.RefurbActionList.size() > 0){
            AttributedTagNode rAsNode = new AttributedTagNode("rAs");
            // previousChildNode is the tail of the rA chain: the first rA becomes the first child
            // of rAs and later ones are linked as next siblings.
            XmlNode previousChildNode = null;

            for (RefurbAction item : component.RefurbActionList) {
                AttributedTagNode rANode = new AttributedTagNode("rA");

                //Append attributes.
                AttributeList attributeList = new AttributeList();
                // Each action field is written only when non-null and non-empty, in the order of
                // these lines, with unknown attributes after them.
                if (item.ActionId != null && !item.ActionId.isEmpty()) { attributeList.append(new XmlAttribute("aId", item.ActionId)); }
                if (item.LineId != null && !item.LineId.isEmpty()) { attributeList.append(new XmlAttribute("lId", item.LineId)); }
                if (item.ActionName != null && !item.ActionName.isEmpty()) { attributeList.append(new XmlAttribute("aN", item.ActionName)); }
                if (item.Description != null && !item.Description.isEmpty()) { attributeList.append(new XmlAttribute("de", item.Description)); }
                if (item.RateId != null && !item.RateId.isEmpty()) { attributeList.append(new XmlAttribute("rI", item.RateId)); }
                if (item.Rate != null && !item.Rate.isEmpty()) { attributeList.append(new XmlAttribute("rt", item.Rate)); }
                if (item.Cost != null && !item.Cost.isEmpty()) { attributeList.append(new XmlAttribute("ct", item.Cost)); }
                if (item.Hours != null && !item.Hours.isEmpty()) { attributeList.append(new XmlAttribute("hs", item.Hours)); }
                if (item.IsOverride != null && !item.IsOverride.isEmpty()) { attributeList.append(new XmlAttribute("iO", item.IsOverride)); }
                if (item.InspectionResultRefurbAllowanceGuid != null && !item.InspectionResultRefurbAllowanceGuid.isEmpty()) { attributeList.append(new XmlAttribute("rAG", item.InspectionResultRefurbAllowanceGuid)); }
                if (item.CanEdit != null && !item.CanEdit.isEmpty()) { attributeList.append(new XmlAttribute("cE", item.CanEdit)); }

                //Include unknown attributes.
                for (XmlAttribute attribute : item.unknownItems) {
                    attributeList.append(new XmlAttribute(attribute.getName(), attribute.getValue()));
                }

                //Set the node's attributes.
                rANode.setAttributes(attributeList);

                rANode.setParent(rAsNode);
                if (previousChildNode != null) {
                    previousChildNode.setNextSibling(rANode);
                }
                else {
                    rAsNode.setFirstChild(rANode);
                }
                previousChildNode = rANode;
            }
            rAsNode.setParent(parentNode);
            // Appending after parentNode's current last child, rather than as its first child,
            // lets this helper run after other groups are attached; the group then lands after
            // them.
            XmlNode lastChildNode = parentNode.getLastChild();
            if (lastChildNode != null) {
                lastChildNode.setNextSibling(rAsNode);
            }
            else {
                parentNode.setFirstChild(rAsNode);
            }
        }
    }

    /**
     * Same shape as appendRefurbActions, for comments: an rCms group of rCm elements appended
     * after parentNode's last child, and skipped for a null or empty ResultCommentList.
     */
    private void appendResultComments(ResultComponent component, AttributedTagNode parentNode) {

        if (component.ResultCommentList != null && component.ResultCommentList.size() > 0){
            AttributedTagNode rCmsNode = new AttributedTagNode("rCms");
            XmlNode previousChildNode = null;

            for (ResultComment item : component.ResultCommentList) {
                AttributedTagNode rCmNode = new AttributedTagNode("rCm");

                //Append attributes.
                AttributeList attributeList = new AttributeList();
                // rCm attributes go out as cmId, cmT and cE, then unknown ones, each skipped when
                // null or empty; a comment with all fields empty and no unknown items becomes an
                // rCm with no attributes.
                if (item.CommentId != null && !item.CommentId.isEmpty()) { attributeList.append(new XmlAttribute("cmId", item.CommentId)); }
                if (item.CommentText != null && !item.CommentText.isEmpty()) { attributeList.append(new XmlAttribute("cmT", item.CommentText)); }
                if (item.CanEdit != null && !item.CanEdit.isEmpty()) { attributeList.append(new XmlAttribute("cE", item.CanEdit)); }

                //Include unknown attributes.
                for (XmlAttribute attribute : item.unknownItems) {
                    attributeList.append(new XmlAttribute(attribute.getName(), attribute.getValue()));
                }

                //Set the node's attributes.
                rCmNode.setAttributes(attributeList);

                rCmNode.setParent(rCmsNode);
                if (previousChildNode != null) {
                    previousChildNode.setNextSibling(rCmNode);
                }
                else {
                    rCmsNode.setFirstChild(rCmNode);
                }
                previousChildNode = rCmNode;
            }
            rCmsNode.setParent(parentNode);
            // The else branch covers an element with no children yet, and makes the group its
            // first child.
            XmlNode lastChildNode = parentNode.getLastChild();
            if (lastChildNode != null) {
                lastChildNode.setNextSibling(rCmsNode);
            }
            else {
                parentNode.setFirstChild(rCmsNode);
            }
        }
    }

    /**
     * Builds the reCs element for one result: each component becomes a reC element carrying its
     * attributes, followed by its comment, part and action groups. The finished reCs is then
     * attached under parentNode.
     */
    private void appendComponents(InspectionResult result, AttributedTagNode parentNode) {

        AttributedTagNode recsNode = new AttributedTagNode("reCs");
        // Tail of the reC chain; it starts at null on each call, so each result's components form
        // their own list.
        XmlNode previousChildNode = null;

        // ResultComponentList is iterated without a null check; toXml calls this only after
        // checking that the list is non-null and non-empty.
        for (ResultComponent resultComponent : result.ResultComponentList) {
            AttributedTagNode recNode = buildComponentElement(resultComponent);
            // The call order fixes the child order under reC: rCms, then rPs, then rAs, because
            // each helper appends after the current last child. Swapping the calls reorders the
            // output.
            appendResultComments(resultComponent, recNode);
            appendRefurbParts(resultComponent, recNode);
            appendRefurbActions(resultComponent, recNode);

            recNode.setParent(recsNode);
            if (previousChildNode != null) {
                previousChildNode.setNextSibling(recNode);
            }
            else {
                recsNode.setFirstChild(recNode);
            }
            previousChildNode = recNode;
        }
        recsNode.setParent(parentNode);
        // reCs is set as first child outright; toXml calls this on a res element that has
        // attributes but no children yet.
        parentNode.setFirstChild(recsNode);
    }

    /**
     * Adds an rPs group with one rP element per refurbishment part, in list order, after
     * parentNode's last child; nothing is added when RefurbPartList is null or empty.
     */
    private void appendRefurbParts(ResultComponent component, AttributedTagNode parentNode) {

        if (component.RefurbPartList != null && component.RefurbPartList.size() > 0){
            AttributedTagNode rPsNode = new AttributedTagNode("rPs");
            XmlNode previousChildNode = null;

            for (RefurbPart item : component.RefurbPartList) {
                AttributedTagNode rPNode = new AttributedTagNode("rP");

                //Append attributes.
                AttributeList attributeList = new AttributeList();
                // Attribute order is pId, pD, pP, iO, cE, lId, then unknown ones; each is skipped
                // when its field is null or empty.
                if (item.PartId != null && !item.PartId.isEmpty()) { attributeList.append(new XmlAttribute("pId", item.PartId)); }
                if (item.PartDescription != null && !item.PartDescription.isEmpty()) { attributeList.append(new XmlAttribute("pD", item.PartDescription)); }
                if (item.PartPrice != null && !item.PartPrice.isEmpty()) { attributeList.append(new XmlAttribute("pP", item.PartPrice)); }
                if (item.IsOverride != null && !item.IsOverride.isEmpty()) { attributeList.append(new XmlAttribute("iO", item.IsOverride)); }
                if (item.CanEdit != null && !item.CanEdit.isEmpty()) { attributeList.append(new XmlAttribute("cE", item.CanEdit)); }
                if (item.LineId != null && !item.LineId.isEmpty()) { attributeList.append(new XmlAttribute("lId", item.LineId)); }

                //Include unknown attributes.
                for (XmlAttribute attribute : item.unknownItems) {
                    attributeList.append(new XmlAttribute(attribute.getName(), attribute.getValue()));
                }

                //Set the node's attributes.
                rPNode.setAttributes(attributeList);

                rPNode.setParent(rPsNode);
                if (previousChildNode != null) {
                    previousChildNode.setNextSibling(rPNode);
                }
                else {
                    rPsNode.setFirstChild(rPNode);
                }
                previousChildNode = rPNode;
            }
            rPsNode.setParent(parentNode);
            // Placed after the last existing child, so rPs lands after the rCms group when
            // appendComponents has already attached one.
            XmlNode lastChildNode = parentNode.getLastChild();
            if (lastChildNode != null) {
                lastChildNode.setNextSibling(rPsNode);
            }
            else {
                parentNode.setFirstChild(rPsNode);
            }
        }
    }

    /**
     * Creates a reC element that carries only the component's attributes; appendComponents
     * attaches its children afterwards through the three append helpers.
     */
    private AttributedTagNode buildComponentElement(ResultComponent resultComponent) {

        //Base component element.
        AttributedTagNode recNode = new AttributedTagNode("reC");

        //Append attributes.
        AttributeList attributeList = new AttributeList();

        // Every field here follows the same rule: it is written only when non-null and non-empty,
        // so an empty string and a missing field serialize the same way.
        if (resultComponent.ComponentId != null && ! resultComponent.ComponentId.isEmpty()) { attributeList.append(new XmlAttribute("cId", resultComponent.ComponentId)); }
        if (resultComponent.ComponentName != null && ! resultComponent.ComponentName.isEmpty()) { attributeList.append(new XmlAttribute("cN", resultComponent.ComponentName)); }
        if (resultComponent.ParentComponentId != null && ! resultComponent.ParentComponentId.isEmpty()) { attributeList.append(new XmlAttribute("pCId", resultComponent.ParentComponentId)); }
        if (resultComponent.ParentComponentName != null && ! resultComponent.ParentComponentName.isEmpty()) { attributeList.append(new XmlAttribute("pCN", resultComponent.ParentComponentName)); }
        if (resultComponent.TypeResultCodeId != null && ! resultComponent.TypeResultCodeId.isEmpty()) { attributeList.append(new XmlAttribute("tRCId", resultComponent.TypeResultCodeId)); }
        if (resultComponent.SubCategory != null && ! resultComponent.SubCategory.isEmpty()) { attributeList.append(new XmlAttribute("sC", resultComponent.SubCategory)); }
        if (resultComponent.PreviousTotalCost != null && ! resultComponent.PreviousTotalCost.isEmpty()) { attributeList.append(new XmlAttribute("pTC", resultComponent.PreviousTotalCost)); }
        if (resultComponent.PreviousTypeResultCodeId != null && ! resultComponent.PreviousTypeResultCodeId.isEmpty()) { attributeList.append(new XmlAttribute("pTRCId", resultComponent.PreviousTypeResultCodeId)); }
        if (resultComponent.IsComplete != null && ! resultComponent.IsComplete.isEmpty()) { attributeList.append(new XmlAttribute("iC", resultComponent.IsComplete)); }
        if (resultComponent.RecommendRepair != null && ! resultComponent.RecommendRepair.isEmpty()) { attributeList.append(new XmlAttribute("rR", resultComponent.RecommendRepair)); }
        if (resultComponent.PreExisting != null && ! resultComponent.PreExisting.isEmpty()) { attributeList.append(new XmlAttribute("pE", resultComponent.PreExisting)); }
        if (resultComponent.FreeTextComments != null && ! resultComponent.FreeTextComments.isEmpty()) { attributeList.append(new XmlAttribute("fTC", resultComponent.FreeTextComments)); }
        if (resultComponent.PhotoGuids != null && ! resultComponent.PhotoGuids.isEmpty()) { attributeList.append(new XmlAttribute("pGs", resultComponent.PhotoGuids)); }
        if (resultComponent.LinkedComboKey != null && ! resultComponent.LinkedComboKey.isEmpty()) { attributeList.append(new XmlAttribute("lCK", resultComponent.LinkedComboKey)); }
        if (resultComponent.ResultComponentId != null && ! resultComponent.ResultComponentId.isEmpty()) { attributeList.append(new XmlAttribute("rCId", resultComponent.ResultComponentId)); }
        if (resultComponent.CreatedOn != null && ! resultComponent.CreatedOn.isEmpty()) { attributeList.append(new XmlAttribute("crOn", resultComponent.CreatedOn)); }
        // On a component the aux data goes out under aDR, while the result-level field in toXml
        // uses rAD.
        if (resultComponent.ResultAuxData != null && ! resultComponent.ResultAuxData.isEmpty()) { attributeList.append(new XmlAttribute("aDR", resultComponent.ResultAuxData)); }
        if (resultComponent.Approved != null && ! resultComponent.Approved.isEmpty()) { attributeList.append(new XmlAttribute("apvd", resultComponent.Approved)); }

        //Include unknown attributes.
        for (XmlAttribute attribute : resultComponent.unknownItems) {
            attributeList.append(new XmlAttribute(attribute.getName(), attribute.getValue()));
        }

        //Set the node's attributes.
        recNode.setAttributes(attributeList);

        return recNode;
    }

    /**
     * Serializes results into a ress root with one res element per result in list order, and turns
     * the tree into text once, after all results and their subtrees are linked.
     */
    public String toXml() {
        new XmlTreeParser();

        //Build our root node.
        AttributedTagNode rootNode = new AttributedTagNode("ress");

        // Tail pointer for res elements: the first goes to rootNode.setFirstChild and later ones
        // are chained by setNextSibling.
        XmlNode previousNode = null;

        for (InspectionResult result : this.results) {
            AttributedTagNode resNode = new AttributedTagNode("res");

            //Append attributes.
            AttributeList attributeList = new AttributeList();
            // iC and wV are always present and are normalized to 1 or 0 through IsCompleteBool and
            // WasViewedBool, whatever string the result held; every other attribute is omitted
            // when null or empty.
            attributeList.append(new XmlAttribute("iC", result.IsCompleteBool() ? "1" : "0"));
            attributeList.append(new XmlAttribute("wV", result.WasViewedBool() ? "1" : "0"));
            if (result.ItemName != null && ! result.ItemName.isEmpty()) { attributeList.append(new XmlAttribute("iN", result.ItemName)); }
            if (result.ItemId != null && ! result.ItemId.isEmpty()) { attributeList.append(new XmlAttribute("iId", result.ItemId)); }
            if (result.SectionId != null && ! result.SectionId.isEmpty()) { attributeList.append(new XmlAttribute("sId", result.SectionId)); }
            if (result.TypeResultCodeId != null && ! result.TypeResultCodeId.isEmpty()) { attributeList.append(new XmlAttribute("tRCId", result.TypeResultCodeId)); }
            if (result.TypeResultCodeSetDateTime != null && ! result.TypeResultCodeSetDateTime.isEmpty()) { attributeList.append(new XmlAttribute("tRCDt", result.TypeResultCodeSetDateTime)); }
            if (result.SectionName != null && ! result.SectionName.isEmpty()) { attributeList.append(new XmlAttribute("sN", result.SectionName)); }
            // On res, iO holds the item ordinal, while iO on rA and rP elements holds IsOverride;
            // the meaning of the name depends on the element.
            if (result.ItemOrdinal != null && ! result.ItemOrdinal.isEmpty()) { attributeList.append(new XmlAttribute("iO", result.ItemOrdinal)); }
            if (result.ResultAuxData != null && ! result.ResultAuxData.isEmpty()) { attributeList.append(new XmlAttribute("rAD", result.ResultAuxData)); }
            if (result.ResultId != null && ! result.ResultId.isEmpty()) { attributeList.append(new XmlAttribute("rId", result.ResultId)); }

            // sO follows rId, so SectionOrdinal is the last known attribute on res.
            if (result.SectionOrdinal != null && ! result.SectionOrdinal.isEmpty()) { attributeList.append(new XmlAttribute("sO", result.SectionOrdinal)); }

            //Include unknown attributes.
            for (XmlAttribute attribute : result.unknownItems) {
                // Unknown attributes follow the known ones and are copied into new XmlAttribute
                // objects.
                attributeList.append(new XmlAttribute(attribute.getName(), attribute.getValue()));
            }

            //Set the node's attributes.
            resNode.setAttributes(attributeList);

            // Results with no components get no reCs element at all, rather than an empty one.
            if (result.ResultComponentList != null && result.ResultComponentList.size() > 0) {
                appendComponents(result, resNode);
            }

            resNode.setParent(rootNode);
            if (previousNode != null) {
                previousNode.setNextSibling(resNode);
            }
            else {
                rootNode.setFirstChild(resNode);
            }
            previousNode = resNode;
        }

        //Get the xml tree for our root node.
        XmlSerializer serializer = new XmlSerializer(rootNode);
        // An empty results list yields a ress root with no children.
        String xml = serializer.toString();
        return xml;
    }

}
