/*
 * Holds the result of one inspection item read from a result element. The constructor fills the
 * text fields from attributes through the base-class setter and builds a ResultComponent from each
 * child of a reCs element. The flag helpers convert the "1"/"0" strings to and from booleans.
 * calculateIsCompleteFromCurrentValues judges completeness from the result code, the aux data and
 * the component count.
 */
package com.pelsabex.autocheck.model.xml;

import com.pelsabex.autocheck.model.referential.TypeResultCode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.ErrorNotifier;
import app.util.StringUtils;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;

public class InspectionResult extends BaseXMLObject {
	                  
	public String ItemId; //"iId"
	public String SectionId; //"sId"

	public String ResultId; //"rId"
	
	public String TypeResultCodeId;  //"tRCId"
	public String TypeResultCodeSetDateTime;  //"tRCDt"
	
	public String ItemName; //"iN"
	public String IsComplete;  //"iC"
	public String WasViewed;  //"wV"
	public String SectionName; //"sN"
	public String ItemOrdinal; //"iO"
	public String ResultAuxData; //"rAD"

	public String SectionOrdinal; //"sO"
	
		
	/**
	 * Created only when a node is given. Holds the components from reCs children in document
	 * order.
	 */
	public List<ResultComponent> ResultComponentList; //reCs
	
	/**
	 * Checks run in a fixed order. An empty TypeResultCodeId gives false, and an NA-type code
	 * gives true before anything else is examined. Then, when the flag is set, empty ResultAuxData
	 * gives false, and a fail-type code with no components gives false. For example, an NA code
	 * with the flag set and empty aux data still returns true. A non-numeric id or any other
	 * exception is reported and yields false.
	 */
	public boolean calculateIsCompleteFromCurrentValues(boolean resultAuxDataAlsoMustBeSetForWBR){
		try {
			if(StringUtils.isEmpty(TypeResultCodeId)){
				return false;
			}
			TypeResultCode resultCode = TypeResultCode.getTypeResultCodes(Integer.parseInt(TypeResultCodeId));
			if(resultCode.isOfNAType()){
				return true;
			}
			if(resultAuxDataAlsoMustBeSetForWBR && StringUtils.isEmpty(ResultAuxData)){
				return false;
			}
			if(resultCode.isOfFailType() && ResultComponentList.size() == 0){
				return false;
			}
		} catch (Exception e) {
	    	ErrorNotifier.showError(e);
	    	return false;
		}
		return true;
	}

	/**
	 * Stores "1" or "0". The readers treat any other value, null included, as false.
	 */
	public void IsCompleteBoolSet(boolean isComplete) {
		IsComplete = isComplete ? "1" : "0";
	}
	
	public boolean IsCompleteBool() {
		return (IsComplete != null && IsComplete.equals("1"));
	}
	
	public boolean WasViewedBool() {
		return (WasViewed != null && WasViewed.equals("1"));
	}

	public void WasViewedBoolSet(boolean wasViewed) {
		WasViewed = wasViewed ? "1" : "0";
	}
	
	/**
	 * A null node leaves every field null, ResultComponentList included.
	 */
	public InspectionResult(AttributedTagNode resultTagNode) {
		if(resultTagNode == null){
			return;
	    }

		ResultComponentList = new ArrayList<ResultComponent>();
		
		// item result
    	Iterator<XmlAttribute> it = resultTagNode.getAttributes().iterator();
        XmlAttribute xmlAttribute;
        while (it.hasNext()) {
        	xmlAttribute = it.next();
        	boolean result = setPropertyForKey(xmlAttribute.getName(), xmlAttribute.getValue());
			if (false == result) {
				unknownItems.add(xmlAttribute);
			}
		}
    	AttributedTagNode tmpNode = (AttributedTagNode)resultTagNode.getFirstChild();
    	if(tmpNode == null) {
    		return;
    	}
    	
    	do {
	    	// Only reCs children are read, and each of their children becomes a ResultComponent;
	    	// other child tags are skipped. Every child is cast to AttributedTagNode.
	    	if(tmpNode.getName().equals("reCs")) {
	    		AttributedTagNode resultComponentTagNode = (AttributedTagNode)tmpNode.getFirstChild();
	    		while(resultComponentTagNode != null) {
        			// Parse each result component
        			ResultComponent nextResultComponent = new ResultComponent(resultComponentTagNode);
        			ResultComponentList.add(nextResultComponent);

        			//Next
        			resultComponentTagNode = (AttributedTagNode)resultComponentTagNode.getNextSibling();
        		
	    		}

	    	}
    	
    		//Next
    		tmpNode = (AttributedTagNode)tmpNode.getNextSibling();

    	} while(tmpNode != null);
	    
	    
	}

	@Override
	protected String getPropertyNameForKey(String key) {
		if (key.equals("iN")) {
			return "ItemName";
			
		} else if (key.equals("iId")) {				
			return "ItemId";
			
		} else if (key.equals("sId")) {				
			return "SectionId";
			
		} else if (key.equals("tRCId")) {				
			return "TypeResultCodeId";
			
		} else if (key.equals("tRCDt")) {				
			return "TypeResultCodeSetDateTime";
			
		} else if (key.equals("iC")) {				
			return "IsComplete";
			
		} else if (key.equals("wV")) {				
			return "WasViewed";
			
		} else if (key.equals("sN")) {				
			return "SectionName";
			
		} else if (key.equals("iO")) {				
			return "ItemOrdinal";
			
		} else if (key.equals("rAD")) {				
			return "ResultAuxData";
			
		} else if (key.equals("sO")) {				
			return "SectionOrdinal";
			
		} else if (key.equals("rId")) {				
			return "ResultId";
		}

		return null;
	}
}
