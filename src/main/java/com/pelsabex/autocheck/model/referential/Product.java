/*
 * Represents one row of the Products table and answers dashboard and inspection questions about
 * it, mostly by consulting a lazily parsed XML configuration. getProduct loads a row, which fills
 * the protected column fields through the reflective populateObjectFromCursor of
 * ReadOnlyBaseObject; the getters then read those same fields back by name. Most behaviour checks
 * go through getProductConfig, which parses configXML once and caches the result in
 * theProductConfig. When more than one prerequisite is configured, the prerequisite items take
 * precedence over flat column flags such as LinkedToLead and RequiresLicence. The static grouping
 * method uses each product's configured group name and ordinal to build the ordered dashboard
 * groups.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import com.pelsabex.autocheck.model.xml.ProductConfigItem;
import com.pelsabex.autocheck.model.xml.ProductConfigList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import database.AutoCheckDatabase;
import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

/**
 * Field names must match the Products column names exactly, because population and getValue both
 * look fields up by the column string.
 */
public class Product  extends ReadOnlyBaseObject  {
	protected Integer AdministrationTime;
	protected Boolean AllVehicles;
	protected Boolean AllowCostingComments;
	// note this is a tri state value can be null as well as true or false (sigh)
	// null = unknown
	protected Integer AllowQuickComplete;
	protected Boolean AllowRechecks;
	protected String AvailableReports;
	protected Boolean AvailableToAllCustomers;
	protected Integer EmailTemplateID;
	protected Integer FaxTemplateID;
	protected String IconType;
	protected Boolean InActive;
	protected String InterfaceCode;
	protected Boolean IsMobile;
	protected Boolean LinkedToLead;
	protected Integer MaxYears;
	protected Boolean MustFinish;
	protected String Notes;
	protected Integer Ordinal;
	protected String ProductCode;
	protected String ProductDescription;
	protected Integer ProductID;
	protected String ReportCode;
	protected Boolean RequiresCustomer;
	protected Boolean RequiresLicence;
	protected Integer TypeID;
	protected Boolean UseExtraInfo;
	protected Boolean UseManualDamageComments;
	protected String configXML;
	protected Boolean DisallowAdHoc;
	
	
	
	/**
	 * Filled on the first getProductConfig call and reused after that.
	 */
	private ProductConfigList theProductConfig = null;
	
	@Override
	public String tableName() {
		return "Products";
	}

	/**
	 * Returns one list per dashboard group: groups named in orderOfReturnedCollection come first
	 * in that order, then the remaining groups alphabetically, and the ungrouped products where a
	 * lookup with an empty or "-" value appears, or last otherwise. Example: products A (Sales,
	 * ordinal 2), B (sales, ordinal 1), C (no group) and D (Parts), with lookups "-" and "SALES",
	 * give [C], [B, A], [D].
	 */
	public static List<ArrayList<Product>> buildCollectionOfProductsGroupedByGroupNameForDashboard(List<Product> productCollection, List<Lookup> orderOfReturnedCollection)
	{
		if (orderOfReturnedCollection == null)
			orderOfReturnedCollection = new ArrayList<Lookup>();
		
    	List<ArrayList<Product>> collectionToReturn =  new ArrayList<ArrayList<Product>>();
    	
    	// Keys are upper-cased so that group names differing only in case share one list.
    	HashMap<String, ArrayList<Product>> unsortedMapOfGroupNameToProductCollection = new HashMap<String, ArrayList<Product>>(productCollection.size());
    	ArrayList<Product> ungroupedProducts = new ArrayList<Product>(productCollection.size());
    	if (productCollection.size() > 0) {
	    	for (Product product : productCollection) {
	    		if (StringUtils.isEmpty(product.getDashboardProductGroupName()))
	    		{
	    			// Each list is kept in dashboard ordinal order as it is built, so no later
	    			// sort of products is needed.
	    			product.addWithOrdinalToArray(ungroupedProducts);
	    		}
	    		else 
	    		{
	    			if (!unsortedMapOfGroupNameToProductCollection.containsKey(product.getDashboardProductGroupName().toUpperCase())) {
	    				unsortedMapOfGroupNameToProductCollection.put(product.getDashboardProductGroupName().toUpperCase(), new ArrayList<Product>());
	    			}
	    			product.addWithOrdinalToArray(unsortedMapOfGroupNameToProductCollection.get(product.getDashboardProductGroupName().toUpperCase()));
	    		}
	        }    		
    	}
    	
    	// we have successfuly sorted all the products internally
    	// we now need to order the return collection
    	ArrayList<ArrayList<Product>> listToInsert = new ArrayList<ArrayList<Product>>();
    	// Only groups absent from the lookup order are collected here; HashMap iteration order is
    	// arbitrary, so they are placed by sorted insertion below.
    	for (String groupName : unsortedMapOfGroupNameToProductCollection.keySet())
    	{
    		boolean foundOrderingOfGroup = false;
    		for (Lookup groupNameInPreferedInsertOrder : orderOfReturnedCollection)
    		{
    			// A lookup that throws while being compared is treated as not matching.
    			try {
    				if (groupName.equalsIgnoreCase(groupNameInPreferedInsertOrder.getLookupValue()))
    				{
    					foundOrderingOfGroup = true;
    					break;
    				}    				
    			} catch (Exception ex) {
    			}
    			
    		}
    		
    		if (!foundOrderingOfGroup) {		
        		
    			if (listToInsert.size() == 0) {
    				listToInsert.add(unsortedMapOfGroupNameToProductCollection.get(groupName));
    				continue;

    			}
    			
    			//insert item sorted
				boolean valueWasInserted = false;
				for (int indexOfListItem = 0; indexOfListItem < listToInsert.size(); indexOfListItem++) {
					ArrayList<Product> groupInArray = listToInsert.get(indexOfListItem);
					// Compares the upper-case key with the first product's group name, ignoring
					// case; a name equal to or before an existing one goes in front of it, which
					// keeps the list ascending. For example, PARTS goes after a Body group and
					// before a Sales group.
					int valueToPlaceResult = groupName.compareToIgnoreCase(groupInArray.get(0).getDashboardProductGroupName());
					if (valueToPlaceResult <= 0) {
						listToInsert.add(indexOfListItem, unsortedMapOfGroupNameToProductCollection.get(groupName));
						valueWasInserted = true;
						break;
					}
				}	
				
				// if swe didnt put value in yet then it is bigger than all values so insert at the end
				if (valueWasInserted)
					continue;
				
	    		listToInsert.add(unsortedMapOfGroupNameToProductCollection.get(groupName));
    		}
    	}
    			
    	boolean wehaveAddedUngroupedItemsToResult = false;

    	for (Lookup groupNameInPreferedInsertOrder : orderOfReturnedCollection)
    	{
    		try {
    			// An empty or "-" lookup marks where the ungrouped products go; a lookup naming a
    			// group absent from the map adds nothing.
    			if (StringUtils.isEmpty(groupNameInPreferedInsertOrder.getLookupValue()) || groupNameInPreferedInsertOrder.getLookupValue().equalsIgnoreCase("-"))
    			{
    				if (ungroupedProducts.size() > 0) {
    					wehaveAddedUngroupedItemsToResult = true;
        				collectionToReturn.add(ungroupedProducts);
        			}
    			} else {
    				if (unsortedMapOfGroupNameToProductCollection.get(groupNameInPreferedInsertOrder.getLookupValue().toUpperCase()) != null)
    					collectionToReturn.add(unsortedMapOfGroupNameToProductCollection.get(groupNameInPreferedInsertOrder.getLookupValue().toUpperCase()));
    			}
    		} catch (Exception ex) {}	
    	}
    	    	
    	// Groups with no place in the lookup order follow the ordered ones.
    	collectionToReturn.addAll(listToInsert);
		
    	// Ungrouped products go last when no lookup placed them earlier.
    	if (!wehaveAddedUngroupedItemsToResult && ungroupedProducts.size() > 0)
			collectionToReturn.add(ungroupedProducts);
    	    	
        return collectionToReturn;
	}
		
	
	/**
	 * Inserts this product so that products with positive ordinals stay ascending. An ordinal of 0
	 * goes to the front, and existing entries with ordinal 0 or less are never used as an
	 * insertion point. Equal ordinals keep arrival order. Example: adding ordinal 2 to [0, 1, 3]
	 * passes 0 and 1 and lands before 3, giving [0, 1, 2, 3].
	 */
	public void addWithOrdinalToArray(ArrayList<Product> existingCollection) {
		int productOrdinal = getDashboardProductOrdinal();
		if (productOrdinal == 0)
		{
			existingCollection.add(0, this);
			return;
		}
		
		// loop through collection looking where to insert the new product
		for (int indexOfProduct = 0; indexOfProduct < existingCollection.size(); indexOfProduct++) {
			
			int productInCollectionOrdinal = existingCollection.get(indexOfProduct).getDashboardProductOrdinal();
			if (productInCollectionOrdinal > 0 && productOrdinal < productInCollectionOrdinal) {
				existingCollection.add(indexOfProduct, this);
				return;
			}
		}

		// if we got down here we have to be bigger than everything so insert at end
		existingCollection.add(this);
	}


	/**
	 * Loads the product with this ID, or returns null when no row matches; the cursor is closed in
	 * every case.
	 */
	public static Product getProduct(Integer productid) {
		Product newObject = null;
        Cursor cursor = null;
        try {
	
	        String query = "SELECT * FROM Products Where  (ProductID = ?)  LIMIT 1";
	
	        cursor = AutoCheckDatabase.safeRawQuery(query, new String[] {productid.toString()} );
	        if (cursor.moveToNext()) {
	        	newObject = new Product();
	        	newObject.populateObjectFromCursor(cursor);
	        } 
        } finally {
        	if (cursor != null)
        		cursor.close();
        }
        return newObject;
    }
	
	
	/**
	 * Looks up the display name of a report; returns an empty string, not null, when the code has
	 * no row.
	 */
	public static String getReportDescriptionForCode(String reportCode) {
		String toReturn = "";
		Cursor cursor = null;
        try {
	        String query = "SELECT ReportName FROM Report Where (ReportCode = ?)  LIMIT 1";
	
	        cursor = AutoCheckDatabase.safeRawQuery(query, new String[] {reportCode} );
	
	        if (cursor.moveToNext()) {
	        	toReturn = cursor.getString(0);
	        }
        } finally {
        	if (cursor != null)
        		cursor.close();
        }
        
        return toReturn;
    }
	
	
	/**
	 * With configured prerequisites, the answer comes only from their vehicle flags. Otherwise, a
	 * configured vehicle prerequisite or one of the listed product codes makes a vehicle needed.
	 */
	public boolean isVehicleNeeded() {
		if (ArePrerequisitesDefinedInConfig())
		{ 
			List<ProductConfigItem> listOfSelectedPrereqs = getPrerequisites();
			for (ProductConfigItem prereq : listOfSelectedPrereqs) {
				if (prereq.IsPrereqNeedsVehicle())
					return true;
			}
		} else {
			
			if (tempGetConfigForPreReqVehicle() != null)
				return true;
			
			// Reads the ProductCode field directly, which holds a value once the row has been
			// loaded through populateObjectFromCursor.
			if ("TESTDRIVE".equalsIgnoreCase(this.ProductCode) || "TESTDRIVEIN".equalsIgnoreCase(this.ProductCode) || "LOANCAR".equalsIgnoreCase(this.ProductCode) || "LOANCARIN".equalsIgnoreCase(this.ProductCode) || "STAFFCAR".equalsIgnoreCase(this.ProductCode) || "STAFFCARIN".equalsIgnoreCase(this.ProductCode) || "LOGBOOK".equalsIgnoreCase(this.ProductCode) || "FTPPHOTO".equalsIgnoreCase(this.ProductCode) 
					|| "PHOTO".equalsIgnoreCase(this.ProductCode) || "VIDEO".equalsIgnoreCase(this.ProductCode) || "FTPVIDEO".equalsIgnoreCase(this.ProductCode))
				return true;
			
			return false;
		}
		return false;
		
	}
		
	public ProductConfigItem tempGetConfigForPreReqVehicle() {
		return (getProductConfig() == null) ? null : getProductConfig().getVehiclePrerequisite();
	}
	
	/**
	 * Returns false when the product is not linked to a contact. Otherwise the configuration
	 * decides when prerequisites are configured, and the RequiresLicence column decides when they
	 * are not. Any exception is reported and treated as false.
	 */
	public Boolean doesLinkedToContactRequireLicense() {
		try {
			if (!isLinkedToContact())
			{
				return false;
			}
			else if (ArePrerequisitesDefinedInConfig())
			{
				return getProductConfig().needsValidLicenceForLead();			
			}
			 
			return getRequiresLicence();
			
		} catch (Exception e) {
			ErrorNotifier.showError(e);
			return false;
		}
	}
	
	
	/**
	 * Configured prerequisites override the LinkedToLead column: with more than one prerequisite,
	 * the product is linked only if one of them is linked to a lead.
	 */
	public Boolean isLinkedToContact()
	{
		if (ArePrerequisitesDefinedInConfig()) {
			List<ProductConfigItem> listOfSelectedPrereqs = getPrerequisites();
			for (ProductConfigItem prereq : listOfSelectedPrereqs) {
				if (prereq.IsPrereqLinkedToLead())
					return true;					
			}
			return false;	
			
		}
		return this.LinkedToLead;	
	}

	/**
	 * Requires more than one ordered prerequisite; a configuration with exactly one prerequisite
	 * counts as not defined, so callers fall back to the column values.
	 */
	public boolean ArePrerequisitesDefinedInConfig() 
	{
		if (getProductConfig() != null && getProductConfig().getOrderedPrerequisites().size() > 1)
			return true;
		
		return false;
	}
	
	public boolean damageUsesPhotos() {
		return (this.getProductConfig() != null && getProductConfig().usesDamagePhotos());
	}
	
	/**
	 * The fallback is returned directly when there is no configuration; otherwise it is handed to
	 * the configuration to apply itself.
	 */
	public int getImageMaximumDimensionWithFallbackValue(int fallbackValue) {
		return (this.getProductConfig() == null) ? fallbackValue : this.getProductConfig().getMaxImageDimension(fallbackValue);
	}
	
	public int getJpegQFactorWithFallbackValue(int fallbackValue) {
		return (this.getProductConfig() == null) ? fallbackValue : this.getProductConfig().getJpegQuality(fallbackValue);
	}
	
	public boolean isADashboardSearchProduct() {
		return (this.getProductConfig() != null && getProductConfig().hasSearch());
	}
	
	public boolean isOnlineOnly() {
		return (this.getProductConfig() != null && getProductConfig().isOnlineOnly());
	}

	/**
	 * Returns an empty list rather than null when there is no configuration, so callers can
	 * iterate without checking.
	 */
	public List<ProductConfigItem> getPrerequisites() {
		return (getProductConfig() == null) ? new ArrayList<ProductConfigItem>() : getProductConfig().getOrderedPrerequisites();		
	}

	/**
	 * A parse failure is reported and leaves the cache null, so each later call parses and reports
	 * again.
	 */
	public ProductConfigList getProductConfig() {
		try {
			if (theProductConfig == null)
				theProductConfig = new ProductConfigList(getConfigXML());
			
		} catch (Exception e) {
			ErrorNotifier.showError(e);
		}
		return theProductConfig;
	}
	
	public String getDashboardProductGroupName() {
		return (getProductConfig() == null) ? null : getProductConfig().getDashboardGroupName();
	}
	/**
	 * Gives 0 when there is no configuration, which addWithOrdinalToArray treats as put-first.
	 */
	public int getDashboardProductOrdinal() {
		return (getProductConfig() == null) ? 0 : getProductConfig().getDashboardGroupOrdinal();
	}
	
		
	public List<String> getDashboardAppointmentLineDefinitions() {
		return getProductConfig().getAptLines();
	}
	
	public String getMandatorySearchFieldsString()
	{
		return (getProductConfig() == null) ? null : getProductConfig().getMandatorySearchField();		
	}
	
	/**
	 * Takes the contact type from the first linked-to-contact item; returns null when the product
	 * is not linked, has no configuration, or has no such item.
	 */
	public String getLinkedToContactTypeCode() {
		if (!this.isLinkedToContact() || getProductConfig() == null)
			return null;
		
		List<ProductConfigItem> allLeadItemPrereqs = getProductConfig().getLinkedToContactItems();
		if (allLeadItemPrereqs.size() > 0)
			return allLeadItemPrereqs.get(0).ContactTypeCode;
		
		return null;
			
	}
	

	public boolean allowMultipleLicencesToBeCaptured()
	{
		return getProductConfig() != null && getProductConfig().allowsMultipleLicences();
	}

	/**
	 * True only when prerequisites are configured, a licence is required for the linked contact,
	 * and the configuration allows several licences.
	 */
	public boolean canAddMoreLicences() {
		return (Product.this.ArePrerequisitesDefinedInConfig() 
				&& Product.this.doesLinkedToContactRequireLicense()
				&& Product.this.allowMultipleLicencesToBeCaptured());
	}
	

	
	public boolean mustCaptureLicenceForEveryInspection() {
		// getProductConfig is non-null here, because tempUsesNewLicenceStorageMode returns true
		// only when prerequisites are configured.
		return (tempUsesNewLicenceStorageMode() && getProductConfig().licencesCapturedEveryInspection());
	}
	
	public boolean isAutoStart() {
		return (this.getProductConfig() != null && getProductConfig().isAutoStart());
	}
	
	/**
	 * True when the configured prerequisites include a lead-linked item that sets either
	 * AllowMultipleLicences or CaptureLicenceEveryInspection to a non-empty value.
	 */
	public boolean tempUsesNewLicenceStorageMode() {
		if (!ArePrerequisitesDefinedInConfig())
			return false;
		
		List<ProductConfigItem> allLeadItemPrereqs = getProductConfig().getOrderedPrerequisites();
		for (ProductConfigItem prereq : allLeadItemPrereqs) {
			if (prereq.IsPrereqLinkedToLead() 
				&& (!StringUtils.isEmpty(prereq.AllowMultipleLicences) || !StringUtils.isEmpty(prereq.CaptureLicenceEveryInspection)))
			{
				return true;
			}
		}
		
		return false;
	}		

	// getters from here on 

	public Integer getAdministrationTime() throws AppException
	{
		// Each getter reads its field by name through getValue and casts the result to the field's
		// type; getValue throws AppException if the field is missing.
		return (Integer)super.getValue("AdministrationTime"); 
	}

	public Boolean getAllVehicles() throws AppException
	{
		return (Boolean)super.getValue("AllVehicles"); 
	}

	public Boolean getAllowCostingComments() throws AppException
	{
		return (Boolean)super.getValue("AllowCostingComments"); 
	}

	public Boolean getAllowQuickComplete() throws AppException
	{
		// Maps the stored integer so that 1 gives true, 0 gives false, and null or any other value
		// gives null for unknown.
		final Object theValue = super.getValue("AllowQuickComplete"); 
		if (theValue != null && theValue.toString().equals("1"))
			return true;
		if (theValue != null && theValue.toString().equals("0"))
			return false;
		return null;
	}

	public Boolean getAllowRechecks() throws AppException
	{
		return (Boolean)super.getValue("AllowRechecks"); 
	}

	public String getAvailableReports() throws AppException
	{
		return (String)super.getValue("AvailableReports"); 
	}

	public Boolean getAvailableToAllCustomers() throws AppException
	{

		return (Boolean)super.getValue("AvailableToAllCustomers");
	}

	public String getConfigXML() throws AppException
	{
		return (String)super.getValue("configXML"); 
	}

	public Boolean getDisallowAdHoc() throws AppException
	{
		return (Boolean)super.getValue("DisallowAdHoc"); 
	}

	public Integer getEmailTemplateID() throws AppException
	{
		return (Integer)super.getValue("EmailTemplateID"); 
	}

	public Integer getFaxTemplateID() throws AppException
	{
		return (Integer)super.getValue("FaxTemplateID"); 
	}

	public String getIconType() throws AppException
	{
		return (String)super.getValue("IconType"); 
	}

	public Boolean getInActive() throws AppException
	{
		return (Boolean)super.getValue("InActive"); 
	}

	public String getInterfaceCode() throws AppException
	{
		return (String)super.getValue("InterfaceCode"); 
	}


	public Boolean getIsMobile() throws AppException
	{
		return (Boolean)super.getValue("IsMobile"); 
	}

	public Boolean getLinkedToLead() throws AppException
	{
		return (Boolean)super.getValue("LinkedToLead"); 
	}

	public Integer getMaxYears() throws AppException
	{
		return (Integer)super.getValue("MaxYears");
	}

	public Boolean getMustFinish() throws AppException
	{
		return (Boolean) super.getValue("MustFinish"); 
	}

	public Integer getOrdinal() throws AppException
	{
		return (Integer)super.getValue("Ordinal"); 
	}

	public String getProductCode() throws AppException
	{
		return (String)super.getValue("ProductCode"); 
	}

	public String getProductDescription() throws AppException
	{
		return (String)super.getValue("ProductDescription"); 
	}

	public Integer getProductID() throws AppException
	{
		return (Integer)super.getValue("ProductID"); 
	}

	public String getProductNotes() throws AppException
	{
		// The field and column are named Notes, not ProductNotes.
		return (String)super.getValue("Notes");
	}

	public String getReportCode() throws AppException
	{
		return (String)super.getValue("ReportCode"); 
	}

	public Boolean getRequiresCustomer() throws AppException
	{
		return (Boolean)super.getValue("RequiresCustomer"); 
	}

	public Boolean getRequiresLicence() throws AppException
	{
		return (Boolean)super.getValue("RequiresLicence");
	}

	public Integer getTypeID() throws AppException
	{
		return (Integer)super.getValue("TypeID"); 
	}

	public Boolean getUseExtraInfo() throws AppException
	{
		return (Boolean)super.getValue("UseExtraInfo"); 
	}

	public Boolean getUseManualDamageComments() throws AppException
	{
		return (Boolean)super.getValue("UseManualDamageComments"); 
	}

}
