/*
 * Models one row of the Vehicle table as an editable object and runs the queries that load such
 * rows. Each getter and setter hands a fixed column-name key to the inherited getValue or
 * setValue, so this class never reads or writes its value fields directly. getVehicle fetches a
 * single row by GUID using a bound parameter. The two searchForVehicles overloads build SQL text
 * from a search string, a branch list, an optional department, an optional status and a
 * pipe-delimited status ordering. Every query turns each cursor row into a new Vehicle through
 * populateObjectFromCursor and closes the cursor in a finally block.
 */
package com.pelsabex.autocheck.model.transactional;

import android.database.Cursor;

import com.pelsabex.autocheck.model.referential.Lookup;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import database.AutoCheckDatabase;

import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

/**
 * Suppresses the lint warnings for unused members and wider-than-needed access, since most
 * accessors here are public and may not be called within the app.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Vehicle extends BaseEditableObject {

    // One field per vehicle value. Each name matches the key string that its getter and setter
    // pass to getValue and setValue, and names such as VINNumber, StockNumber, Registration,
    // StatusCode and BranchGuid also match the columns used in the queries below.
    protected UUID VehicleGUID;
    protected String StockNumber;
    protected String VINNumber;
    protected String ChassisNumber;
    protected String EngineNumber;
    protected String KeyNumber;
    protected String Registration;
    protected String RadioCode;
    protected String SecurityCode;
    protected String SalesInfo;
    protected String StockListInfo;
    protected Integer YearFirstRegisteredId;
    protected String BranchCode;
    protected String VendorRef;
    protected String StatusCode;
    protected String VehicleDataCode;
    protected Date DatePurchased;
    protected Date DateSold;
    // Boxed types are used throughout, so any of these values can be null, for example when a
    // column is empty.
    protected Integer ExpectedUsageID;
    protected BigDecimal Price;
    protected String OwnerName;
    protected String FullDescription;
    protected String VehicleInfo;
    protected String RedBookCode;
    protected String VehicleStatusDescription;
    protected Integer ExternalId;
    protected UUID CompanyGUID;
    protected UUID BranchGuid;
    protected Integer BodyTypeID;
    protected Integer MakeID;
    protected Integer ModelID;
    protected Integer VariantID;
    protected Integer FuelSystemID;
    // Boolean flags are boxed as well, so callers that unbox them into a primitive boolean get a
    // NullPointerException when the value is null.
    protected Boolean PurgeVehicle;
    protected Integer YearOfManufactureID;
    protected Integer BuildYearID;
    protected Integer VehicleTypeID;
    protected Integer CCRating;
    protected Integer CCRatingTypeID;
    protected Integer MileageTypeID;
    protected Integer UsageTypeID;
    protected Integer ExtColour1ID;
    protected Integer ExtColour2ID;
    protected Integer NumSeatsID;
    protected Integer NumDoorsID;
    protected Integer EnKW;
    protected Integer TransDriveID;
    protected Integer TransGearsID;
    protected Integer EnCylindersID;
    protected Integer IntTrimID;
    protected Integer DepartmentID;
    protected Integer StateID;
    protected Integer OriginID;
    protected String CompliancePlate;
    protected Integer CompliancePlateMonthID;
    protected Integer CompliancePlateYearID;
    protected Integer CompliancePlateStatus;
    protected String FormData;
    protected Integer FuelAlternativeID;
    protected Integer FuelMainID;
    protected Integer BuildMonthID;
    protected Integer YearFirstReg;
    protected Integer DrSideID;
    protected Integer TransTypeID;
    protected Integer IntMaterialID;
    protected Integer EngineTypeID;
    protected UUID OnLoanBranchGUID;
    protected Integer EnInductionID;
    protected Boolean IsModified;
    protected Date EOTDate;

    // Unlike the fields above, this flag is public and no getter or setter in this class routes it
    // through getValue or setValue, so callers read and write it directly.
    public Boolean IsDirty;

    //region "Getters"

    @Override
    public String tableName() {
        // Same table name that the queries in this class name in their FROM clauses.
        return "Vehicle";
    }

    // Every getter follows this pattern: it fetches the value stored under the quoted key and
    // casts it to the declared type. If the key holds a value of another type, the cast throws
    // ClassCastException. Any AppException from getValue passes straight to the caller.
    public Integer getBodyTypeID() throws AppException {
        return (Integer) getValue("BodyTypeID");
    }

    public String getBranchCode() throws AppException {
        return (String) getValue("BranchCode");
    }

    // The key is "BranchGuid", which differs in case from the method name. It matches the
    // BranchGuid field and the BranchGuid column that the search queries filter on, so keep it
    // spelled this way.
    public UUID getBranchGUID() throws AppException {
        return (UUID) getValue("BranchGuid");
    }

    public Integer getBuildMonthID() throws AppException {
        return (Integer) getValue("BuildMonthID");
    }

    public Integer getBuildYearID() throws AppException {
        return (Integer) getValue("BuildYearID");
    }

    public Integer getCCRating() throws AppException {
        return (Integer) getValue("CCRating");
    }

    public Integer getCCRatingTypeID() throws AppException {
        return (Integer) getValue("CCRatingTypeID");
    }

    public String getChassisNumber() throws AppException {
        return (String) getValue("ChassisNumber");
    }

    public UUID getCompanyGUID() throws AppException {
        return (UUID) getValue("CompanyGUID");
    }

    public String getCompliancePlate() throws AppException {
        return (String) getValue("CompliancePlate");
    }

    public Integer getCompliancePlateMonthID() throws AppException {
        return (Integer) getValue("CompliancePlateMonthID");
    }

    public Integer getCompliancePlateStatus() throws AppException {
        return (Integer) getValue("CompliancePlateStatus");
    }

    public Integer getCompliancePlateYearID() throws AppException {
        return (Integer) getValue("CompliancePlateYearID");
    }

    public Date getDatePurchased() throws AppException {
        return (Date) getValue("DatePurchased");
    }

    public Date getDateSold() throws AppException {
        return (Date) getValue("DateSold");
    }

    public Integer getDepartmentID() throws AppException {
        return (Integer) getValue("DepartmentID");
    }

    public Integer getDrSideID() throws AppException {
        return (Integer) getValue("DrSideID");
    }

    // Date values come back as java.util.Date objects, not as the text or numbers a cursor column
    // might hold.
    public Date getEOTDate() throws AppException {
        return (Date) getValue("EOTDate");
    }

    public Integer getEnCylindersID() throws AppException {
        return (Integer) getValue("EnCylindersID");
    }

    public Integer getEnInductionID() throws AppException {
        return (Integer) getValue("EnInductionID");
    }

    public Integer getEnKW() throws AppException {
        return (Integer) getValue("EnKW");
    }

    public String getEngineNumber() throws AppException {
        return (String) getValue("EngineNumber");
    }

    public Integer getEngineTypeID() throws AppException {
        return (Integer) getValue("EngineTypeID");
    }

    public Integer getExpectedUsageID() throws AppException {
        return (Integer) getValue("ExpectedUsageID");
    }

    public Integer getExtColour1ID() throws AppException {
        return (Integer) getValue("ExtColour1ID");
    }

    public Integer getExtColour2ID() throws AppException {
        return (Integer) getValue("ExtColour2ID");
    }

    public Integer getExternalId() throws AppException {
        return (Integer) getValue("ExternalId");
    }

    public String getFormData() throws AppException {
        return (String) getValue("FormData");
    }

    public Integer getFuelAlternativeID() throws AppException {
        return (Integer) getValue("FuelAlternativeID");
    }

    public Integer getFuelMainID() throws AppException {
        return (Integer) getValue("FuelMainID");
    }

    public Integer getFuelSystemID() throws AppException {
        return (Integer) getValue("FuelSystemID");
    }

    public String getFullDescription() throws AppException {
        return (String) getValue("FullDescription");
    }

    public Integer getIntMaterialID() throws AppException {
        return (Integer) getValue("IntMaterialID");
    }

    public Integer getIntTrimID() throws AppException {
        return (Integer) getValue("IntTrimID");
    }

    // Returns a boxed Boolean that may be null, so callers that test it directly in an if
    // statement can hit a NullPointerException.
    public Boolean getIsModified() throws AppException {
        return (Boolean) getValue("IsModified");
    }

    public String getKeyNumber() throws AppException {
        return (String) getValue("KeyNumber");
    }

    public Integer getMakeID() throws AppException {
        return (Integer) getValue("MakeID");
    }

    public Integer getMileageTypeID() throws AppException {
        return (Integer) getValue("MileageTypeID");
    }

    public Integer getModelID() throws AppException {
        return (Integer) getValue("ModelID");
    }

    public Integer getNumDoorsID() throws AppException {
        return (Integer) getValue("NumDoorsID");
    }

    public Integer getNumSeatsID() throws AppException {
        return (Integer) getValue("NumSeatsID");
    }

    // When this value is non-null, the search queries match the vehicle by this branch instead of
    // by BranchGuid.
    public UUID getOnLoanBranchGUID() throws AppException {
        return (UUID) getValue("OnLoanBranchGUID");
    }

    public Integer getOriginID() throws AppException {
        return (Integer) getValue("OriginID");
    }

    public String getOwnerName() throws AppException {
        return (String) getValue("OwnerName");
    }

    // Price is a BigDecimal, so monetary amounts keep their exact decimal value rather than a
    // floating-point approximation.
    public BigDecimal getPrice() throws AppException {
        return (BigDecimal) getValue("Price");
    }

    public Boolean getPurgeVehicle() throws AppException {
        return (Boolean) getValue("PurgeVehicle");
    }

    public String getRadioCode() throws AppException {
        return (String) getValue("RadioCode");
    }

    public String getRedBookCode() throws AppException {
        return (String) getValue("RedBookCode");
    }

    public String getRegistration() throws AppException {
        return (String) getValue("Registration");
    }

    public String getSalesInfo() throws AppException {
        return (String) getValue("SalesInfo");
    }

    public String getSecurityCode() throws AppException {
        return (String) getValue("SecurityCode");
    }

    public Integer getStateID() throws AppException {
        return (Integer) getValue("StateID");
    }

    public String getStatusCode() throws AppException {
        return (String) getValue("StatusCode");
    }

    public String getStockListInfo() throws AppException {
        return (String) getValue("StockListInfo");
    }

    public String getStockNumber() throws AppException {
        return (String) getValue("StockNumber");
    }

    public Integer getTransDriveID() throws AppException {
        return (Integer) getValue("TransDriveID");
    }

    public Integer getTransGearsID() throws AppException {
        return (Integer) getValue("TransGearsID");
    }

    public Integer getTransTypeID() throws AppException {
        return (Integer) getValue("TransTypeID");
    }

    public Integer getUsageTypeID() throws AppException {
        return (Integer) getValue("UsageTypeID");
    }

    public String getVINNumber() throws AppException {
        return (String) getValue("VINNumber");
    }

    public Integer getVariantID() throws AppException {
        return (Integer) getValue("VariantID");
    }

    public String getVehicleDataCode() throws AppException {
        return (String) getValue("VehicleDataCode");
    }

    // This GUID is the key that updateWhereClause and getVehicle use to identify the row.
    public UUID getVehicleGUID() throws AppException {
        return (UUID) getValue("VehicleGUID");
    }

    public String getVehicleInfo() throws AppException {
        return (String) getValue("VehicleInfo");
    }

    public String getVehicleStatusDescription() throws AppException {
        return (String) getValue("VehicleStatusDescription");
    }

    public Integer getVehicleTypeID() throws AppException {
        return (Integer) getValue("VehicleTypeID");
    }

    public String getVendorRef() throws AppException {
        return (String) getValue("VendorRef");
    }

    // YearFirstReg and YearFirstRegisteredId are separate keys holding separate values. Writing
    // one does not update the other.
    public Integer getYearFirstReg() throws AppException {
        return (Integer) getValue("YearFirstReg");
    }

    public Integer getYearFirstRegisteredId() throws AppException {
        return (Integer) getValue("YearFirstRegisteredId");
    }

    public Integer getYearOfManufactureID() throws AppException {
        return (Integer) getValue("YearOfManufactureID");
    }

    //endregion

    //region "Setters"

    public void setBodyTypeID(Integer value) throws AppException {
        // Every setter passes its argument to setValue unchanged under the matching key. This
        // class does no validation or conversion of its own, and any AppException reaches the
        // caller.
        setValue("BodyTypeID", value);
    }

    public void setBranchCode(String value) throws AppException {
        setValue("BranchCode", value);
    }

    public void setBranchGUID(UUID value) throws AppException {
        // Uses the same "BranchGuid" key as getBranchGUID, so a value written here is the one the
        // getter reads back.
        setValue("BranchGuid", value);
    }

    public void setBuildMonthID(Integer value) throws AppException {
        setValue("BuildMonthID", value);
    }

    public void setBuildYearID(Integer value) throws AppException {
        setValue("BuildYearID", value);
    }

    public void setCCRating(Integer value) throws AppException {
        setValue("CCRating", value);
    }

    public void setCCRatingTypeID(Integer value) throws AppException {
        setValue("CCRatingTypeID", value);
    }

    public void setChassisNumber(String value) throws AppException {
        setValue("ChassisNumber", value);
    }

    public void setCompanyGUID(UUID value) throws AppException {
        setValue("CompanyGUID", value);
    }

    public void setCompliancePlate(String value) throws AppException {
        setValue("CompliancePlate", value);
    }

    public void setCompliancePlateMonthID(Integer value) throws AppException {
        setValue("CompliancePlateMonthID", value);
    }

    public void setCompliancePlateStatus(Integer value) throws AppException {
        setValue("CompliancePlateStatus", value);
    }

    public void setCompliancePlateYearID(Integer value) throws AppException {
        setValue("CompliancePlateYearID", value);
    }

    public void setDatePurchased(Date value) throws AppException {
        setValue("DatePurchased", value);
    }

    public void setDateSold(Date value) throws AppException {
        setValue("DateSold", value);
    }

    public void setDepartmentID(Integer value) throws AppException {
        setValue("DepartmentID", value);
    }

    public void setDrSideID(Integer value) throws AppException {
        setValue("DrSideID", value);
    }

    public void setEOTDate(Date value) throws AppException {
        setValue("EOTDate", value);
    }

    public void setEnCylindersID(Integer value) throws AppException {
        setValue("EnCylindersID", value);
    }

    public void setEnInductionID(Integer value) throws AppException {
        setValue("EnInductionID", value);
    }

    public void setEnKW(Integer value) throws AppException {
        setValue("EnKW", value);
    }

    public void setEngineNumber(String value) throws AppException {
        setValue("EngineNumber", value);
    }

    public void setEngineTypeID(Integer value) throws AppException {
        setValue("EngineTypeID", value);
    }

    public void setExpectedUsageID(Integer value) throws AppException {
        setValue("ExpectedUsageID", value);
    }

    public void setExtColour1ID(Integer value) throws AppException {
        setValue("ExtColour1ID", value);
    }

    public void setExtColour2ID(Integer value) throws AppException {
        setValue("ExtColour2ID", value);
    }

    public void setExternalId(Integer value) throws AppException {
        setValue("ExternalId", value);
    }

    public void setFormData(String value) throws AppException {
        setValue("FormData", value);
    }

    public void setFuelAlternativeID(Integer value) throws AppException {
        setValue("FuelAlternativeID", value);
    }

    public void setFuelMainID(Integer value) throws AppException {
        setValue("FuelMainID", value);
    }

    public void setFuelSystemID(Integer value) throws AppException {
        setValue("FuelSystemID", value);
    }

    public void setFullDescription(String value) throws AppException {
        setValue("FullDescription", value);
    }

    public void setIntMaterialID(Integer value) throws AppException {
        setValue("IntMaterialID", value);
    }

    public void setIntTrimID(Integer value) throws AppException {
        setValue("IntTrimID", value);
    }

    public void setIsModified(Boolean value) throws AppException {
        // Sets only the IsModified value. It does not touch the public IsDirty field.
        setValue("IsModified", value);
    }

    public void setKeyNumber(String value) throws AppException {
        setValue("KeyNumber", value);
    }

    public void setMakeID(Integer value) throws AppException {
        setValue("MakeID", value);
    }

    public void setMileageTypeID(Integer value) throws AppException {
        setValue("MileageTypeID", value);
    }

    public void setModelID(Integer value) throws AppException {
        setValue("ModelID", value);
    }

    public void setNumDoorsID(Integer value) throws AppException {
        setValue("NumDoorsID", value);
    }

    public void setNumSeatsID(Integer value) throws AppException {
        setValue("NumSeatsID", value);
    }

    public void setOnLoanBranchGUID(UUID value) throws AppException {
        setValue("OnLoanBranchGUID", value);
    }

    public void setOriginID(Integer value) throws AppException {
        setValue("OriginID", value);
    }

    public void setOwnerName(String value) throws AppException {
        setValue("OwnerName", value);
    }

    public void setPrice(BigDecimal value) throws AppException {
        setValue("Price", value);
    }

    public void setPurgeVehicle(Boolean value) throws AppException {
        setValue("PurgeVehicle", value);
    }

    public void setRadioCode(String value) throws AppException {
        setValue("RadioCode", value);
    }

    public void setRedBookCode(String value) throws AppException {
        setValue("RedBookCode", value);
    }

    public void setRegistration(String value) throws AppException {
        setValue("Registration", value);
    }

    public void setSalesInfo(String value) throws AppException {
        setValue("SalesInfo", value);
    }

    public void setSecurityCode(String value) throws AppException {
        setValue("SecurityCode", value);
    }

    public void setStateID(Integer value) throws AppException {
        setValue("StateID", value);
    }

    public void setStatusCode(String value) throws AppException {
        setValue("StatusCode", value);
    }

    public void setStockListInfo(String value) throws AppException {
        setValue("StockListInfo", value);
    }

    public void setStockNumber(String value) throws AppException {
        setValue("StockNumber", value);
    }

    public void setTransDriveID(Integer value) throws AppException {
        setValue("TransDriveID", value);
    }

    public void setTransGearsID(Integer value) throws AppException {
        setValue("TransGearsID", value);
    }

    public void setTransTypeID(Integer value) throws AppException {
        setValue("TransTypeID", value);
    }

    public void setUsageTypeID(Integer value) throws AppException {
        setValue("UsageTypeID", value);
    }

    public void setVINNumber(String value) throws AppException {
        setValue("VINNumber", value);
    }

    public void setVariantID(Integer value) throws AppException {
        setValue("VariantID", value);
    }

    public void setVehicleDataCode(String value) throws AppException {
        setValue("VehicleDataCode", value);
    }

    public void setVehicleGUID(UUID value) throws AppException {
        // Changing this GUID changes the row that a later updateWhereClause call targets.
        setValue("VehicleGUID", value);
    }

    public void setVehicleInfo(String value) throws AppException {
        setValue("VehicleInfo", value);
    }

    public void setVehicleStatusDescription(String value) throws AppException {
        setValue("VehicleStatusDescription", value);
    }

    public void setVehicleTypeID(Integer value) throws AppException {
        setValue("VehicleTypeID", value);
    }

    public void setVendorRef(String value) throws AppException {
        setValue("VendorRef", value);
    }

    public void setYearFirstReg(Integer value) throws AppException {
        setValue("YearFirstReg", value);
    }

    public void setYearFirstRegisteredId(Integer value) throws AppException {
        setValue("YearFirstRegisteredId", value);
    }

    public void setYearOfManufactureID(Integer value) throws AppException {
        setValue("YearOfManufactureID", value);
    }

    //endregion

    @Override
    public String updateWhereClause() {
        // Starts as null so that a failed GUID read makes the method return null instead of a
        // partial clause.
        String result = null;

        try {
            // Builds a clause such as VehicleGUID = '1b4e28ba-2d11-4d2d-9c3a-0a1b2c3d4e5f'. A
            // UUID's text holds only hex digits and hyphens, so wrapping it in quotes needs no
            // escaping.
            result = String.format("VehicleGUID = '%s'", getVehicleGUID().toString());
        } catch (AppException e) {
            // The error is shown to the user instead of rethrown, so callers must be ready for a
            // null clause.
            ErrorNotifier.showError(e);
        }

        return result;
    }

    // Splits a pipe-delimited list of status codes, keeping their order. For example
    // "NEW|USED|SOLD" becomes [NEW, USED, SOLD]. When StringUtils.isEmpty treats the input as
    // empty, the result is an empty list and no ORDER BY clause is produced.
    private static List<String> buildListOfCodesToSortByFromDelimitedString(String sortCodes) {
        List<String> result = new ArrayList<>();

        if (!StringUtils.isEmpty(sortCodes)) {
            // The pipe is escaped because split takes a regular expression, where a bare | means
            // alternation. Inner empty entries survive, so "A||B" gives [A, "", B], while trailing
            // empty strings are dropped by split.
            String[] codes = sortCodes.split("\\|");

            for (String code : codes) {
                result.add(code);
            }
        }
        return result;
    }

    /**
     * Method for building the order by clause when searching for vehicles
     */
    private static String buildOrderByClauseFromSortCodes(List<String> sortCodes) {

        // Returned unchanged when there are no codes, so the search query then has no ORDER BY and
        // SQLite returns rows in an unspecified order.
        String result = "";
        int counter = 0;

        if (sortCodes == null || sortCodes.size() == 0) {
            return result;
        }

        for (String code : sortCodes) {
            // Each code gets the next rank, starting at 0. With [NEW, USED] this yields " WHEN
            // 'NEW' THEN 0 WHEN 'USED' THEN 1". If a code appears twice, SQL CASE uses its first
            // WHEN, so the later rank is never used.
            result = String.format("%s WHEN '%s' THEN %d", result, escapeSqlLiteral(code), counter++);
        }

        // Status codes that are not in the list fall to ELSE 9999 and sort after every listed
        // code. The leading space keeps this clause apart from the text it is appended to.
        result = String.format(" ORDER BY CASE StatusCode %s ELSE 9999 END ", result);

        return result;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSqlLiteral(String value) {
        // A null input gives null back, so callers that format the result into SQL text get the
        // word null in place of the value.
        return value == null ? null : value.replace("'", "''");
    }

    public static Vehicle getVehicle(UUID vehicleGuid) {
        Cursor cursor = null;
        Vehicle result;

        try {
            // The GUID is bound through the ? placeholder rather than formatted into the SQL.
            // LIMIT 1 stops the read after the first match.
            cursor = AutoCheckDatabase.safeRawQuery("SELECT * FROM Vehicle Where  (VehicleGUID = ?)  LIMIT 1", new String[]{vehicleGuid.toString()});

            // moveToFirst returns false for an empty result, which is how a missing vehicle
            // becomes a null return value.
            if (cursor.moveToFirst()) {
                result = new Vehicle();
                result.populateObjectFromCursor(cursor);
            } else {
                result = null;
            }
        } finally {
            // Runs even if populating the object throws, so the cursor is always closed whichever
            // way the method exits.
            if (cursor != null) cursor.close();
        }

        return result;
    }

    // Matches the search text as a substring of five text columns, keeps only vehicles that have a
    // stock number and belong to one of the given branches, and optionally narrows the results by
    // department. Results are ordered by status rank and capped by limit. searchBranchGuids is
    // placed unquoted inside IN (...), so the caller must pass it already formatted as SQL list
    // items.
    public static List<Vehicle> searchForVehicles(String searchString, Lookup department, int limit, String searchBranchGuids, String orderByCodesDelimited) {
        Cursor cursor = null;
        List<Vehicle> result;
        String limitClause = "";
        String departmentClause = "";

        try {
            result = new ArrayList<>();
            // A limit of 0 or less adds no LIMIT clause, so every matching row is returned.
            if (limit > 0) limitClause = String.format(" LIMIT %s", limit);

            // The pipe-delimited codes are first split into a list and then turned into the CASE
            // ordering, for example "NEW|USED" ranks NEW rows first, then USED rows, then all
            // others.
            String orderByClause = buildOrderByClauseFromSortCodes(buildListOfCodesToSortByFromDelimitedString(orderByCodesDelimited));

            if (department != null) {
                try {
                    // If reading the lookup ID fails in any way, the exception is swallowed and
                    // the department filter is left out, which widens the results instead of
                    // failing the search.
                    departmentClause = String.format(" AND DepartmentID = %s ", department.getLookupID().toString());
                } catch (Exception ignored) {
                }
            }

            // Escaped once and reused for all five LIKE patterns.
            String escapedSearch = escapeSqlLiteral(searchString);

            // In String.format, %% produces a literal %, so '%%%s%%' with the text ABC becomes
            // '%ABC%', a contains match. A vehicle on loan is matched by its loan branch.
            // Otherwise it is matched by its home BranchGuid. The clauses are appended in the
            // order department, ORDER BY, LIMIT because SQL requires ORDER BY to come before
            // LIMIT.
            cursor = AutoCheckDatabase.rawQuery(String.format("SELECT * FROM Vehicle " +
                    "Where  (VINNumber like '%%%s%%' " +
                    "OR StockNumber like '%%%s%%' " +
                    "OR Registration like '%%%s%%' " +
                    "OR FullDescription like '%%%s%%' " +
                    "OR StockListInfo like '%%%s%%') " +
                    "AND StockNumber IS NOT NULL " +
                    "AND ((OnLoanBranchGUID IS NOT NULL AND OnLoanBranchGUID IN (%s)) " +
                    " OR (OnLoanBranchGUID IS NULL AND BranchGuid IN (%s))) " +
                    departmentClause +
                    orderByClause +
                    limitClause, escapedSearch, escapedSearch, escapedSearch, escapedSearch, escapedSearch, searchBranchGuids, searchBranchGuids));

            // moveToNext starts from before the first row, so the loop reads every row, including
            // the first one.
            while (cursor.moveToNext()) {
                // A fresh Vehicle is created for each row, so the objects in the list do not share
                // state.
                Vehicle vehicle = new Vehicle();
                vehicle.populateObjectFromCursor(cursor);
                result.add(vehicle);
            }
        } finally {
            // Closes the cursor even when a query or population error propagates to the caller.
            if (cursor != null) cursor.close();
        }

        return result;
    }

    /**
     * Search restricted to vehicles with the given status code
     */
    public static List<Vehicle> searchForVehicles(String searchString, String searchBranchGuids, Lookup department, int limit, String statusKey, String orderByCodesDelimited) {
        // This overload is told apart from the one above by its parameter count and order, with
        // searchBranchGuids second and statusKey added. Apart from the extra exact StatusCode
        // filter, it builds the same query as the other overload.
        Cursor cursor = null;
        List<Vehicle> result;
        String limitClause = "";
        String departmentClause = "";

        try {
            result = new ArrayList<>();
            // As above, a limit of 0 or less means no LIMIT clause.
            if (limit > 0) limitClause = String.format(" LIMIT %s", limit);
            String orderByClause = buildOrderByClauseFromSortCodes(buildListOfCodesToSortByFromDelimitedString(orderByCodesDelimited));

            if (department != null) {
                try {
                    // As in the other overload, any failure while reading the department ID drops
                    // the filter silently.
                    departmentClause = String.format(" AND DepartmentID = %s ", department.getLookupID().toString());
                } catch (Exception ignored) {
                }
            }

            String escapedSearch = escapeSqlLiteral(searchString);

            // The status filter is joined with AND after the grouped OR of LIKE tests, so it
            // applies to every text match. Combining it with the CASE ordering leaves a single
            // rank among the results, since every returned row then shares the same StatusCode.
            cursor = AutoCheckDatabase.rawQuery(String.format("SELECT * FROM Vehicle " +
                            "Where  (VINNumber like '%%%s%%' " +
                            "OR StockNumber like '%%%s%%' " +
                            "OR Registration like '%%%s%%' " +
                            "OR FullDescription like '%%%s%%' " +
                            "OR StockListInfo like '%%%s%%') AND StatusCode = '%s' " +
                            "AND StockNumber IS NOT NULL " +
                            "AND ((OnLoanBranchGUID IS NOT NULL AND OnLoanBranchGUID IN (%s)) " +
                            " OR (OnLoanBranchGUID IS NULL AND BranchGuid IN (%s))) " +
                            departmentClause +
                            orderByClause +
                            limitClause,
                    escapedSearch, escapedSearch, escapedSearch, escapedSearch, escapedSearch, escapeSqlLiteral(statusKey), searchBranchGuids, searchBranchGuids));

            while (cursor.moveToNext()) {
                Vehicle vehicle = new Vehicle();
                vehicle.populateObjectFromCursor(cursor);
                result.add(vehicle);
            }
        } finally {
            // The cursor is closed on every exit path, just as in the other overload.
            if (cursor != null) cursor.close();
        }

        return result;
    }
}
