/*
 * Reads and writes the comment template as a tree of comment types, each holding its comments. The
 * constructor escapes the raw text and parses it, building an InspectionCommentTypes for each root
 * child, which in turn builds an InspectionComment for each cm child. getXML walks the same
 * objects back into a cmts/cmt/cm tree, writing known fields first and then the unknown attributes
 * kept during parsing.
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
import app.xml.tree.XmlAttribute;
import app.xml.tree.XmlNode;
import app.xml.tree.XmlSerializer;
import app.xml.tree.XmlTreeParser;

public class InspectionComments extends BaseXMLObject {
	/**
	 * Filled by the constructor and read by getXML, so entries added or edited here appear in the
	 * next serialization.
	 */
	public List<InspectionCommentTypes> CommentTypes;
	
	/**
	 * Every child of the root becomes an InspectionCommentTypes, whatever its tag. A null or empty
	 * string leaves the list empty. Exceptions are reported, and the list keeps the entries read
	 * so far.
	 */
	public InspectionComments(String templateComments) {
		CommentTypes = new ArrayList<InspectionCommentTypes>();
		
		try {
			if (StringUtils.isEmpty(templateComments)) {
				return;
			}
			// read nodes and load the sub-objects..
			
			templateComments = templateComments.replaceAll("&", "&amp;");
			// Every "&" is escaped, including ones that already start an entity, so the input must
			// carry raw ampersands; "&amp;" would read back as the literal text "&amp;". "?"
			// becomes "&#63;" and reads back as "?".
			templateComments = templateComments.replaceAll("\\?", "&#63;");

			XmlTreeParser xmlTreeParser = new XmlTreeParser();
			ByteArrayInputStream bais = new ByteArrayInputStream(templateComments.getBytes());
			
			XmlNode rootNode = xmlTreeParser.parse(bais);
			if (null != rootNode) {	
				XmlNode node = rootNode.getFirstChild();
				while(null != node) {
					AttributedTagNode typedNode = (AttributedTagNode)node;
					
					AttributeList attributeList = typedNode.getAttributes();
					
					// Read entry details.
					InspectionCommentTypes commentTypes = new InspectionCommentTypes(typedNode);
					CommentTypes.add(commentTypes);
					
					//Next
					node = node.getNextSibling();
				}			
			}
		} catch (XmlPullParserException e) {
			ErrorNotifier.showError(e);
		} catch (Exception e) {
	    	ErrorNotifier.showError(e);
	    }
	}
	
	/**
	 * Builds a new cmts tree on every call, with one cmt per comment type and a cm child for each
	 * comment. The nodes are linked by hand through setParent, setFirstChild and setNextSibling so
	 * that the serializer walks them in list order.
	 */
	public String getXML() {
		AttributedTagNode currentNode;
		AttributedTagNode previousNode;
		AttributedTagNode rootNode;
		AttributedTagNode xmlNodeComment;
		XmlTreeParser xmlTreeParser = new XmlTreeParser();
		rootNode = new AttributedTagNode("cmts");
		currentNode = null;
		previousNode = null;
		AttributeList attributeList;
		AttributeList commentAttributeList;
		XmlNode tempNode;
		
		for (InspectionCommentTypes commentType : CommentTypes) {
			currentNode = new AttributedTagNode("cmt");
			attributeList = new AttributeList();
			
			// Null and empty names are left out, which matches the parser, since it stores empty
			// values as null. Known attributes are written first and unknown ones after, so the
			// original attribute order is not kept.
			if (commentType.CommentName != null && !commentType.CommentName.isEmpty()) {
				attributeList.append(new XmlAttribute("cn", commentType.CommentName));
			}

			if (commentType.CommentType != null && !commentType.CommentType.isEmpty()) {
				attributeList.append(new XmlAttribute("ct", commentType.CommentType));
			}

			// New XmlAttribute objects are appended, leaving the ones held in unknownItems
			// untouched.
			for (XmlAttribute attr : commentType.unknownItems) {
				attributeList.append(new XmlAttribute(attr.getName(), attr.getValue()));
			}
			currentNode.setAttributes(attributeList);
			
			tempNode = null;
			for (InspectionComment comment : commentType.InspectionTypeComments) {
				xmlNodeComment = new AttributedTagNode("cm");
				
				commentAttributeList = new AttributeList();
				
				if (comment.CommentId != null && !comment.CommentId.isEmpty()) {
					commentAttributeList.append(new XmlAttribute("cid", comment.CommentId));
				}

				if (comment.Text != null && !comment.Text.isEmpty()) {
					commentAttributeList.append(new XmlAttribute("tx", comment.Text));
				}

				if (comment.Number != null && !comment.Number.isEmpty()) {
					commentAttributeList.append(new XmlAttribute("number", comment.Number));
				}

				for (XmlAttribute attr : comment.unknownItems) {
					commentAttributeList.append(new XmlAttribute(attr.getName(), attr.getValue()));
				}

				xmlNodeComment.setAttributes(commentAttributeList);
				
				xmlNodeComment.setParent(currentNode); 
				
				// tempNode tracks the last cm added. The first comment becomes currentNode's first
				// child, and each later one becomes the next sibling of the one before.
				if (tempNode != null) {
					tempNode.setNextSibling(xmlNodeComment);
				} else {
					currentNode.setFirstChild(xmlNodeComment);
				}
				tempNode = xmlNodeComment;
			}
			
			currentNode.setParent(rootNode);
			if (previousNode != null) {
				previousNode.setNextSibling(currentNode);
			} else {
				// first comment type becomes the root's first child
				rootNode.setFirstChild(currentNode);
			}
			previousNode = currentNode;
		}

		XmlSerializer serializer = new XmlSerializer(rootNode);
		String result = serializer.toString();
		return result;		
		
	}

}
