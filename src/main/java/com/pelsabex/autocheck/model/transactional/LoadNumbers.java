/*
 * Row model for the LoadNumbers table, plus static lookups that build it from stored rows. Each
 * lookup runs one parameterised query limited to one row and returns null when nothing matches.
 * Otherwise it creates an instance with isNew false and fills it from the cursor, closing the
 * cursor in a finally block on every path. Three of the four lookups accept only rows with IsUsed
 * = 0; getLoadNumbers ignores that column. Column values go through the base class's named value
 * store, read and written by column name, and updateWhereClause picks out a row by its LoadNumber.
 */
package com.pelsabex.autocheck.model.transactional;

import android.database.Cursor;

import java.util.Date;
import java.util.UUID;

import app.util.AppException;
import app.util.ErrorNotifier;

import database.AutoCheckDatabase;

/**
 * LoadNumbers
 * Subclass of BaseEditableObject
 */
public class LoadNumbers extends BaseEditableObject {

    protected String AccountName;
    protected String AccountNum;
    protected Integer BodyType;
    protected UUID BranchGUID;
    protected String CRMNumber;
    protected String ClaimNo;
    protected Integer Colour;
    protected String ContractNumber;
    protected UUID CustomerGuid;
    protected Date DateReceived;
    protected Integer DepartmentID;
    protected String FormData;
    protected Integer GovtDept;
    protected String InsuredName;
    public Boolean IsDirty;
    protected Boolean IsUsed;
    protected Integer ItemType;
    protected Integer LoadNumber;
    protected Integer MakeID;
    protected UUID ManifestGUID;
    protected Integer ModelID;
    protected UUID PreviousInspectionGuid;
    protected Integer ProductId;
    protected Integer ReceivedById;
    protected String Registration;
    protected String SerialNo;
    protected Integer Type;
    protected String VIN;
    protected String VehicleDataCode;
    protected UUID VehicleGuid;
    protected String VendorRef;

    /**
     * When isNew is true, the object is marked new and dirty. The lookups below pass false, so rows
     * read from the table skip that call.
     */
    public LoadNumbers(boolean isNew) throws AppException {
        super(isNew);
        if (isNew) setIsDirty(true);
    }

    /**
     * Looks up by load number alone, so a record already marked used is still returned. The number
     * is bound as its decimal text, so 1005 becomes "1005". A null argument fails when
     * Integer.valueOf unboxes it, before any query runs.
     */
    public static LoadNumbers getLoadNumbers(Integer loadnum) throws AppException {
        LoadNumbers loadnumbers;
        Cursor cursor = null;
        try {
            cursor = AutoCheckDatabase.safeRawQuery(
                    "SELECT * FROM LoadNumbers Where  (LoadNumber = ?)  LIMIT 1", new String[] {Integer.valueOf(loadnum).toString()});
            // moveToFirst is false on an empty result, and returning null here still runs the
            // finally block that closes the cursor.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // With false the constructor skips setIsDirty, so the object starts out not new and
            // not marked dirty before the cursor's values are copied in.
            loadnumbers = new LoadNumbers(false);
            loadnumbers.populateObjectFromCursor(cursor);
        } finally {
            // cursor stays null only when safeRawQuery throws. An exception raised while
            // populating the object still reaches this close before it propagates.
            if (cursor != null) cursor.close();
        }
        return loadnumbers;
    }

    /**
     * Get a non used LoadNumber record from database given vehicle REGO
     *
     * @return Return the LoadNumbers model object or null if not found
     */
    public static LoadNumbers getLoadNumbersByRego(String vehicleRego) throws AppException {
        LoadNumbers loadNumbers;
        Cursor cursor = null;
        try {
            // With LIMIT 1 and no ORDER BY, if several unused rows share a registration, the
            // database decides which one comes back. Matching is on the exact text passed.
            cursor = AutoCheckDatabase.safeRawQuery(
                    "SELECT * FROM LoadNumbers Where  (Registration = ?)  AND (IsUsed = 0) LIMIT 1" , new String[] {vehicleRego});
            if (!cursor.moveToFirst()) {
                return null;
            }
            loadNumbers = new LoadNumbers(false);
            loadNumbers.populateObjectFromCursor(cursor);
        } finally {
            if (cursor != null) cursor.close();
        }

        return loadNumbers;
    }

    /**
     * Get a non used LoadNumber record from database given vehicle GUID
     *
     * @return Return the LoadNumbers model object or null if not found
     */
    public static LoadNumbers getLoadNumbersByVehicleGuid(String vehicleGuid) throws AppException {
        LoadNumbers loadNumbers;
        Cursor cursor = null;
        try {
            // The GUID arrives as a String rather than a UUID and is bound as text, so it is
            // compared with the VehicleGuid column exactly as the caller formatted it.
            cursor = AutoCheckDatabase.safeRawQuery(
                    "SELECT * FROM LoadNumbers Where  (VehicleGuid = ?)  AND (IsUsed = 0) LIMIT 1" , new String[] {vehicleGuid});
            if (!cursor.moveToFirst()) {
                return null;
            }
            loadNumbers = new LoadNumbers(false);
            loadNumbers.populateObjectFromCursor(cursor);
        } finally {
            if (cursor != null) cursor.close();
        }

        return loadNumbers;
    }

    /**
     * Get a non used LoadNumber record from database given vehicle VIN or a LoadNumber
     *
     * @return Return the LoadNumbers model object or null if not found
     */
    public static LoadNumbers getLoadNumbersByVinOrLoad(String vinOrLoad) throws AppException {
        LoadNumbers loadNumbers;
        Cursor cursor = null;
        try {
            // The same text is bound to both placeholders, so one input is tried against the
            // LoadNumber and VIN columns together. If one unused row matches by load number and
            // another by VIN, LIMIT 1 without ORDER BY returns whichever the database reads first.
            cursor = AutoCheckDatabase.safeRawQuery(
                    "SELECT * FROM LoadNumbers Where  (LoadNumber = ? OR VIN = ?)  AND (IsUsed = 0) LIMIT 1" ,
                    new String[] {vinOrLoad, vinOrLoad});
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Same object-building steps as the other lookups. The caller cannot tell from the
            // result whether the match came from LoadNumber or VIN without comparing the returned
            // fields.
            loadNumbers = new LoadNumbers(false);
            loadNumbers.populateObjectFromCursor(cursor);
        } finally {
            if (cursor != null) cursor.close();
        }

        return loadNumbers;
    }

    public String getAccountName() throws AppException {
        return (String)getValue("AccountName");
    }

    public String getAccountNum() throws AppException {
        return (String)getValue("AccountNum");
    }

    public Integer getBodyType() throws AppException {
        return (Integer)getValue("BodyType");
    }

    /**
     * The value returned by getValue must already be a UUID; any other type fails this cast with
     * ClassCastException. The same rule holds for every typed getter in this class.
     */
    public UUID getBranchGUID() throws AppException {
        return (UUID)getValue("BranchGUID");
    }

    public String getCRMNumber() throws AppException {
        return (String)getValue("CRMNumber");
    }

    public String getClaimNo() throws AppException {
        return (String)getValue("ClaimNo");
    }

    public Integer getColour() throws AppException {
        return (Integer)getValue("Colour");
    }

    public String getContractNumber() throws AppException {
        return (String)getValue("ContractNumber");
    }

    public UUID getCustomerGuid() throws AppException {
        return (UUID)getValue("CustomerGuid");
    }

    public Date getDateReceived() throws AppException {
        return (Date)getValue("DateReceived");
    }

    public Integer getDepartmentID() throws AppException {
        return (Integer)getValue("DepartmentID");
    }

    public String getFormData() throws AppException {
        return (String)getValue("FormData");
    }

    public Integer getGovtDept() throws AppException {
        return (Integer)getValue("GovtDept");
    }

    public String getInsuredName() throws AppException {
        return (String)getValue("InsuredName");
    }

    /**
     * IsUsed decides whether the three filtered lookups can find this row: they match only where
     * the column equals 0.
     */
    public Boolean getIsUsed() throws AppException {
        return (Boolean)getValue("IsUsed");
    }

    public Integer getItemType() throws AppException {
        return (Integer)getValue("ItemType");
    }

    /**
     * LoadNumber is both the key searched by getLoadNumbers and the value written into
     * updateWhereClause.
     */
    public Integer getLoadNumber() throws AppException {
        return (Integer)getValue("LoadNumber");
    }

    public Integer getMakeID() throws AppException {
        return (Integer)getValue("MakeID");
    }

    public UUID getManifestGUID() throws AppException {
        return (UUID)getValue("ManifestGUID");
    }

    public Integer getModelID() throws AppException {
        return (Integer)getValue("ModelID");
    }

    public UUID getPreviousInspectionGuid() throws AppException {
        return (UUID)getValue("PreviousInspectionGuid");
    }

    public Integer getProductId() throws AppException {
        return (Integer)getValue("ProductId");
    }

    public Integer getReceivedById() throws AppException {
        return (Integer)getValue("ReceivedById");
    }

    public String getRegistration() throws AppException {
        return (String)getValue("Registration");
    }

    public String getSerialNo() throws AppException {
        return (String)getValue("SerialNo");
    }

    public Integer getType() throws AppException {
        return (Integer)getValue("Type");
    }

    public String getVIN() throws AppException {
        return (String)getValue("VIN");
    }

    public String getVehicleDataCode() throws AppException {
        return (String)getValue("VehicleDataCode");
    }

    public UUID getVehicleGuid() throws AppException {
        return (UUID)getValue("VehicleGuid");
    }

    public String getVendorRef() throws AppException {
        return (String)getValue("VendorRef");
    }

    public void setAccountName(String accountName) throws AppException {
        setValue("AccountName", accountName);
    }

    public void setAccountNum(String accountNum) throws AppException {
        setValue("AccountNum", accountNum);
    }

    public void setBodyType(Integer bodyType) throws AppException {
        setValue("BodyType", bodyType);
    }

    public void setBranchGUID(UUID branchGUID) throws AppException {
        setValue("BranchGUID", branchGUID);
    }

    public void setCRMNumber(String CRMNumber) throws AppException {
        setValue("CRMNumber", CRMNumber);
    }

    public void setClaimNo(String claimNo) throws AppException {
        setValue("ClaimNo", claimNo);
    }

    public void setColour(Integer colour) throws AppException {
        setValue("Colour", colour);
    }

    public void setContractNumber(String contractNumber) throws AppException {
        setValue("ContractNumber", contractNumber);
    }

    public void setCustomerGuid(UUID customerGuid) throws AppException {
        setValue("CustomerGuid", customerGuid);
    }

    public void setDateReceived(Date dateReceived) throws AppException {
        setValue("DateReceived", dateReceived);
    }

    public void setDepartmentID(Integer departmentID) throws AppException {
        setValue("DepartmentID", departmentID);
    }

    public void setFormData(String formData) throws AppException {
        setValue("FormData", formData);
    }

    public void setGovtDept(Integer govtDept) throws AppException {
        setValue("GovtDept", govtDept);
    }

    public void setInsuredName(String insuredName) throws AppException {
        setValue("InsuredName", insuredName);
    }

    /**
     * Once the row's IsUsed column is no longer 0, getLoadNumbersByRego,
     * getLoadNumbersByVehicleGuid and getLoadNumbersByVinOrLoad stop returning it, while
     * getLoadNumbers still finds it.
     */
    public void setIsUsed(Boolean isUsed) throws AppException {
        setValue("IsUsed", isUsed);
    }

    public void setItemType(Integer itemType) throws AppException {
        setValue("ItemType", itemType);
    }

    /**
     * Changing LoadNumber also changes the row that updateWhereClause names, since that clause is
     * built from the current value.
     */
    public void setLoadNumber(Integer loadNumber) throws AppException {
        setValue("LoadNumber", loadNumber);
    }

    public void setMakeID(Integer makeID) throws AppException {
        setValue("MakeID", makeID);
    }

    public void setManifestGUID(UUID manifestGUID) throws AppException {
        setValue("ManifestGUID", manifestGUID);
    }

    public void setModelID(Integer modelID) throws AppException {
        setValue("ModelID", modelID);
    }

    public void setPreviousInspectionGuid(UUID previousInspectionGuid) throws AppException {
        setValue("PreviousInspectionGuid", previousInspectionGuid);
    }

    public void setProductId(Integer productId) throws AppException {
        setValue("ProductId", productId);
    }

    public void setReceivedById(Integer receivedById) throws AppException {
        setValue("ReceivedById", receivedById);
    }

    public void setRegistration(String registration) throws AppException {
        setValue("Registration", registration);
    }

    public void setSerialNo(String serialNo) throws AppException {
        setValue("SerialNo", serialNo);
    }

    public void setType(Integer type) throws AppException {
        setValue("Type", type);
    }

    public void setVIN(String VIN) throws AppException {
        setValue("VIN", VIN);
    }

    public void setVehicleDataCode(String vehicleDataCode) throws AppException {
        setValue("VehicleDataCode", vehicleDataCode);
    }

    /**
     * Takes a UUID, while getLoadNumbersByVehicleGuid searches with a String, so the stored form
     * of this value decides whether that lookup's text matches.
     */
    public void setVehicleGuid(UUID vehicleGuid) throws AppException {
        setValue("VehicleGuid", vehicleGuid);
    }

    public void setVendorRef(String vendorRef) throws AppException {
        setValue("VendorRef", vendorRef);
    }

    @Override
    public String tableName() { return "LoadNumbers"; }

    @Override
    public String updateWhereClause() {
        try {
            // Unlike Journey, the number is quoted: 1005 gives "LoadNumber = '1005'". LoadNumber
            // must be set before this runs. If reading it throws AppException, the error is shown
            // and null is returned.
            return String.format("LoadNumber = '%s'", getLoadNumber().toString());
        } catch (AppException ex) {
            ErrorNotifier.showError(ex);
        }
        return null;
    }
}
