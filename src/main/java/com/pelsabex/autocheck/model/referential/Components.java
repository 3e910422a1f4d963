/*
 * Loads vehicle components from the local Components table and turns them into the flat list an
 * inspection item shows. getComponentsForItem reads the item's active components in ReportName
 * order. It swaps each component that has active sub-components for those sub-components, each
 * tagged with the parent's ID and name. A component with no sub-components is kept as it is. A
 * composite key tag "componentId|parentId" identifies a row in that list:
 * buildCompositeKeyTagIncludingParentComponent writes it and the two static extract methods read
 * it back. The aux-data methods map the stored type code and caption to an input type and a
 * coloured label.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import database.AutoCheckDatabase;

import java.util.ArrayList;
import java.util.List;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class Components extends ReadOnlyBaseObject {
	 
	 protected Integer ComponentID;
	 protected String ReportName;
	 protected String DefaultXY;
	 public String AuxDataTypeCode;
	 public String AuxCaption;
	 protected String AuxDataConfig;
	 protected Boolean AuxMandatory;
	 protected String ExternalCode;
	 protected Boolean InActive;
	 /**
	  * Set in the shown code only by getSubComponentIdsForComponent; isSubComponent treats a
	  * non-null value as marking a sub-component.
	  */
	 public Integer ParentComponentID;
	 public String ParentComponentName;
	 
	 @Override
	 public String tableName(){		
		 return "Components";	
	 }


	public static String extractComponentIdFromCompositeKeyTag(String compositeKeyTag) {

		if (StringUtils.isEmpty(compositeKeyTag)) {
			return "";
		}

		// The pipe is escaped because split takes a regex. For "12|5" this gives ["12","5"] and
		// the method returns "12".
		String parts[] = compositeKeyTag.split("\\|");

		// Java's split drops trailing empty strings, so a tag made only of separators, such as
		// "|", gives an empty array and the whole tag is returned.
		if (parts.length < 1) {
			return compositeKeyTag;
		} else {
			return parts[0];
		}
	}
	 
	public static String extractParentComponentIdFromCompositeKeyTag(String compositeKeyTag) {
		
		if (StringUtils.isEmpty(compositeKeyTag)) {
			return "";
		}
		
		String parts[] = compositeKeyTag.split("\\|");		
		
		// A tag built for a top-level component, such as "12|", splits to ["12"], so its parent
		// part comes back as "".
		if (parts.length < 2) {
			return "";
		} else {
			return parts[1];
		}
	}

	public static Components getComponents(Integer pComponentID) { 
		 
	        // The two parent columns are selected as NULL so the row has the same columns as the
	        // sub-component query.
	        String sql = "SELECT *, NULL as ParentComponentID, NULL as ParentComponentName FROM " + "Components" 
		            + " Where " 
					+ " (ComponentID = ?) " + " LIMIT 1"; 

	        Cursor rs = AutoCheckDatabase.safeRawQuery(sql , new String[] { pComponentID.toString() } ); 
	        try {		        		
	        	// Returns the first row if there is one; the finally block still closes the cursor
	        	// on that early return. If there is no row the method returns null.
	        	while (rs.moveToNext()) {	        			
	        		Components obj = new Components();
	                obj.populateObjectFromCursor(rs);
	                return obj;
	        	}
	        } finally {
	        	rs.close();
	        }
	        
	        return null;
	    }

	public static List<Components> getComponentsForItem(int pItemID) throws AppException {
		// Only active components linked to the item through ItemComponents are read, sorted by
		// ReportName. Sub-components are inserted where their parent would have been.
		String sql = "SELECT Distinct *, NULL as ParentComponentID, NULL as ParentComponentName FROM Components " + "WHERE Inactive = 0 AND (ComponentID in (SELECT ComponentID FROM ItemComponents WHERE ItemID = ?)) ORDER BY ReportName";
        Cursor c = null;

        List<Components> alCompnts = new ArrayList<Components>();
        
        try {        	
	        c = AutoCheckDatabase.safeRawQuery(sql, new String[] { String.valueOf(pItemID) });
	        Components compnt;
	        List<Components> subComponents;
	
	        while (c.moveToNext()) {
	            compnt = new Components();
	            compnt.populateObjectFromCursor(c);
	            
	            //Check for sub components
				subComponents = Components.getSubComponentIdsForComponent(compnt);
				
				// Example: A has sub-components X and Y, and B has none, which gives X(parent A),
				// Y(parent A), B. If X also sits under another component C, it is added again with
				// parent C, because the check also compares the parent ID.
				if (subComponents != null && subComponents.size() > 0) {					
					for (Components subComponent : subComponents) {						
						//Ensure we haven't already got one
						if (!isSubComponentAlreadyInList(subComponent, alCompnts)) {
							alCompnts.add(subComponent);
						}
					}						
				} 
				
				//Add the base component if there are no children
				if (subComponents == null || subComponents.size() == 0) {					
					if (!isComponentAlreadyInList(compnt, alCompnts)) {
						alCompnts.add(compnt);
					}
				}						
        	}
        } finally { 
        	if (c != null) { c.close(); }
        }
        
        return alCompnts;
    }

	public static List<Components> getSubComponentIdsForComponent(Components pRootComponent) {
		
		//Retrieve the corresponding sub components for the root one given 
		String sql = "SELECT Distinct *, NULL as ParentComponentID, NULL as ParentComponentName FROM Components " + "WHERE Inactive = 0 AND (ComponentID in (SELECT ComponentID FROM SubComponents WHERE ParentComponentId = ?))";		
        Cursor c = null;
        List<Components> alSubModCompnts = new ArrayList<Components>();
        Components subCompnt;
        
        try {        	
	        c = AutoCheckDatabase.safeRawQuery(sql, new String[] { pRootComponent.ComponentID.toString() });        	

	        while (c.moveToNext()) {
	        	subCompnt = new Components();
	        	subCompnt.populateObjectFromCursor(c);
	        	// The query selects the parent columns as NULL, so they are filled in here from
	        	// the root component.
	        	subCompnt.ParentComponentID = pRootComponent.getComponentID();
	        	subCompnt.ParentComponentName = pRootComponent.getReportName();
	        	
	        	//Ensure no duplicates added
	        	if (!isSubComponentAlreadyInList(subCompnt, alSubModCompnts)) {
	        		alSubModCompnts.add(subCompnt);
	        	}	
        	}
        	
        } catch (Exception ex) {
        	// The error is shown and the method returns null instead of a partial list.
        	ErrorNotifier.showError(ex);
        	return null;
        } finally { 
        	if (c != null) { c.close(); }
        }
        
        return alSubModCompnts; 
	}
	
	/**
	 * Two components count as equal when their ComponentID values are equal; the parent is not
	 * compared.
	 */
	public static boolean isComponentAlreadyInList(Components pComponentToCheck, List<Components> pComponentsToCheckAgainst) throws AppException {
		
		//Check against what is in the collection
		for (Components dla : pComponentsToCheckAgainst) {						
			if (pComponentToCheck.getComponentID().equals(dla.getComponentID())) {
				return true;
			}
		}
		
		return false;
	}
	
	public static boolean isSubComponentAlreadyInList(Components pComponentToCheck, List<Components> pComponentsToCheckAgainst) throws AppException {
		
		//Check against what is in the collection
		for (Components dla : pComponentsToCheckAgainst) {						
			// A match needs both the ComponentID and the ParentComponentID to be equal, so the
			// same component under two different parents is kept twice.
			if (pComponentToCheck.getComponentID().equals(dla.getComponentID()) && (pComponentToCheck.getParentComponentID().equals(dla.getParentComponentID()))) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isSubComponent() {
		return (ParentComponentID != null);
	}

	public Boolean doesHaveAuxData() throws AppException {

		// Aux data exists only when both the caption and the type code are non-empty.
		return !StringUtils.isEmpty(this.getAuxCaption()) && !StringUtils.isEmpty(this.getAuxDataTypeCode());
	}

	public Items.AuxDataType getAuxDataType() throws AppException {

		if (!this.doesHaveAuxData()) {
			return Items.AuxDataType.NONE;
		}

		// The codes are compared without regard to case. A code not listed below also gives NONE.
		if (this.AuxDataTypeCode.equalsIgnoreCase("chkb")) {
			return Items.AuxDataType.CHECKBOX;
		}

		if (this.AuxDataTypeCode.equalsIgnoreCase("cmbo")) {
			return Items.AuxDataType.COMBO;
		}

		if (this.AuxDataTypeCode.equalsIgnoreCase("date")) {
			return Items.AuxDataType.DATE;
		}

		if (this.AuxDataTypeCode.equalsIgnoreCase("txtb")) {
			return Items.AuxDataType.TEXTBOX;
		}

		if (this.AuxDataTypeCode.equalsIgnoreCase("numb")) {
			return Items.AuxDataType.NUMERIC;
		}

		return Items.AuxDataType.NONE;
	}

	public String buildCompositeKeyTagIncludingParentComponent() {
		// ComponentID 12 with no parent gives "12|", and 12 with parent 5 gives "12|5". A null ID
		// becomes an empty part.
		return String.format("%s|%s",
				ComponentID == null ? "" : String.valueOf(ComponentID),
				ParentComponentID == null ? "" : String.valueOf(ParentComponentID));
	}

	public Integer getComponentID() throws AppException
	 {
		 return (Integer) getValue("ComponentID");
	 }
    	
	public String getReportName() throws AppException
	 {
		 return (String) getValue("ReportName");
	 }
    	
	public String getDefaultXY() throws AppException
	 {
		 return (String) getValue("DefaultXY");
	 }
    	
	public String getAuxDataConfig() throws AppException
	 {
		 return (String) getValue("AuxDataConfig");
	 }
    	
	public Boolean getAuxMandatory() throws AppException
	 {
		 return (Boolean) getValue("AuxMandatory");
	 }
    	
	public String getExternalCode() throws AppException
	 {
		 return (String) getValue("ExternalCode");
	 }
    	
	public Boolean getInActive() throws AppException
	 {
		 return (Boolean) getValue("InActive");
	 }
   	
	public String getAuxCaption() throws AppException
	 {
		 return (String) getValue("AuxCaption");
	 }

	public SpannableString getAuxCaptionAsSpannable() throws AppException {
		SpannableString s = null;
		// Mandatory captions get a red "*" prefix. For the caption "Mileage" the text is
		// "*Mileage", with red over [0,1) and black over [1,8).
		if (this.getAuxMandatory()) {
			s = new SpannableString("*" + this.getAuxCaption());
			s.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);
			s.setSpan(new ForegroundColorSpan(Color.BLACK), 1, this.getAuxCaption().length() + 1, 0);
		} else {
			s = new SpannableString(this.getAuxCaption());
			s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, this.getAuxCaption().length(), 0);
		}

		return s;
	}

	public SpannableString getAuxCaptionAsSpannableWithoutMandatoryMarker() throws AppException {

		SpannableString s = new SpannableString(this.getAuxCaption());
		s.setSpan(new ForegroundColorSpan(Color.BLACK), 0, this.getAuxCaption().length(), 0);

		return s;
	}
	
	public String getAuxDataTypeCode() throws AppException
	 {
		 return (String) getValue("AuxDataTypeCode");
	 }

	public Integer getParentComponentID() throws AppException
	 {
		 return (Integer) getValue("ParentComponentID");
	 }
	
	public String getParentComponentName() throws AppException
	 {
		 return (String) getValue("ParentComponentName");
	 }
}
