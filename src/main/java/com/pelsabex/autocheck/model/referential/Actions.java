/*
 * Loads actions from the Actions table and works out what an action costs for an inspection.
 * Static queries return one action by id or the actions offered for a component.
 * getActionPrice(Inspection) gathers the company, company group, body category and membership type
 * from the inspection, its company row and its contact. It then runs a tiered search over the
 * entries parsed from the action's pricing string. getPrice and buildRefurbAction turn the chosen
 * entry into a cost or a RefurbAction, reading the labour rate through Lookup. A logged self-test
 * runs the search against a fixed pricing string and checks the labour rate id each scenario
 * picks.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;
import android.util.Log;

import com.pelsabex.autocheck.model.transactional.Appointment;
import com.pelsabex.autocheck.model.transactional.Contact;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.ActionPricing;
import com.pelsabex.autocheck.model.xml.RefurbAction;

import database.AutoCheckDatabase;
import session.AppSession;
import app.util.AppException;
import app.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The getters read values through getValue with the column name rather than through the fields
 * declared below.
 */
public class Actions extends ReadOnlyBaseObject {

    protected		Integer 		ActionId;
    protected		String 			ActionName;
    protected		String 			ReportDescription;
    protected		String 			Pricing;
    protected		Boolean			OnCharge;
    protected		Boolean 		InActive;
    protected		Integer 		DepartmentID;
    protected		Boolean 		ApplyToAll;
    protected		UUID			AllowanceGuid;
    /**
     * These five public fields are outputs of getPrice and stay null until it runs. When no price
     * is found, only Cost is reset, so the other four keep what an earlier call stored.
     */
    public			Integer			LabourRateId;
    public			BigDecimal 		Rate;
    public			BigDecimal 		ActionHours;
    public			BigDecimal 		FixedCost;
    public			BigDecimal 		Cost;

    // private class static variables
    private static final String 	LogTAG = "UnitTest-Actions";
    /**
     * This guid is the cg of every company-specific entry in the test pricing string, so scenarios
     * using it can match the company tiers. The bad guid matches no entry and forces the search
     * onto group or blanket tiers.
     */
    private static final 	UUID	companyUUID = UUID.fromString("00002415-0000-1000-8000-00805F9B34FB");
    // UUID for a company not present in the unit test pricing data
    private static final 	UUID	badcompanyUUID = UUID.fromString("00009999-0000-1000-8000-00805F9B34FB");


    @Override
    public String tableName() {
        return "Actions";
    }

    /**
     * The entry's vehicle classification id is compared with the body category, which
     * getActionPrice(Inspection) takes as the lookup sub-category of the inspection's body type.
     */
    private boolean bodyCatMatches(Integer bodyCatId, ActionPricing.ActionPrice ap) {
        return genericIntegerMatches(bodyCatId, ap.VehicleClassificationLookupID);
    }

    private boolean memberTypeMatches(Integer memberTypeId, ActionPricing.ActionPrice ap) {
        return genericIntegerMatches(memberTypeId, ap.MemberTypeID);
    }

    /**
     * A null guid matches only entries without a company guid. A non-null guid needs a non-empty
     * entry guid that parses to an equal UUID. A malformed entry guid makes UUID.fromString throw
     * IllegalArgumentException rather than simply not match.
     */
    private boolean companyGuidMatches(UUID companyGuid, ActionPricing.ActionPrice ap) {
        if (companyGuid == null)
            return (StringUtils.isEmpty(ap.CompanyGuid));
        else
        {
            if (!StringUtils.isEmpty(ap.CompanyGuid))
                return companyGuid.equals(UUID.fromString(ap.CompanyGuid));
        }
        return false;
    }

    private boolean companyGroupMatches(Integer companyGroupId, ActionPricing.ActionPrice ap) {
        return genericIntegerMatches(companyGroupId, ap.CompanyGroupID);
    }

    /**
     * The integer attributes are held as strings. A null value matches only an empty attribute,
     * and a value matches only a non-empty attribute with the same number: 5 matches "5" but not
     * "" or "6". A non-numeric attribute makes parseInt throw NumberFormatException. theValue is
     * unboxed, so the comparison is numeric.
     */
    private boolean genericIntegerMatches(Integer theValue, String apValue) {
        if (theValue == null)
            return (StringUtils.isEmpty(apValue));
        else {
            if (!StringUtils.isEmpty(apValue))
                return Integer.parseInt(apValue) == theValue;
        }
        return false;
    }

    /**
     * Returns the first entry, in document order, that meets the current tier, or null if no tier
     * matches. For a company the order is: company with category and membership type, company with
     * category only, company with membership type only, company alone, the same four for the
     * group, then blanket entries with no company guid. UseSpecificRefurb true skips every blanket
     * tier.
     */
    private ActionPricing.ActionPrice getActionPrice(UUID companyGuid, Integer companyGroupId, Integer bodyCatId, Integer memberTypeId, boolean UseSpecificRefurb) throws AppException {
        // The pricing string is parsed afresh on each call, and every loop walks ActionPrices from
        // the start, so entry order in the string settles ties within a tier.
        ActionPricing apsTemp = new ActionPricing(getPricing());

        if (companyGuid != null) {

            // 1 - Apply pricing for that specific company ( use body/membership type if any )

            // 1.a - exhaustive search - company - body category - membership type
            if (bodyCatId != null) {
                // Example with the test data: company given, category 1 and membership type 2
                // returns the lrID 2 entry here. With membership type 1002 nothing matches here,
                // and 1.b returns the lrID 1 entry, which has category 1 and no membership type.
                if (memberTypeId != null) {
                    for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                        if (companyGuidMatches(companyGuid, ap2) && bodyCatMatches(bodyCatId, ap2) && memberTypeMatches(memberTypeId, ap2)) {
                            return ap2; // provide best pricing info possible
                        }
                    }
                }

                // 1.b company - body category (no membership type defined)
                for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                    // Entries carrying their own membership type are excluded, so a category price
                    // meant for another membership type is never applied here.
                    if (companyGuidMatches(companyGuid, ap2) && bodyCatMatches(bodyCatId, ap2) && StringUtils.isEmpty(ap2.MemberTypeID)) {
                        return ap2; // provide more pricing info possible
                    }
                }

                // 1.c - company, no body category
                if (memberTypeId != null) {
                    for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                        // Reached, for example, with category 1003 and membership type 3. No entry
                        // has that category, so this tier picks the company entry with no category
                        // and membership type 3 (lrID 3).
                        if (companyGuidMatches(companyGuid, ap2) && StringUtils.isEmpty(ap2.VehicleClassificationLookupID) && memberTypeMatches(memberTypeId, ap2)) {
                            return ap2; // provide more pricing info possible
                        }
                    }
                }
                // 1.d - company matches only
                for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                    // With category 1003 and membership type 1003 the tiers above find nothing.
                    // This tier returns lrID 4, the first company entry with neither category nor
                    // membership type.
                    if (companyGuidMatches(companyGuid, ap2) && StringUtils.isEmpty(ap2.VehicleClassificationLookupID) && StringUtils.isEmpty(ap2.MemberTypeID)) {
                        return ap2; // provide more pricing info possible
                    }
                }

                // 2 - no matches on company, try company group

                if (companyGroupId != null) {
                    // 2.a - exhaustive search - company group - body category - membership type
                    if (memberTypeId != null) {
                        for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                            // Group tiers check only CompanyGroupID, so an entry matches by group
                            // whatever company guid it carries. With an unknown company and group
                            // 5, category 5 and membership type 5, the test data yields the lrID 5
                            // entry here.
                            if (companyGroupMatches(companyGroupId, ap2) && bodyCatMatches(bodyCatId, ap2) && memberTypeMatches(memberTypeId, ap2)) {
                                return ap2; // provide best pricing info possible
                            }
                        }
                    }
                    // 3.b company group - body category (no membership type defined)
                    for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                        // With membership type 1005 instead, 2.a fails and this returns the group
                        // 5 entry that has no membership type (lrID 6).
                        if (companyGroupMatches(companyGroupId, ap2) && bodyCatMatches(bodyCatId, ap2) && StringUtils.isEmpty(ap2.MemberTypeID)) {
                            return ap2; // provide more pricing info possible
                        }
                    }
                    // 3.c - company group no body category
                    if (memberTypeId != null) {
                        for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                            if (companyGroupMatches(companyGroupId, ap2) && StringUtils.isEmpty(ap2.VehicleClassificationLookupID) && memberTypeMatches(memberTypeId, ap2)) {
                                return ap2; // provide more pricing info possible
                            }
                        }
                    }
                    // Group 7 with category 1007 finds no category match. Membership type 7 is
                    // taken by 3.c (lrID 7), and any other membership type falls through to this
                    // tier (lrID 8).
                    for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                        // 3.d - company group matches only
                        if (companyGroupMatches(companyGroupId, ap2) && StringUtils.isEmpty(ap2.VehicleClassificationLookupID) && StringUtils.isEmpty(ap2.MemberTypeID)) {
                            return ap2; // provide more pricing info possible
                        }
                    }
                }
            }
            else
            {
                // No body category defined for the inspection

                // 1.c - company, no body category
                if (memberTypeId != null) {
                    // Without a body category the category tiers are skipped, so an entry priced
                    // for a specific category is never chosen when the inspection's category is
                    // unknown.
                    for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                        if (companyGuidMatches(companyGuid, ap2) && StringUtils.isEmpty(ap2.VehicleClassificationLookupID) && memberTypeMatches(memberTypeId, ap2)) {
                            return ap2; // provide more pricing info possible
                        }
                    }
                }
                // 1.d - company matches only
                for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                    // Company given with no category: membership type 9 stops at the loop above
                    // with lrID 9, while membership type 1009 finds nothing there and gets the
                    // lrID 4 entry here.
                    if (companyGuidMatches(companyGuid, ap2) && StringUtils.isEmpty(ap2.VehicleClassificationLookupID) && StringUtils.isEmpty(ap2.MemberTypeID)) {
                        return ap2; // provide more pricing info possible
                    }
                }

                // 2 - no matches on company, try company group

                if (companyGroupId != null) {
                    // 3.c - company group, no body category - membership type
                    if (memberTypeId != null) {
                        // Group 11 with no category: membership type 11 returns the lrID 11 entry
                        // here, and any other membership type falls to the lrID 12 entry below.
                        for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                            if (companyGroupMatches(companyGroupId, ap2) && StringUtils.isEmpty(ap2.VehicleClassificationLookupID) && memberTypeMatches(memberTypeId, ap2)) {
                                return ap2; // provide best pricing info possible
                            }
                        }
                    }
                    for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                        // 3.d - company group matches only
                        if (companyGroupMatches(companyGroupId, ap2) && StringUtils.isEmpty(ap2.VehicleClassificationLookupID) && StringUtils.isEmpty(ap2.MemberTypeID)) {
                            return ap2; // provide more pricing info possible
                        }
                    }
                }
            }
            // 3.1 no match on company, use blanket pricing availability (which might not use membership type)

            if (bodyCatId != null && UseSpecificRefurb == false ) {

                // 3.1.a all company, any general body category, using memberTypeId
                if (memberTypeId != null) {
                    // Blanket tiers require only an empty company guid and do not look at
                    // CompanyGroupID. An unknown company with group 1013, category 13 and
                    // membership type 13 returns lrID 13 here. Membership type 1013 falls to 3.1.b
                    // and gets lrID 14.
                    for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                        if (StringUtils.isEmpty(ap2.CompanyGuid) && bodyCatMatches(bodyCatId, ap2) && memberTypeMatches(memberTypeId, ap2)) {
                            return ap2; // provide more pricing info possible
                        }
                    }
                }
                // 3.1.b company any, close matches on BodyCategory
                for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                    if (StringUtils.isEmpty(ap2.CompanyGuid) && bodyCatMatches(bodyCatId, ap2) && StringUtils.isEmpty(ap2.MemberTypeID)) {
                        return ap2; // provide more pricing info possible
                    }
                }
            }
            // This test is separate from the category test above, so the uncategorised blanket
            // tiers are still tried when no category is known. UseSpecificRefurb true bypasses
            // both, and the method then reaches return null.
            if (UseSpecificRefurb == false) {
                // 3.2.1 all company, no body category, potentially any membership type
                if (memberTypeId != null) {
                    for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                        if (StringUtils.isEmpty(ap2.CompanyGuid) && StringUtils.isEmpty(ap2.VehicleClassificationLookupID) && memberTypeMatches(memberTypeId, ap2)) {
                            return ap2; // provide more pricing info possible
                        }
                    }
                }
                // 3.2.2 All company, no body category, no membership Type
                for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                    // Last resort for a company: the first entry with no company, category or
                    // membership type. In the test data that is lrID 16, reached for example by
                    // group 1015 with membership type 1015.
                    if (StringUtils.isEmpty(ap2.CompanyGuid) && StringUtils.isEmpty(ap2.VehicleClassificationLookupID) && StringUtils.isEmpty(ap2.MemberTypeID)) {
                        return ap2; // provide default pricing for actionId
                    }
                }
            }
        } else if (UseSpecificRefurb == false) {
            // Not for a specific company / companyGroup

            // 1.a - overall match of company and body category, potentially for membership Type
            if (bodyCatId != null) {
                // With no company, only blanket entries are considered, in the same order as 3.1
                // and 3.2. UseSpecificRefurb true skips this whole branch, so the result is null,
                // as Test-017a expects.
                if (memberTypeId != null) {
                    for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                        if (StringUtils.isEmpty(ap2.CompanyGuid) && bodyCatMatches(bodyCatId, ap2) && memberTypeMatches(memberTypeId, ap2)) {
                            return ap2; // provide more pricing info possible
                        }
                    }
                }
                // 1.b match no membership Type
                for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                    // Here the entry's membership type must be null, not just empty, to qualify.
                    if (StringUtils.isEmpty(ap2.CompanyGuid) && bodyCatMatches(bodyCatId, ap2) && ap2.MemberTypeID== null) {
                        return ap2; // provide more pricing info possible
                    }
                }
            }
            // 2.1 ALL company, all body Category, match membership Type
            if (memberTypeId != null) {
                // Example: no company, category 1017 and membership type 17 finds no category
                // match. It returns the lrID 18 entry here, which has membership type 17 and no
                // category.
                for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                    if (StringUtils.isEmpty(ap2.CompanyGuid) && StringUtils.isEmpty(ap2.VehicleClassificationLookupID) && memberTypeMatches(memberTypeId, ap2)) {
                        return ap2; // provide more pricing info possible
                    }
                }
            }
            // 2.2 All company, all Body category, no membership Type
            for (ActionPricing.ActionPrice ap2 : apsTemp.ActionPrices) {
                // Example: no company, category 17 and membership type 1017. The category 17 entry
                // needs membership type 17, and no uncategorised entry has 1017, so the lrID 16
                // entry is returned.
                if (StringUtils.isEmpty(ap2.CompanyGuid) && StringUtils.isEmpty(ap2.VehicleClassificationLookupID) && StringUtils.isEmpty(ap2.MemberTypeID)) {
                    return ap2; // provide default pricing for actionId
                }
            }
        }
        // buildRefurbAction passes this null on, and getPrice turns it into a zero cost.
        return null;
    }
    // Method to retrieve a single Action by its id
    public static Actions getActions(Integer ActionId) {
        // Returns null when no row has that id. ActionId is converted with toString, so a null id
        // throws NullPointerException before any query runs.
        Actions ret = null;
        final String sSQL_RIPN = "SELECT * FROM Actions Where  (ActionId = ?)  LIMIT 1";

        Cursor cursor = null;
        try {

            cursor = AutoCheckDatabase.safeRawQuery(sSQL_RIPN, new String[] { ActionId.toString() } );
            // Returning from inside try still runs the finally block, so the cursor is closed on
            // this path too.
            if (cursor.moveToNext()) {
                ret = new Actions();
                ret.populateObjectFromCursor(cursor);
                return ret;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Builds the list in two passes. First come the active actions linked through ActionComponents
     * to the component, or also to ExtComponentID when given, in CP.Ordinal order. Then every
     * active ApplyToAll action is appended. The ApplyToAll = 0 filter keeps the two passes apart,
     * but an action linked to both component ids is returned once per link.
     */
    public static List<Actions> getActionsForComponent(int ComponentID, Integer ExtComponentID) {
        List<Actions> rsp = new ArrayList<Actions>();

        final String sSQL_RIPN = "SELECT * FROM Actions A INNER JOIN ActionComponents CP on CP.ActionId = A.ActionId WHERE (CP.ComponentID = ? OR CP.ComponentID = ?) AND A.Inactive = 0 AND A.ApplyToAll = 0 ORDER BY CP.Ordinal";

        Cursor cursor = null;
        try {
            // The OR form needs two bind arguments, so a one-placeholder statement is used when
            // there is no ExtComponentID.
            if (ExtComponentID != null) {
                cursor = AutoCheckDatabase.safeRawQuery(sSQL_RIPN, new String[]{String.valueOf(ComponentID), ExtComponentID.toString()});
            } else {
                cursor = AutoCheckDatabase.safeRawQuery("SELECT * FROM Actions A INNER JOIN ActionComponents CP on CP.ActionId = A.ActionId WHERE CP.ComponentID = ? AND A.Inactive = 0 AND A.ApplyToAll = 0 ORDER BY CP.Ordinal", new String[]{String.valueOf(ComponentID)});
            }

            while (cursor.moveToNext()) {
                Actions temp = new Actions();
                temp.populateObjectFromCursor(cursor);
                rsp.add(temp);
            }
            // The same variable is reused for the second query, and finally closes only the cursor
            // it holds last. Without this close the first cursor would stay open.
            cursor.close();
            final String sSQL2 = "SELECT * FROM Actions A WHERE A.Inactive = 0 AND A.ApplyToAll = 1";

            // This statement has no parameters, so the plain rawQuery is used.
            cursor = AutoCheckDatabase.rawQuery(sSQL2);
            while (cursor.moveToNext()) {
                Actions temp = new Actions();
                temp.populateObjectFromCursor(cursor);
                rsp.add(temp);
            }

        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return rsp;
    }

    /**
     * Returns null when the inspection has no matching price, so callers must skip that action.
     * Cost and Hours are copied as strings from the entry, and LineNum becomes LineId as text.
     * Rate is assigned only when the entry names a labour rate and Lookup finds it.
     */
    public RefurbAction buildRefurbAction(Inspection INSP, int LineNum) throws AppException {

        ActionPricing.ActionPrice ap = getActionPrice(INSP);
        if (ap == null)
            return null;
        RefurbAction ra = new RefurbAction(null);
        ra.ActionId = String.valueOf(getActionId());
        ra.ActionName = getActionName();
        ra.Cost = ap.Cost;
        ra.RateId = ap.LabourRateLookupID;

        if ( StringUtils.isEmpty(ra.RateId) == false) {
            // The rate id is parsed as an int, so a non-numeric id throws NumberFormatException.
            // The rate is LookupValue2 of that lookup row.
            Lookup rates = Lookup.getLookupValues(Integer.parseInt(ap.LabourRateLookupID));
            if (rates != null) {
                ra.Rate = rates.getLookupValue2();

            }
        }
        ra.Hours = ap.Hours;
        ra.LineId = String.valueOf(LineNum);
        // Taken from the AllowanceGuid field, not from getAllowanceGuid. A null field gives a null
        // allowance guid.
        ra.InspectionResultRefurbAllowanceGuid = AllowanceGuid != null ? AllowanceGuid.toString() : null;
        return ra;
    }

    public Integer getActionId() throws AppException {
        return (Integer)getValue("ActionId");
    }

    public String getActionName() throws AppException {
        return (String)getValue("ActionName");
    }

    /**
     * Returns null for a missing inspection, an empty pricing string or an empty entry list.
     * Otherwise it gathers the search keys and hands them to the tiered search. Company guid,
     * group and UseSpecificRefurb come from the Companies row, so an inspection without a company
     * is priced from blanket entries only.
     */
    public ActionPricing.ActionPrice getActionPrice(Inspection inspection) throws  AppException {

        if (inspection == null)
            return null;

        String sPricing = getPricing();
        if (StringUtils.isEmpty(sPricing)) {
            return null;
        }

        ActionPricing apsTemp = new ActionPricing(getPricing());
        // Checked here so that an action whose pricing parses to no entries returns null before
        // any company or contact lookup.
        if (apsTemp.ActionPrices == null || apsTemp.ActionPrices.size() == 0)
            return null;

        // Gather the company, body category and membership type used for pricing
        UUID coGuid = null;
        boolean bUseSpecificRefurb = false;
        Integer coGroupId = null;
        Integer catId = null;
        Integer typeId = inspection.getBodyTypeId();
        if (typeId != null ){
            // The body category used for pricing is the sub-category of the inspection's body
            // type, not the body type itself.
            catId = Lookup.getLookupSubCategoryId(typeId);
        }
        if (inspection.getCompanyGuid() != null) {
            Companies co = Companies.getCompanies(inspection.getCompanyGuid());
            bUseSpecificRefurb = co.getUseSpecificRefurb();
            coGroupId = co.getGroupID();
            coGuid = co.getCompanyGUID();
        }


        Integer MemberTypeId = null;

        // Retrieve information about the contact
        try {
            // Membership type comes from the inspection's contact, or else from the appointment's
            // primary contact. Any exception in these lookups, including a malformed contact guid,
            // is swallowed and leaves it null, so the search falls back to entries without a
            // membership type.
            if (inspection.getContactGUID() != null) {
                Contact c = Contact.getContact(UUID.fromString(inspection.getContactGUID()));
                if (c != null) {
                    MemberTypeId = c.getMemberTypeId();
                }
            } else {
                Appointment a = Appointment.getAppointment(inspection.getAppointmentGUID());
                if (a != null && a.getPrimaryContactGUID() != null) {
                    {
                        Contact c = Contact.getContact(a.getPrimaryContactGUID());
                        if (c != null) {
                            MemberTypeId = c.getMemberTypeId();
                        }
                    }
                }
            }
        }
        catch(Exception e2){
            // continue ... do not know the membership type if there
        }

        return getActionPrice (coGuid, coGroupId, catId, MemberTypeId, bUseSpecificRefurb);
    }

    public java.util.UUID getAllowanceGuid() throws AppException {
        return (UUID)getValue("AllowanceGuid");
    }

    public Boolean getApplyToAll() throws AppException {
        return (Boolean)getValue("ApplyToAll");
    }

    public Integer getDepartmentID() throws AppException {
        return (Integer)getValue("DepartmentID");
    }

    public Boolean getInActive() throws AppException {
        return (Boolean)getValue("InActive");
    }

    /**
     * Prices the action for the inspection held in AppSession as hours × labour rate + fixed cost,
     * and stores the parts in the public fields. Example: hrs "1.50", a rate value of 40 and ct
     * "10" give 1.50 × 40 + 10 = 70.00. A missing rate id or lookup value leaves the rate at 0, so
     * the cost is just the fixed cost. Missing hours or cost count as 0.
     */
    public BigDecimal getPrice() throws AppException {
        Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
        ActionPricing.ActionPrice ap = getActionPrice(inspection);
        if (ap != null) {
            BigDecimal rate = new BigDecimal(0);
            if ( ap.LabourRateLookupID != null && ap.LabourRateLookupID.length() > 0) {
                Lookup rateLookup = Lookup.getLookupValues(Integer.valueOf(Integer.parseInt(ap.LabourRateLookupID)));
                // A null LookupValue2 keeps the rate at zero rather than failing.
                if (rateLookup != null && rateLookup.LookupValue2 != null)
                    rate = new BigDecimal(rateLookup.LookupValue2);
            }
            Rate = rate;
            LabourRateId = ap.LabourRateLookupID != null && ap.LabourRateLookupID.trim().length() != 0? Integer.valueOf(Integer.parseInt(ap.LabourRateLookupID.trim())):null;
            ActionHours = ap.Hours != null && ap.Hours.trim().length() != 0? new BigDecimal(ap.Hours.trim() ):new BigDecimal(0);
            FixedCost = ap.Cost != null && ap.Cost.trim().length() != 0? new BigDecimal(ap.Cost.trim() ):new BigDecimal(0);
            // BigDecimal keeps the inputs' scale with no rounding: 1.50 × 40 is 60.00, and adding
            // 10 gives 70.00.
            BigDecimal cost = ActionHours.multiply(rate).add(FixedCost);
            Cost = cost;
            return cost;
        }

        // Only Cost is reset when no price matches; Rate, LabourRateId, ActionHours and FixedCost
        // are left as they were.
        Cost = new BigDecimal(0);
        return Cost;
    }

    public String getPricing() throws AppException {
        return (String)getValue("Pricing");
    }

    public String getReportDescription() throws AppException {
        return (String)getValue("ReportDescription");
    }

    public Boolean getonCharge() throws AppException {
        return (Boolean)getValue("OnCharge");
    }


    // The unit test data on the tech app is complex with a sizeable number of tests..
    // they are below.. each is it's own test and tests one specific scenario
    // We are testing:
    //   - companyguid replaced by company group
    //   - bodycat
    //   - memberTypeId
    //   - memberType
    // These have to appear in the correct order within the xml for the unit test to be
    // valid.
    public static void runUnitTests() {


        // Results go only to the log under LogTAG. Nothing is thrown or returned, so a failing
        // scenario shows up only as a FAIL line.
        Log.i(LogTAG, String.format("=========================================="));
        Log.i(LogTAG, String.format("Starting Unit Test Run"));
        Log.i(LogTAG, String.format("=========================================="));

        // rateStr holds FALSE and is passed as UseSpecificRefurb in every scenario that does not
        // test the flag.
        Boolean rateStr =  Boolean.FALSE;

        // Arguments are company guid, group, body category, membership type, UseSpecificRefurb and
        // the lrID expected from the chosen entry. Each group steps through one set of tiers, with
        // TRUE variants showing which results survive when blanket tiers are disabled.
        ActionPricing.ActionPrice ap = unitTestRunGetActionPriceTest("Test-001", companyUUID,null,1,null,rateStr,1);
        ap = unitTestRunGetActionPriceTest("Test-001a", companyUUID,1,1,null,rateStr,1);
        ap = unitTestRunGetActionPriceTest("Test-001b", companyUUID,null,1,null,Boolean.TRUE,1);

        ap = unitTestRunGetActionPriceTest("Test-002", companyUUID,null,1,2,rateStr,2);
        ap = unitTestRunGetActionPriceTest("Test-002a", companyUUID,1,1,2,rateStr,2);
        ap = unitTestRunGetActionPriceTest("Test-002b", companyUUID,null,1,2,Boolean.TRUE,2);
        ap = unitTestRunGetActionPriceTest("Test-002c", companyUUID,null,1,1002,rateStr,1);
        ap = unitTestRunGetActionPriceTest("Test-002d", companyUUID,1,1,1002,rateStr,1);
        ap = unitTestRunGetActionPriceTest("Test-002e", companyUUID,null,1,1002,Boolean.TRUE,1);

        ap = unitTestRunGetActionPriceTest("Test-003", companyUUID,null,1003,3,rateStr,3);
        ap = unitTestRunGetActionPriceTest("Test-003a", companyUUID,1,1003,3,rateStr,3);
        ap = unitTestRunGetActionPriceTest("Test-003b", companyUUID,null,1003,3,Boolean.TRUE,3);
        ap = unitTestRunGetActionPriceTest("Test-003c", companyUUID,null,1003,1003,rateStr,4);
        ap = unitTestRunGetActionPriceTest("Test-003d", companyUUID,1,1003,1003,rateStr,4);
        ap = unitTestRunGetActionPriceTest("Test-003e", companyUUID,null,1003,1003,Boolean.TRUE,4);
        ap = unitTestRunGetActionPriceTest("Test-004", companyUUID,null,1003,null,rateStr,4);
        ap = unitTestRunGetActionPriceTest("Test-004a", companyUUID,1,1003,null,rateStr,4);
        ap = unitTestRunGetActionPriceTest("Test-004b", companyUUID,null,1003,null,Boolean.TRUE,4);

        // badcompanyUUID matches no cg in the test data, so these scenarios succeed only through
        // the group tiers. That is why their TRUE variants expect the same ids.
        ap = unitTestRunGetActionPriceTest("Test-005", badcompanyUUID,5,5,5,rateStr,5);
        ap = unitTestRunGetActionPriceTest("Test-005a", badcompanyUUID,5,5,5,Boolean.TRUE,5);
        ap = unitTestRunGetActionPriceTest("Test-005b", badcompanyUUID,5,5,1005,rateStr,6);
        ap = unitTestRunGetActionPriceTest("Test-005c", badcompanyUUID,5,5,1005,Boolean.TRUE, 6);
        ap = unitTestRunGetActionPriceTest("Test-006", badcompanyUUID,5,5,null,rateStr,6);
        ap = unitTestRunGetActionPriceTest("Test-006a", badcompanyUUID,5,5,null,Boolean.TRUE,6);

        ap = unitTestRunGetActionPriceTest("Test-007", badcompanyUUID,7,1007,7,rateStr,7);
        ap = unitTestRunGetActionPriceTest("Test-007a", badcompanyUUID,7,1007,7,Boolean.TRUE,7);
        ap = unitTestRunGetActionPriceTest("Test-007b", badcompanyUUID,7,1007,1007,rateStr,8);
        ap = unitTestRunGetActionPriceTest("Test-007c", badcompanyUUID,7,1007,1007,Boolean.TRUE,8);
        ap = unitTestRunGetActionPriceTest("Test-008", badcompanyUUID,7,1007,null,rateStr,8);
        ap = unitTestRunGetActionPriceTest("Test-008a", badcompanyUUID,7,1007,null,Boolean.TRUE,8);

        ap = unitTestRunGetActionPriceTest("Test-009", companyUUID,null,null,9,rateStr,9);
        ap = unitTestRunGetActionPriceTest("Test-009a", companyUUID,1,null,9,rateStr,9);
        ap = unitTestRunGetActionPriceTest("Test-009b", companyUUID,null,null,9,Boolean.TRUE,9);
        ap = unitTestRunGetActionPriceTest("Test-009c", companyUUID,null,null,1009,rateStr,4);
        ap = unitTestRunGetActionPriceTest("Test-009d", companyUUID,1,null,1009,rateStr,4);
        ap = unitTestRunGetActionPriceTest("Test-009e", companyUUID,null,null,1009,Boolean.TRUE,4);
        ap = unitTestRunGetActionPriceTest("Test-010", companyUUID,null,null,null,rateStr,4);
        ap = unitTestRunGetActionPriceTest("Test-010a", companyUUID,1,null,null,rateStr,4);
        ap = unitTestRunGetActionPriceTest("Test-010b", companyUUID,null,null,null,Boolean.TRUE,4);

        ap = unitTestRunGetActionPriceTest("Test-011", badcompanyUUID,11,null,11,rateStr,11);
        ap = unitTestRunGetActionPriceTest("Test-011a", badcompanyUUID,11,null,11,Boolean.TRUE,11);
        ap = unitTestRunGetActionPriceTest("Test-011b", badcompanyUUID,11,null,1011,rateStr,12);
        ap = unitTestRunGetActionPriceTest("Test-011c", badcompanyUUID,11,null,1011,Boolean.TRUE,12);
        ap = unitTestRunGetActionPriceTest("Test-012", badcompanyUUID,11,null,null,rateStr,12);
        ap = unitTestRunGetActionPriceTest("Test-012a", badcompanyUUID,11,null,null,Boolean.TRUE,12);

        // Groups 1013 and 1015 appear nowhere in the test data, so these scenarios can only reach
        // the blanket tiers.
        ap = unitTestRunGetActionPriceTest("Test-013", badcompanyUUID,1013,13,13,rateStr,13);
        ap = unitTestRunGetActionPriceTest("Test-013a", badcompanyUUID,1013,13,1013,rateStr,14);
        ap = unitTestRunGetActionPriceTest("Test-014", badcompanyUUID,1013,13,null,rateStr,14);

        ap = unitTestRunGetActionPriceTest("Test-015", badcompanyUUID,1015,null,15,rateStr,15);
        ap = unitTestRunGetActionPriceTest("Test-015a", badcompanyUUID,1015,null,1015,rateStr,16);
        ap = unitTestRunGetActionPriceTest("Test-016", badcompanyUUID,1015,null,null,rateStr,16);

        // No company: the TRUE variants expect null because the whole search is skipped when
        // UseSpecificRefurb is set without a company.
        ap = unitTestRunGetActionPriceTest("Test-017", null,null,17,17,rateStr,17);
        ap = unitTestRunGetActionPriceTest("Test-017a", null,null,17,17,Boolean.TRUE,null);
        ap = unitTestRunGetActionPriceTest("Test-017b", null,null,17,1017,rateStr,16);
        ap = unitTestRunGetActionPriceTest("Test-017c", null,null,1017,17,rateStr,18);
        ap = unitTestRunGetActionPriceTest("Test-017d", null,null,17,1017,Boolean.TRUE,null);
        ap = unitTestRunGetActionPriceTest("Test-018", null,null,18,null,rateStr,16);
        ap = unitTestRunGetActionPriceTest("Test-018a", null,null,18,null,Boolean.TRUE,null);
        ap = unitTestRunGetActionPriceTest("Test-018b", null,null,1018,null,rateStr,16);

        ap = unitTestRunGetActionPriceTest("Test-019", null,null,null,19,rateStr,19);
        ap = unitTestRunGetActionPriceTest("Test-020", null,null,null,null,rateStr,16);

        Log.i(LogTAG, String.format("=========================================="));
        Log.i(LogTAG, String.format("END of Unit Test Run"));
        Log.i(LogTAG, String.format("=========================================="));
    }

    /**
     * Builds a tester with only its id and pricing string assigned, with no database row involved.
     */
    private static Actions unitTestBuildPriceTester (Integer ActionId, String PricingXML) {
        Actions act = new Actions();
        act.ActionId = ActionId;
        act.Pricing = PricingXML;
        return act;
    }

    /**
     * Entry order matters, because each tier returns its first match; moving a general entry ahead
     * of a specific one with the same keys would change the expected ids. Every entry has cost 0
     * and 0.00 hours, so only lrID tells them apart in the checks.
     */
    private static String unitTestBuildPricingXmlAsString() {

        /*
        ap[cg=companyGuid, cGID=companyGroupID, vcID=CategoryID, ct=cost, hrs=hours, lrID=LabourRateLookupID, mtID=MemberTypeID]
         */

        String rsp = "<aps>" +
                "<ap cg=\"00002415-0000-1000-8000-00805F9B34FB\" vcID=\"1\" ct=\"0\" hrs=\"0.00\" lrID=\"1\"/>" +
                "<ap cg=\"00002415-0000-1000-8000-00805F9B34FB\" vcID=\"1\" ct=\"0\" hrs=\"0.00\" lrID=\"2\" mtID=\"2\"/>" +
                "<ap cg=\"00002415-0000-1000-8000-00805F9B34FB\" ct=\"0\" hrs=\"0.00\" lrID=\"3\" mtID=\"3\"/>" +
                "<ap cg=\"00002415-0000-1000-8000-00805F9B34FB\" ct=\"0\" hrs=\"0.00\" lrID=\"4\"/>" +
                "<ap cg=\"00002415-0000-1000-8000-00805F9B34FB\" cGID=\"5\" vcID=\"5\" ct=\"0\" hrs=\"0.00\" lrID=\"5\" mtID=\"5\"/>" +
                "<ap cg=\"00002415-0000-1000-8000-00805F9B34FB\" cGID=\"5\" vcID=\"5\" ct=\"0\" hrs=\"0.00\" lrID=\"6\"/>" +
                "<ap cg=\"00002415-0000-1000-8000-00805F9B34FB\" cGID=\"7\" ct=\"0\" hrs=\"0.00\" lrID=\"7\" mtID=\"7\"/>" +
                "<ap cg=\"00002415-0000-1000-8000-00805F9B34FB\" cGID=\"7\" ct=\"0\" hrs=\"0.00\" lrID=\"8\"/>" +
                "<ap cg=\"00002415-0000-1000-8000-00805F9B34FB\" ct=\"0\" hrs=\"0.00\" lrID=\"9\" mtID=\"9\"/>" +
                "<ap cg=\"00002415-0000-1000-8000-00805F9B34FB\" cGID=\"11\" ct=\"0\" hrs=\"0.00\" lrID=\"11\" mtID=\"11\"/>" +
                "<ap cg=\"00002415-0000-1000-8000-00805F9B34FB\" cGID=\"11\" ct=\"0\" hrs=\"0.00\" lrID=\"12\"/>" +
                "<ap vcID=\"13\" ct=\"0\" hrs=\"0.00\" lrID=\"13\" mtID=\"13\"/>" +
                "<ap vcID=\"13\" ct=\"0\" hrs=\"0.00\" lrID=\"14\"/>" +
                "<ap ct=\"0\" hrs=\"0.00\" lrID=\"15\" mtID=\"15\"/>" +
                "<ap ct=\"0\" hrs=\"0.00\" lrID=\"16\"/>" +
                "<ap vcID=\"17\" ct=\"0\" hrs=\"0.00\" lrID=\"17\" mtID=\"17\"/>" +
                "<ap ct=\"0\" hrs=\"0.00\" lrID=\"18\" mtID=\"17\"/>" +
                "<ap ct=\"0\" hrs=\"0.00\" lrID=\"19\" mtID=\"19\"/>" +

                "</aps>";


        return rsp;
    }

    private static ActionPricing.ActionPrice unitTestRunGetActionPriceTest (String testIdwithDescription,
                                                                           UUID companyGuid, Integer companyGroupId, Integer bodyCatId, Integer memberTypeId,
                                                                           Boolean UseSpecificRefurb,
                                                                           Integer expectedLabourRateId) {

        // Each scenario gets a fresh tester and parses the string again, so scenarios share no
        // state.
        Actions act = unitTestBuildPriceTester(1,unitTestBuildPricingXmlAsString());

        try {
            ActionPricing.ActionPrice actionPrice = act.getActionPrice(companyGuid,companyGroupId,bodyCatId,memberTypeId,UseSpecificRefurb);
            String testResult = "FAIL";
            String testReason = "";
            // The checks report PASS when result and expectation are both null, or when lrID
            // equals the expected id as text. A non-null result with a null expectation reaches
            // expectedLabourRateId.toString(), and the catch below logs the resulting
            // NullPointerException as a FAIL.
            if (actionPrice == null && expectedLabourRateId != null)
                testReason = String.format("%s - %s : no action price returned when one was expected", testResult, testIdwithDescription);
            else {
                if (expectedLabourRateId == null && actionPrice == null)
                    testReason = String.format("PASS - %s : no result returned which is expected", testIdwithDescription);
                else {
                    if (actionPrice.LabourRateLookupID == null && expectedLabourRateId != null)
                        testReason = String.format("%s - %s : no LabourRateLookupID returned when one was expected", testResult, testIdwithDescription);
                    else {
                        if (expectedLabourRateId == null && actionPrice.LabourRateLookupID == null)
                            testReason = String.format("PASS - %s : no LabourRateLookupID in result which is expected", testIdwithDescription);
                        else {
                            if (expectedLabourRateId.toString().equals(actionPrice.LabourRateLookupID))
                                testReason = String.format("PASS - %s : LabourRateLookupID = %s which is correct", testIdwithDescription, actionPrice.LabourRateLookupID.toString());
                            else
                                testReason = String.format("%s - %s : LabourRateLookupID = %s was expecting %s", testResult, testIdwithDescription, actionPrice.LabourRateLookupID.toString(), expectedLabourRateId.toString());
                        }
                    }
                }
            }
            Log.i(LogTAG,testReason);
            return actionPrice;

        }
        catch (Exception ex) {
            // Exceptions from parsing or from the checks are logged as FAIL and the scenario
            // returns null, so the run goes on to the next scenario.
            Log.i(LogTAG,String.format("FAIL - %s : Exception was thrown - %s",testIdwithDescription, ex.toString()));
        }

        return null;
    }

}
