/*
 * Loads appointments for list display from the local database and turns each row into an object
 * with ready-made text lines and status icons. queryAppointments and fetchByInspectionGuids run
 * the same wide join of appointments with their current inspection, vehicle, product,
 * vehicle-type, lookup, contact and company rows. The first filters by a WHERE clause read from
 * system settings, the second by a list of inspection GUIDs. fromCursor maps each row, loads the
 * primary inspection for multi-vehicle appointments, counts media and renders default lines
 * through fillTemplate. The getLine methods later render display lines from the product's
 * configured templates and fall back to those defaults.
 */
package app.util;

import android.database.Cursor;

import app.list.IconFactory;
import app.list.ListItemImage;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.referential.Product;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.model.referential.VehicleTypes;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.model.xml.ProductConfigList;

import database.AutoCheckDatabase;

import session.AppSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Appointment2 {

    /**
     * True when the current inspection row is flagged dirty; for a multi-vehicle appointment
     * fromCursor replaces it with whether any of the appointment's inspections is dirty.
     */
    public Boolean dirty;

    public UUID appointmentGuid;

    public UUID inspectionGuid;

    /**
     * Appointment status from AppointmentStatusCode, or the inspection status when loaded through
     * fetchByInspectionGuids; the status methods below need it non-null.
     */
    public String statusCode;

    public Date appointmentDate;

    public String appointmentContact;

    public String appointmentAddress;

    public String appointmentAddress2;

    public String make;

    public String variant;

    public String model;

    public String year;

    public String vin;

    public String productDescription;

    public String registration;

    public String displayOptions;

    public String companyName;

    public String vehicleRegistration;

    public String defaultLine1;

    public String defaultLine2;

    public String defaultLine3;

    public String defaultLine4;

    /**
     * Display lines are filled lazily by loadDisplayLines; a value set before the first getLine
     * call is kept rather than overwritten.
     */
    public String displayLine1;

    public String displayLine2;

    public String displayLine3;

    public Integer productTypeId;

    public String iconType;

    /**
     * fromCursor sets this to an empty string, so fillTemplate builds [MakeModelVariant] from
     * other fields instead.
     */
    public String makeModelVariant;

    public String fullDescription;

    public String notes;

    public Boolean revisable;

    /**
     * Set by fromCursor; fillTemplate unboxes it, so an instance built any other way needs it
     * assigned before a template is filled.
     */
    public Boolean multiVehicle;

    public Boolean mustFinish;

    public String bookingRef;

    public String contractNumber;

    public Integer inspectionRef;

    public Date inspectionStart;

    public Date inspectionEnd;

    public String inspectionStatus; // Inspection status

    public String productConfigXml; // Product config xml

    /**
     * Total and dirty media counts for inspectionGuid, looked up in fromCursor.
     */
    public Integer mediaCount;

    public Integer dirtyMediaCount;

    /**
     * Guards loadDisplayLines so the templates are rendered at most once per object.
     */
    private boolean linesLoaded = false;

    /**
     * Set only for multi-vehicle appointments whose primary inspection was found; when present,
     * display lines show the real vehicle values instead of the Multiple Vehicles text.
     */
    private Inspection primaryInspection = null;

    private void loadDisplayLines() {
        if (!linesLoaded) {
            // Set before rendering so each later getLine call returns the stored values.
            linesLoaded = true;
            List<String> lines = getProductConfig().getAptLines();
            if (StringUtils.isEmpty(displayLine1) && lines != null && lines.size() > 0) {
                String line0 = lines.get(0);
                if (!StringUtils.isEmpty(line0)) {
                    // Passing true when a primary inspection exists keeps the vehicle placeholders
                    // from turning into Multiple Vehicles.
                    displayLine1 = fillTemplate(line0, this, primaryInspection != null);
                }
            }
            // An empty config line and a template that renders to an empty string both end up as
            // the default line.
            displayLine1 = StringUtils.isEmpty(displayLine1) ? defaultLine1 : displayLine1;

            if (StringUtils.isEmpty(displayLine2) && lines != null && lines.size() > 1) {
                String line1 = lines.get(1);
                if (!StringUtils.isEmpty(line1)) {
                    displayLine2 = fillTemplate(line1, this, primaryInspection != null);
                }
            }
            displayLine2 = StringUtils.isEmpty(displayLine2) ? defaultLine2 : displayLine2;

            if (StringUtils.isEmpty(displayLine3) && lines != null && lines.size() > 2) {
                String line2 = lines.get(2);
                if (!StringUtils.isEmpty(line2)) {
                    displayLine3 = fillTemplate(line2, this, primaryInspection != null);
                }
            }
            displayLine3 = StringUtils.isEmpty(displayLine3) ? defaultLine3 : displayLine3;
        }
    }

    /**
     * Called by fromCursor after the multi-vehicle checks, so the value is in place before any
     * getLine call reads it.
     */
    private void setPrimaryInspection(Inspection primaryInspection) {
        this.primaryInspection = primaryInspection;
    }

    /**
     * Create a string out of a template by replacing variables with the values of an Appointment object
     *
     * @param template    Template to populate
     * @param appointment Appointment to populate with
     * @return Populated template
     */
    public static String fillTemplate(String template, Appointment2 appointment, boolean multipleVehicles) {
        String make;
        String model;
        String year;
        String regn;
        String vin;
        String mmv;

        // When the appointment covers several vehicles and the caller passes false, every vehicle
        // placeholder becomes the literal Multiple Vehicles; passing true, or a single-vehicle
        // appointment, uses the stored values with nulls as empty strings.
        if (appointment.multiVehicle && !multipleVehicles) {
            make = "Multiple Vehicles";
            model = "Multiple Vehicles";
            year = "Multiple Vehicles";
            regn = "Multiple Vehicles";
            vin = "Multiple Vehicles";
        } else {
            make = appointment.make == null ? "" : appointment.make;
            model = appointment.model == null ? "" : appointment.model;
            year = appointment.year == null ? "" : appointment.year;
            regn = appointment.registration;

            // The appointment's own registration wins; a null or empty one falls back to the
            // linked vehicle's registration, e.g. empty registration and vehicleRegistration
            // ABC123 give ABC123.
            if (regn == null || regn.isEmpty()) {
                regn = appointment.vehicleRegistration;
            }
            regn = regn == null ? "" : regn;
            vin = appointment.vin == null ? "" : appointment.vin;
        }

        // [MakeModelVariant] prefers makeModelVariant when an inspection is linked, else the
        // vehicle's full description, and otherwise joins make and model with a space, so make
        // Ford and a null model give Ford with a trailing space.
        if (appointment.inspectionGuid != null) {
            if (appointment.makeModelVariant != null && !appointment.makeModelVariant.isEmpty()) {
                mmv = appointment.makeModelVariant;
            } else {
                mmv = String.format("%s %s",
                        appointment.make == null ? "" : appointment.make,
                        appointment.model == null ? "" : appointment.model);
            }
        } else if (!StringUtils.isEmpty(appointment.fullDescription)) {
            mmv = appointment.fullDescription;
        } else {
            mmv = String.format("%s %s",
                    appointment.make == null ? "" : appointment.make,
                    appointment.model == null ? "" : appointment.model);
        }

        // Each placeholder is replaced everywhere it occurs, with null fields as empty strings;
        // [ApptDate] uses the pattern h:mm a dd/MM, so 14:05 on 3 March renders as 2:05 PM 03/03
        // in an English locale.
        return template
                .replace("[Make]", make)
                .replace("[Model]", model)
                .replace("[Year]", year)
                .replace("[Rego]", regn)
                .replace("[VIN]", vin)
                .replace("[MakeModelVariant]", mmv)
                .replace("[BookingRef]", appointment.bookingRef == null ? "" : appointment.bookingRef)
                .replace("[ContractNumber]", appointment.contractNumber == null ? "" : appointment.contractNumber)
                .replace("[InspectionType]", appointment.productDescription == null ? "" : appointment.productDescription)
                .replace("[Supplier]", appointment.companyName == null ? "" : appointment.companyName)
                .replace("[ApptDate]", appointment.appointmentDate == null ? "" : new SimpleDateFormat("h:mm a dd/MM").format(appointment.appointmentDate))
                .replace("[AppointmentContact]", appointment.appointmentContact == null ? "" : appointment.appointmentContact)
                .replace("[AppointmentAddress]", appointment.appointmentAddress == null ? "" : appointment.appointmentAddress)
                .replace("[AppointmentAddress2]", appointment.appointmentAddress2 == null ? "" : appointment.appointmentAddress2);
    }

    /**
     * Uses the settings key returned by AppSettings.getWhereSettingName as the name of the stored
     * WHERE clause; queryAppointments applies the fallbacks.
     */
    public static List<Appointment2> fetchAll() {
        return queryAppointments(AppSettings.getWhereSettingName());

    }

    /**
     * Appointment overview list
     *
     * @return Filtered list of appointments as a list of Java objects
     */
    public static List<Appointment2> fetchByInspectionGuids(List<UUID> inspectionGuids) {
        // Any exception inside is shown through ErrorNotifier and the method then returns null, so
        // callers must handle both null and an empty list.
        try {
            List<Appointment2> output = new ArrayList<>();

            // No GUIDs means no query and an empty list; a null list throws inside the try and
            // ends in the null return.
            if (inspectionGuids.size() == 0) {
                return output;
            }

            // Builds a quoted, comma-separated IN list, e.g. two GUIDs give 'a-guid', 'b-guid';
            // UUID.toString yields only hex digits and hyphens.
            StringBuilder guidList = new StringBuilder();
            for (UUID guid : inspectionGuids) {
                if (guidList.length() > 0) {
                    guidList.append(", ");
                }
                guidList.append(String.format("'%s'", guid.toString()));
            }

            // Unlike queryAppointments, the inspection join has no vehicle-count condition, and
            // the WHERE on Insp.InspectionGuid keeps only appointments whose current inspection is
            // in the list.
            String sql =
                    "SELECT app.*, app.AppointmentGuid as AppAppointmentGuid, " +
                            "Prod.*, Insp.*, Insp.IsDirty as InspDirty, VT.VehicleDescription as Make, VT1.VehicleDescription as Model, VT2.VehicleDescription as Variant, VVT.VehicleDescription as VehicleMake, VVT1.VehicleDescription as VehicleModel, VVT2.VehicleDescription as VehicleVariant, Prod.TypeId as ProductTypeId, Prod.ConfigXML as ProductConfigXML, Prod.IconType as IconType, VT2.VehicleDescription as Variant, LU1.LookupValue as Year, Comp.CompanyName, " +
                            "C.FullName as AppointmentContact, " +
                            "COALESCE(c.Address, '') || COALESCE(c.Suburb, '') as AppointmentAddress, " +
                            "COALESCE(c.Address, '') || ' ' || COALESCE(c.Address2, '') || COALESCE(c.Suburb, '') as AppointmentAddress2, " +
                            "V.FullDescription, V.Registration as VehicleRegistration " +
                            "FROM Appointments app " +
                            "LEFT JOIN Inspections Insp ON Insp.AppointmentGuid = app.AppointmentGuid AND Insp.IsCurrent = 1 " +
                            "LEFT JOIN Vehicle V ON V.VehicleGuid = app.GoodGuid " +
                            "INNER JOIN Products Prod ON app.ProductID = Prod.ProductID " +
                            "LEFT JOIN VehicleTypes VT ON Insp.MakeID = VT.VehicleTypeID " +
                            "LEFT JOIN VehicleTypes VT1 ON Insp.ModelId = VT1.VehicleTypeID " +
                            "LEFT JOIN VehicleTypes VT2 ON Insp.VariantId = VT2.VehicleTypeID " +
                            "LEFT JOIN LookupValues LU1 ON Insp.YearID = LU1.LookupId " +
                            "LEFT JOIN VehicleTypes VVT ON V.MakeID = VVT.VehicleTypeID " +
                            "LEFT JOIN VehicleTypes VVT1 ON V.ModelId = VVT1.VehicleTypeID " +
                            "LEFT JOIN VehicleTypes VVT2 ON V.VariantId = VVT2.VehicleTypeID " +
                            "LEFT JOIN Notifications N ON app.AppointmentGuid = N.NotificationAppointmentGuid AND N.NotificationStatus = 'REJT' " +
                            "LEFT JOIN Contacts C ON C.ContactGuid = app.LocationContactGuid " +
                            " LEFT JOIN Companies Comp ON Insp.CompanyGuid = Comp.CompanyGuid " +
                            " WHERE Insp.InspectionGuid in (" + guidList.toString() + ")  Order by App.AppointmentDateTime";

            // The cursor is closed on both the failure and success paths; on failure the exception
            // is rethrown to the outer handler, while Errors pass on to the caller.
            Cursor cur = null;
            try {
                cur = AutoCheckDatabase.rawQuery(sql);

                while (cur.moveToNext()) {
                    // true makes fromCursor take the status from the inspection and treat every
                    // row as single-vehicle.
                    output.add(fromCursor(cur, true));
                }
            } catch (Throwable e) {
                if (cur != null) {
                    cur.close();
                }
                throw e;
            }
            if (cur != null) {
                cur.close();
            }

            return output;
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
        return null;
    }

    /**
     * Appointment overview list
     *
     * @return Filtered list of appointments as a list of Java objects
     */
    public static List<Appointment2> queryAppointments(String whereClause) {
        try {
            List<Appointment2> output = new ArrayList<>();

            String whereField = whereClause != null ? whereClause : null;
            // An empty key is treated like no key at all.
            if (whereField != null && whereField.length() == 0) {
                whereField = null;
            }

            // whereClause is the name of a system setting holding the WHERE text, not SQL itself;
            // an absent or empty setting falls back to the SqlUnfilteredWhere setting.
            String sqlWhere = SystemSettingsStore.getStringSetting(whereField, null);
            if (sqlWhere == null || sqlWhere.isEmpty()) {
                sqlWhere = SystemSettingsStore.getStringSetting("SqlUnfilteredWhere", null);
            }

            // With no WHERE text from either setting, nothing is queried and an empty list is
            // returned.
            if (sqlWhere == null || sqlWhere.isEmpty()) {
                return output;
            }

            // Escape quotes so the value stays inside its SQL string literal
            String whereParameter = AppSettings.getWhereParameter();
            // Doubling quotes turns O'Brien into O''Brien, which the replacement below wraps as
            // 'O''Brien'.
            if (whereParameter != null) {
                whereParameter = whereParameter.replace("'", "''");
            }

            // The inspection join only matches appointments with at most one vehicle, so
            // multi-vehicle rows carry no inspection columns and fromCursor loads their primary
            // inspection separately. Every ? in the stored WHERE text is replaced by the quoted
            // parameter.
            String sql =
                    "SELECT app.*, app.AppointmentGuid as AppAppointmentGuid, " +
                            "Prod.*, Insp.*, Insp.IsDirty as InspDirty, VT.VehicleDescription as Make, VT1.VehicleDescription as Model, VT2.VehicleDescription as Variant, VVT.VehicleDescription as VehicleMake, VVT1.VehicleDescription as VehicleModel, VVT2.VehicleDescription as VehicleVariant, Prod.TypeId as ProductTypeId, Prod.ConfigXML as ProductConfigXML, Prod.IconType as IconType, VT2.VehicleDescription as Variant, LU1.LookupValue as Year, Comp.CompanyName, " +
                            "C.FullName as AppointmentContact, " +
                            "COALESCE(c.Address, '') || COALESCE(c.Suburb, '') as AppointmentAddress, " +
                            "COALESCE(c.Address, '') || ' ' || COALESCE(c.Address2, '') || COALESCE(c.Suburb, '') as AppointmentAddress2, " +
                            "V.FullDescription, V.Registration as VehicleRegistration " +
                            "FROM Appointments app " +
                            "LEFT JOIN Inspections Insp ON Insp.AppointmentGuid = app.AppointmentGuid AND Insp.IsCurrent = 1 AND app.NumberOfVehicles  <= 1 " +
                            "LEFT JOIN Vehicle V ON V.VehicleGuid = app.GoodGuid " +
                            "INNER JOIN Products Prod ON app.ProductID = Prod.ProductID " +
                            "LEFT JOIN VehicleTypes VT ON Insp.MakeID = VT.VehicleTypeID " +
                            "LEFT JOIN VehicleTypes VT1 ON Insp.ModelId = VT1.VehicleTypeID " +
                            "LEFT JOIN VehicleTypes VT2 ON Insp.VariantId = VT2.VehicleTypeID " +
                            "LEFT JOIN VehicleTypes VVT ON V.MakeID = VVT.VehicleTypeID " +
                            "LEFT JOIN VehicleTypes VVT1 ON V.ModelId = VVT1.VehicleTypeID " +
                            "LEFT JOIN VehicleTypes VVT2 ON V.VariantId = VVT2.VehicleTypeID " +
                            "LEFT JOIN LookupValues LU1 ON Insp.YearID = LU1.LookupId " +
                            "LEFT JOIN Notifications N ON app.AppointmentGuid = N.NotificationAppointmentGuid AND N.NotificationStatus = 'REJT' " +
                            "LEFT JOIN Contacts C ON C.ContactGuid = app.LocationContactGuid " +
                            " LEFT JOIN Companies Comp ON Insp.CompanyGuid = Comp.CompanyGuid " +
                            sqlWhere.replace("?", String.format("'%s'", whereParameter)) +
                            " Order by App.AppointmentDateTime";

            Cursor cur = null;
            try {
                cur = AutoCheckDatabase.rawQuery(sql);

                while (cur.moveToNext()) {
                    // false lets fromCursor use the appointment status and detect multi-vehicle
                    // appointments.
                    output.add(fromCursor(cur, false));
                }
            } catch (Throwable e) {
                if (cur != null) {
                    cur.close();
                }
                throw e;
            }
            if (cur != null) {
                cur.close();
            }

            return output;
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
        return null;
    }

    /**
     * Parses productConfigXml once and caches it; empty XML yields a config built from null, so
     * callers always receive an object even without configuration.
     */
    private ProductConfigList getProductConfig() {
        if (productConfig == null) {
            if (!StringUtils.isEmpty(productConfigXml)) {
                productConfig = new ProductConfigList(productConfigXml);
            }
        }

        if (productConfig == null) {
            productConfig = new ProductConfigList(null);
        }
        return productConfig;
    }

    /**
     * Filled on first use by getProductConfig and reused afterwards.
     */
    private ProductConfigList productConfig;

    /**
     * Appointment overview list
     *
     * @return List of appointments as a list of Java objects
     */
    public static List<Appointment2> fetchUnfiltered() {
        // Passes the unfiltered setting's key directly, so the filter named in AppSettings is not
        // consulted.
        return queryAppointments("SqlUnfilteredWhere");
    }

    /**
     * Convert a Cursor to Appointment
     *
     * @param cur Cursor
     * @return Appointment
     */
    public static Appointment2 fromCursor(Cursor cur, boolean lookingOnGuidMatch) {
        // Expects a cursor positioned on a row of the joins above, since it reads their column
        // aliases such as AppAppointmentGuid and InspDirty; a malformed GUID throws, which the
        // query methods report and turn into a null result.
        Appointment2 obj = new Appointment2();

        obj.appointmentGuid = UUID.fromString(cur.getString(cur.getColumnIndex("AppAppointmentGuid")));
        // The status column depends on the query: InspectionStatus for GUID lookups,
        // AppointmentStatusCode otherwise.
        obj.statusCode = cur.getString(lookingOnGuidMatch ? cur.getColumnIndex("InspectionStatus") : cur.getColumnIndex("AppointmentStatusCode"));
        obj.dirty = cur.getInt(cur.getColumnIndex("InspDirty")) == 1;

        obj.productTypeId = cur.getInt(cur.getColumnIndex("ProductTypeId"));

        obj.iconType = cur.getString(cur.getColumnIndex("IconType"));
        obj.year = cur.getString(cur.getColumnIndex("Year"));
        obj.productDescription = cur.getString(cur.getColumnIndex("ProductDescription"));

        obj.registration = cur.getString(cur.getColumnIndex("Registration"));
        obj.companyName = cur.getString(cur.getColumnIndex("CompanyName"));
        obj.appointmentContact = cur.getString(cur.getColumnIndex("AppointmentContact"));
        obj.appointmentAddress = cur.getString(cur.getColumnIndex("AppointmentAddress"));
        obj.appointmentAddress2 = cur.getString(cur.getColumnIndex("AppointmentAddress2"));
        obj.makeModelVariant = "";
        obj.notes = cur.getString(cur.getColumnIndex("Notes"));
        obj.fullDescription = cur.getString(cur.getColumnIndex("FullDescription"));

        obj.mustFinish = cur.getInt(cur.getColumnIndex("MustFinish")) == 1;

        obj.vin = cur.getString(cur.getColumnIndex("VIN"));
        obj.displayOptions = cur.getString(cur.getColumnIndex("DisplayOptions"));

        obj.bookingRef = cur.getString(cur.getColumnIndex("BookingRef"));
        obj.contractNumber = cur.getString(cur.getColumnIndex("ContractNumber"));
        obj.inspectionRef = cur.getInt(cur.getColumnIndex("InspectionRef"));

        obj.vehicleRegistration = cur.getString(cur.getColumnIndex("VehicleRegistration"));

        // Revisable only when the row is not marked Uneditable and the AllowAppointmentRevise
        // setting is on, which defaults to false.
        obj.revisable = cur.getInt(cur.getColumnIndex("Uneditable")) != 1 && SystemSettingsStore.getBooleanSetting("AllowAppointmentRevise", false);

        obj.inspectionStatus = cur.getString(cur.getColumnIndex("InspectionStatus"));
        obj.productConfigXml = cur.getString(cur.getColumnIndex("ProductConfigXML"));

        // Inspection GUID and the inspection's make/model/variant only when there is an inspection,
        // otherwise the vehicle's make/model/variant

        String strInspectionGuid = cur.getString(cur.getColumnIndex("InspectionGUID"));

        String fieldName;

        // No current inspection means the vehicle's make, model and variant; otherwise the
        // inspection's, with fieldName carrying the variant column choice to the shared read
        // below.
        if (strInspectionGuid == null || strInspectionGuid.isEmpty()) {
            obj.make = cur.getString(cur.getColumnIndex("VehicleMake"));
            obj.model = cur.getString(cur.getColumnIndex("VehicleModel"));
            fieldName = "VehicleVariant";
        } else {
            obj.inspectionGuid = UUID.fromString(cur.getString(cur.getColumnIndex("InspectionGUID")));
            obj.make = cur.getString(cur.getColumnIndex("Make"));
            obj.model = cur.getString(cur.getColumnIndex("Model"));
            fieldName = "Variant";
        }

        obj.variant = cur.getString(cur.getColumnIndex(fieldName));
        String strDate = cur.getString(cur.getColumnIndex("AppointmentDateTime"));

        // Each date is parsed only when present; a parse failure is reported and leaves the field
        // null rather than aborting the row.
        if (strDate != null && !strDate.isEmpty()) {
            try {
                obj.appointmentDate = DateUtils.parseDateTime(strDate);
            } catch (ParseException e) {
                ErrorNotifier.showError(e);
                obj.appointmentDate = null;
            }
        }

        strDate = cur.getString(cur.getColumnIndex("InspectionStart"));
        if (strDate != null && !strDate.isEmpty()) {
            try {
                obj.inspectionStart = DateUtils.parseDateTime(strDate);
            } catch (ParseException e) {
                ErrorNotifier.showError(e);
                obj.inspectionStart = null;
            }
        }

        strDate = cur.getString(cur.getColumnIndex("InspectionEnd"));
        if (strDate != null && !strDate.isEmpty()) {
            try {
                obj.inspectionEnd = DateUtils.parseDateTime(strDate);
            } catch (ParseException e) {
                ErrorNotifier.showError(e);
                obj.inspectionEnd = null;
            }
        }

        // pi stays null unless a multi-vehicle appointment has a primary inspection.
        Inspection pi = null;
        int ix = cur.getColumnIndex("NumberOfVehicles");
        // A null or at most 1 vehicle count, or a GUID lookup, means single-vehicle; e.g.
        // NumberOfVehicles 3 from queryAppointments makes it multi-vehicle.
        if (cur.isNull(ix) || cur.getInt(ix) <= 1 || lookingOnGuidMatch) {
            obj.multiVehicle = false;
        } else {
            obj.multiVehicle = true;
            // The joined inspection columns are empty for these rows, so dirtiness is recomputed
            // across all of the appointment's inspections.
            obj.dirty = Inspection.anyDirtyInspectionsForAppointment(obj.appointmentGuid);
            pi = Inspection.getPrimaryInspectionForAppointment(obj.appointmentGuid);

            if (pi != null) {
                // The primary inspection's vehicle, year, registration and product replace the row
                // values; an AppException stops at the failing lookup and keeps what was assigned
                // up to that point.
                try {
                    obj.make = VehicleTypes.getDescriptionForId(pi.getMakeId());
                    obj.model = VehicleTypes.getDescriptionForId(pi.getModelId());
                    obj.variant = VehicleTypes.getDescriptionForId(pi.getVariantId());

                    obj.year = Lookup.getValue(pi.getYearId());
                    obj.registration = pi.getRegistration();

                    Product product = Product.getProduct(pi.getProductID());
                    obj.productTypeId = product.getTypeID();
                    obj.productDescription = product.getProductDescription();
                } catch (AppException e) {
                    // Lookup failures are ignored
                }
            }
        }

        // Stored even when null, so loadDisplayLines knows whether real vehicle values are
        // available.
        obj.setPrimaryInspection(pi);

        // Counts use inspectionGuid, which is still null when the row had no current inspection.
        obj.mediaCount = InspectionMedia.getTotalCountForInspection(obj.inspectionGuid);
        obj.dirtyMediaCount = InspectionMedia.getDirtyCountForInspection(obj.inspectionGuid);

        String line1template = AppSettings.getLine1Template();
        String line2template = AppSettings.getLine2Template();
        String line3template = AppSettings.getLine3Template();
        String line4template = AppSettings.getLine4Template();

        // Null and empty templates are normalised to empty so the defaults below apply to both.
        if (line1template == null || line1template.isEmpty()) {
            line1template = "";
        }
        if (line2template == null || line2template.isEmpty()) {
            line2template = "";
        }
        if (line3template == null || line3template.isEmpty()) {
            line3template = "";
        }
        if (line4template == null || line4template.isEmpty()) {
            line4template = "";
        }

        if (line1template.isEmpty()) {
            line1template = "[ApptDate] Type: [InspectionType]";
        }
        // A multi-vehicle appointment gets the fixed text Multiple Vehicles as its default second
        // line.
        if (line2template.isEmpty()) {
            line2template = obj.multiVehicle ? "Multiple Vehicles" : "Reg:[Rego] Vehicle:[MakeModelVariant]";
        }

        obj.defaultLine1 = fillTemplate(line1template, obj, false);
        obj.defaultLine2 = fillTemplate(line2template, obj, false);
        obj.defaultLine3 = fillTemplate(line3template, obj, false);
        obj.defaultLine4 = fillTemplate(line4template, obj, false);

        return obj;
    }

    /**
     * Get the computed first line.
     *
     * @return String computed line 1
     */
    public String getLine1() {
        loadDisplayLines();
        return displayLine1;
    }

    /**
     * Get the computed second line.
     *
     * @return String computed line 2
     */
    public String getLine2() {
        loadDisplayLines();
        return displayLine2;
    }

    /**
     * Get the computed third line.
     *
     * @return String computed line 3
     */
    @SuppressWarnings("unused")
	public String getLine3() {
        loadDisplayLines();
        return displayLine3;
    }

    /**
     * Get the appropriate icon style for the status
     *
     * @return ListItemImage status icon style
     */
    @SuppressWarnings("unused")
	public app.list.ListItemImage getStatusStyle() {

        // Only CMPL, and CANC or ABOR, get distinct icons; every other code, including unknown
        // ones, gets the blank icon.
        if (statusCode.equalsIgnoreCase("CMPL")) {
            return IconFactory.completeIcon();
        } else if (statusCode.equalsIgnoreCase("PNDG")) {
            return IconFactory.blankIcon();
        } else if (statusCode.equalsIgnoreCase("RSVD")) {
            return IconFactory.blankIcon();
        } else if (statusCode.equalsIgnoreCase("STAR")) {
            return IconFactory.blankIcon();
        } else if (statusCode.equalsIgnoreCase("CANC") || statusCode.equalsIgnoreCase("ABOR")) {
            return IconFactory.cancelledIcon();
        } else {
            return IconFactory.blankIcon();
        }

    }

    /**
     * Same mapping as getStatusStyle, returning drawable resource ids instead of ListItemImage
     * objects.
     */
    public int getStatusIcon() {
        if (statusCode.equalsIgnoreCase("CMPL")) {
            return R.drawable.ic_dashlist_aptcomplete;
        } else if (statusCode.equalsIgnoreCase("PNDG")) {
            return R.drawable.ic_dashlist_blank;
        } else if (statusCode.equalsIgnoreCase("RSVD")) {
            return R.drawable.ic_dashlist_blank;
        } else if (statusCode.equalsIgnoreCase("STAR")) {
            return R.drawable.ic_dashlist_blank;
        } else if (statusCode.equalsIgnoreCase("CANC") || statusCode.equalsIgnoreCase("ABOR")) {
            return R.drawable.ic_dashlist_aptcancelled;
        } else {
            return R.drawable.ic_dashlist_blank;
        }
    }

    /**
     * PNDG or STAR counts as started only once inspectionStart is set.
     */
    public boolean isInspectionStarted() {
        return (statusCode.equalsIgnoreCase("PNDG") || statusCode.equalsIgnoreCase("STAR")) &&
                inspectionStart != null;
    }

    /**
     * True exactly for PNDG or STAR without an inspectionStart, so it and isInspectionStarted
     * never both hold.
     */
    public boolean isAwaitingStart() {
        return !isInspectionStarted() &&
                (statusCode.equalsIgnoreCase("PNDG") || statusCode.equalsIgnoreCase("STAR"));
    }
}
