/*
 * Appointment is one editable row of the Appointments table. Each typed getter and setter reads or
 * writes a value by column name through the inherited getValue and setValue. The static
 * getAppointment loads one row by GUID into an instance that is not new. reviseInspection builds a
 * new revision of an inspection under this appointment: it saves the copy, passes media across,
 * copies each image row, and only then marks the old inspection as no longer current. tableName
 * and updateWhereClause tell the base class which table and row an update targets.
 */
package com.pelsabex.autocheck.model.transactional;

import android.annotation.SuppressLint;
import android.database.Cursor;

import com.pelsabex.autocheck.model.referential.Users;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import session.AppSettings;

import database.AutoCheckDatabase;

import app.util.ErrorNotifier;
import app.util.AppException;
import app.util.DateUtils;
import app.util.StringUtils;

@SuppressLint("SimpleDateFormat")
public class Appointment extends BaseEditableObject {

	/**
	 * Always returns false and reads nothing from the database, so any caller branching on it
	 * always takes the path where no appointment is in progress.
	 */
	public static boolean AnyInProgressMustFinishAppointments() {

		return false;

	}

	/**
	 * Passing true marks the record as new; getAppointment passes false because its instance is
	 * filled from an existing row.
	 */
	public Appointment(boolean isNew) throws AppException {
		super(isNew);

		// A new appointment is flagged dirty at once, so it counts as changed even if no setter is
		// ever called; loaded appointments are not flagged here.
		if (isNew)
			setIsDirty(Boolean.TRUE);

	}

	/***
	 * Gets the appointment with the specified GUID from the database (and
	 * returns null if no such appointment exists).
	 * 
	 * @param appointment_guid
	 * @return
	 * @throws AppException
	 */
	public static Appointment getAppointment(UUID appointment_guid)
			throws AppException {

		// A null GUID returns null without opening a cursor or touching the database.
		if (appointment_guid == null)
			return null;

		AutoCheckDatabase database = AutoCheckDatabase.getInstance();
		Cursor cursor = null;

		try
		{
			// The GUID is bound as a parameter in its string form, and LIMIT 1 keeps at most one
			// row even if the GUID appeared twice.
			String sql = "SELECT * FROM Appointments Where AppointmentGuid = ? LIMIT 1";

			cursor = database.safeQuery(sql, new String[] { appointment_guid
					.toString() });

			// moveToFirst is false on an empty result, so a missing appointment falls through to
			// the null return below.
			if (cursor.moveToFirst()) {
				// Constructed with false, so the loaded record is not flagged dirty;
				// populateObjectFromCursor then fills it from the cursor's current row.
				Appointment item = new Appointment(false);
				item.populateObjectFromCursor(cursor);
				return item;
			}

			return null;

		} finally {
			// The finally block closes the cursor on every exit, including the early return with a
			// found item and any exception thrown while populating.
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Each getter casts whatever getValue returns for its column key; the key must match the
	 * column name exactly, and a stored value of another type fails with ClassCastException at the
	 * cast.
	 */
	public Integer getActualInspectionDuration() throws AppException {
		return (Integer) getValue("ActualInspectionDuration");
	}

	public Date getActualStartTime() throws AppException {
		return (Date) getValue("ActualStartTime");
	}

	public Date getAppointmentDateTime() throws AppException {
		return (Date) getValue("AppointmentDateTime");
	}

	public String getAppointmentFollowup() throws AppException {
		return (String) getValue("AppointmentFollowup");
	}

	public UUID getAppointmentGuid() throws AppException {
		return (UUID) getValue("AppointmentGuid");
	}

	public String getAppointmentStatusCode() throws AppException {
		return (String) getValue("AppointmentStatusCode");
	}

	public Integer getAppointmentTimeRequest() throws AppException {
		return (Integer) getValue("AppointmentTimeRequest");
	}

	public Integer getBookingPriority() throws AppException {
		return (Integer) getValue("BookingPriority");
	}

	public String getBookingRef() throws AppException {
		return (String) getValue("BookingRef");
	}

	public UUID getBranchGUID() throws AppException {
		return (UUID) getValue("BranchGUID");
	}

	public Date getCallDate() throws AppException {
		return (Date) getValue("CallDate");
	}

	public Integer getCancelReasonID() throws AppException {
		return (Integer) getValue("CancelReasonID");
	}

	public Integer getCategoryID() throws AppException {
		return (Integer) getValue("CategoryID");
	}

	/**
	 * Reads one column of this appointment's row straight from the database as text, bypassing the
	 * values held in this object.
	 */
	public String getColumnAsString(String sSelectColumn) {
		Cursor cursor = null;

		try {
			// sSelectColumn is written into the SQL text itself, since only values can be bound as
			// parameters; the appointment GUID is bound as a parameter.
			String sql = String.format(
					"SELECT %s FROM Appointments WHERE (AppointmentGUID = ?)",
					sSelectColumn);
			cursor = AutoCheckDatabase.safeRawQuery(sql,
					new String[] { getAppointmentGuid().toString() });
			// The loop returns on its first pass, so it behaves like an if: the first row's first
			// column is returned, and with no rows execution falls through to null.
			while (cursor.moveToNext()) {
				return cursor.getString(0);
			}
		} catch (Exception x) {
			// Any exception, including the NullPointerException raised when the appointment GUID
			// is null, is reported through ErrorNotifier and swallowed, so callers get null rather
			// than an error.
			ErrorNotifier.showError(x);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return null;
	}

	/**
	 * Resolves a column value by table name, but only the table name "User" (in any letter case)
	 * is handled; for any other table, or an empty argument, the result is null.
	 */
	public String getColumnOnObjectAsString(String columnName, String tableName)
			throws AppException {
		if (StringUtils.isEmpty(columnName) || StringUtils.isEmpty(tableName))
			return null;

		if (tableName.equalsIgnoreCase("User")) {
			// The user is looked up by the user name held in AppSettings, not by any field of this
			// appointment; if no user is found, the result is null.
			Users user = Users.getUserByName(AppSettings.getUserName());

			if (user != null) {
				if (columnName.equalsIgnoreCase("UserKey")) {
					// UserKey is read through its own accessor; a failure there is reported and
					// then rethrown as a plain AppException, whereas other columns are read with
					// getValue and converted with toString.
					try {
						return user.getUserKey();
					} catch (Exception x) {
						ErrorNotifier.showError(x);
						throw new AppException();
					}
				} else {
					Object value = user.getValue(columnName);
					return value == null ? null : value.toString();
				}
			}
		}
		return null;
	}

	public String getComments() throws AppException {
		return (String) getValue("Comments");
	}

	public UUID getCompanyGuid() throws AppException {
		return (UUID) getValue("CompanyGuid");
	}

	public String getDeliveryOptions() throws AppException {
		return (String) getValue("DeliveryOptions");
	}

	public String getDisplayOptions() throws AppException {
		return (String) getValue("DisplayOptions");
	}

	public Date getDropOffTime() throws AppException {
		return (Date) getValue("DropOffTime");
	}

	public String getExternalBookingRef() throws AppException {
		return (String) getValue("ExternalBookingRef");
	}

	public UUID getGoodGUID() throws AppException {
		return (UUID) getValue("GoodGUID");
	}

	public Boolean getHighPriority() throws AppException {
		return (Boolean) getValue("HighPriority");
	}

	public Integer getInspectionDuration() throws AppException {
		return (Integer) getValue("InspectionDuration");
	}

	public String getInspectionLocation() throws AppException {
		return (String) getValue("InspectionLocation");
	}

	public Integer getInspectorID() throws AppException {
		return (Integer) getValue("InspectorID");
	}

	public String getInspectorLogonName() throws AppException {
		return (String) getValue("InspectorLogonName");
	}

	public Boolean getIsRegistered() throws AppException {
		return (Boolean) getValue("IsRegistered");
	}

	public Boolean getIsRoadWorthy() throws AppException {
		return (Boolean) getValue("IsRoadWorthy");
	}

	public String getLeaseDescription() throws AppException {
		return (String) getValue("LeaseDescription");
	}

	public UUID getLocationContactGUID() throws AppException {
		return (UUID) getValue("LocationContactGUID");
	}

	public String getMadeByUser() throws AppException {
		return (String) getValue("MadeByUser");
	}

	public Integer getMadeByUserID() throws AppException {
		return (Integer) getValue("MadeByUserID");
	}

	public String getMapRef() throws AppException {
		return (String) getValue("MapRef");
	}

	public String getNotes() throws AppException {
		return (String) getValue("Notes");
	}

	public Integer getNumberOfVehicles() throws AppException {
		return (Integer) getValue("NumberOfVehicles");
	}

	public Date getPickupTime() throws AppException {
		return (Date) getValue("PickupTime");
	}

	public UUID getPreviousInspectionGuid() throws AppException {
		return (UUID) getValue("PreviousInspectionGuid");
	}

	public UUID getPrimaryContactGUID() throws AppException {
		return (UUID) getValue("PrimaryContactGUID");
	}

	public Integer getProductID() throws AppException {
		return (Integer) getValue("ProductID");
	}

	public Integer getPurposeOfInspectionID() throws AppException {
		return (Integer) getValue("PurposeOfInspectionID");
	}

	public Boolean getReportBranchPickup() throws AppException {
		return (Boolean) getValue("ReportBranchPickup");
	}

	public Boolean getReportIsEmailed() throws AppException {
		return (Boolean) getValue("ReportIsEmailed");
	}

	public Boolean getReportIsFaxed() throws AppException {
		return (Boolean) getValue("ReportIsFaxed");
	}

	public Boolean getReportIsPosted() throws AppException {
		return (Boolean) getValue("ReportIsPosted");
	}

	public Boolean getReportIsPrinted() throws AppException {
		return (Boolean) getValue("ReportIsPrinted");
	}

	public Integer getReportPrintedOptionID() throws AppException {
		return (Integer) getValue("ReportPrintedOptionID");
	}

	public Integer getReportServiceCentreID() throws AppException {
		return (Integer) getValue("ReportServiceCentreID");
	}

	public Date getTargetTime() throws AppException {
		return (Date) getValue("TargetTime");
	}

	public Integer getTravelTimeAfter() throws AppException {
		return (Integer) getValue("TravelTimeAfter");
	}

	public Integer getTravelTimeBefore() throws AppException {
		return (Integer) getValue("TravelTimeBefore");
	}

	public BigDecimal getUnitCost() throws AppException {
		return (BigDecimal) getValue("UnitCost");
	}

	public Integer getVehicleClassificationID() throws AppException {
		return (Integer) getValue("VehicleClassificationID");
	}

	public Integer getWorkshopID() throws AppException {
		return (Integer) getValue("WorkshopID");
	}

	/**
	 * Returns new guid.
	 * 
	 * @param oldInspectionGuid
	 * @return
	 * @throws AppException
	 */
	public UUID reviseInspection(UUID oldInspectionGuid) throws AppException {
		// Creates a new inspection revision from oldInspectionGuid, links it to this appointment,
		// and returns the new GUID.
		Inspection oldInspection = Inspection.getInspection(oldInspectionGuid);

		UUID newInspectionGuid = DateUtils.createTimeUuid();

		// The revision number starts at 0 when the old revision is null and otherwise increases by
		// one; for example, an old revision of 2 gives 3.
		int newRevision = oldInspection.getInspectionRefrevision() == null ? 0
				: oldInspection.getInspectionRefrevision() + 1;

		// The copy is built as new. It keeps the old InspectionRef and points
		// PreviousInspectionGUID back at the old GUID, so the revisions form a chain.
		Inspection newInspection = new Inspection(true);
		newInspection.setInspectionGUID(newInspectionGuid);
		newInspection.setAppointmentGUID(getAppointmentGuid());
		newInspection.setInspectionRef(oldInspection.getInspectionRef());
		newInspection.setInspectionRefrevision(newRevision);
		newInspection.setPreviousInspectionGUID(oldInspection.getInspectionGUID());
		// Status is reset to incomplete and the book-inspection flag is cleared, while the
		// original start and end times are kept.
		newInspection.setInspectionStatus(Inspection.STATUS_INCOMPLETE);
		newInspection.setInspectionStart(oldInspection.getInspectionStart());
		newInspection.setInspectionEnd(oldInspection.getInspectionEnd());
		newInspection.setHasBookInspection(false);
		// The new revision becomes current here; the old one is switched off only at the end of
		// the method.
		newInspection.setIsCurrent(true);
		newInspection.setProductID(oldInspection.getProductID());
		newInspection.setCompanyGuid(oldInspection.getCompanyGuid());

		newInspection.setVIN(oldInspection.getVIN());
		newInspection.setVehicleGuid(oldInspection.getVehicleGuid());
		newInspection.setCompanyGuid(oldInspection.getCompanyGuid());

		newInspection.setYearId(oldInspection.getYearId());
		newInspection.setRegistration(oldInspection.getRegistration());
		newInspection.setBodyTypeId(oldInspection.getBodyTypeId());
		newInspection.setVehicleDataCode(oldInspection.getVehicleDataCode());

		newInspection.setVendorRef(oldInspection.getVendorRef());
		newInspection.setInspectorID(oldInspection.getInspectorID());
		newInspection.setInspectionReleaseDate(oldInspection.getInspectionReleaseDate());

		newInspection.setDateReceived(oldInspection.getDateReceived());
		// The revision is made editable whatever the old inspection's setting was.
		newInspection.setUneditable(false);
		newInspection.setComments(oldInspection.getComments());

		newInspection.setMakeId(oldInspection.getMakeId());
		newInspection.setModelId(oldInspection.getModelId());
		newInspection.setVariantId(oldInspection.getVariantId());
		newInspection.setVehicleDataCode(oldInspection.getVehicleDataCode());

		newInspection.setLoadNumber(oldInspection.getLoadNumber());
		newInspection.setCompressionTest(oldInspection.getCompressionTest());
		newInspection.setInspectionComments(oldInspection.getInspectionComments());
		newInspection.setVehicleFeatures(oldInspection.getVehicleFeatures());
		newInspection.setInspectionForms(oldInspection.getInspectionForms());
		newInspection.setRefurbAllowances(oldInspection.getRefurbAllowances());
		newInspection.setTreadDepths(oldInspection.getTreadDepths());
		newInspection.setResults(oldInspection.getResults());
		newInspection.setFormData(oldInspection.getFormData());
		newInspection.setIsRecheck(oldInspection.getIsRecheck());
		// Saved before media and images are pointed at newInspectionGuid, so the new inspection is
		// stored before anything refers to its GUID.
		newInspection.Save();

		// The new GUID is the first argument and the old GUID the second; swapping them would
		// reverse the direction in which media are moved.
		InspectionMedia.updateMediaToNewInspection(newInspectionGuid,
				oldInspectionGuid);

		// Images are read by the old GUID; the loop below adds rows under the new GUID and never
		// removes the old ones.
		List<InspectionImages> images = InspectionImages
				.getAllInspectionImagesForInspection(oldInspectionGuid);

		// Each image is copied with a new GUID under the new inspection, so the old inspection
		// keeps its own image rows. An empty list copies nothing.
		for (InspectionImages img : images) {
			InspectionImages inspnImg = new InspectionImages(true);
			inspnImg.setInspectionImageGUID(DateUtils.createTimeUuid());
			inspnImg.setInspectionGUID(newInspectionGuid);
			inspnImg.setCanEdit(img.getCanEdit());
			inspnImg.setCommentIds(img.getCommentIds());
			inspnImg.setImageId(img.getImageId());
			inspnImg.setImageTypeID(img.getImageTypeID());
			inspnImg.setRefNo(img.getRefNo());
			inspnImg.setImageCoordX(img.getImageCoordX());
			inspnImg.setImageCoordY(img.getImageCoordY());
			inspnImg.setCreatedOn(img.getCreatedOn());
			inspnImg.setInspectionResultComponentId(img
					.getInspectionResultComponentId());
			inspnImg.setInspectionResultId(img.getInspectionResultId());
			inspnImg.setIsExisting(img.getIsExisting());
			inspnImg.setToConfirm(img.getToConfirm());
			inspnImg.setItemID(img.getItemID());

			inspnImg.Save();
		}

		// Runs last, and nothing in this method catches exceptions, so if any earlier save or copy
		// throws, the old inspection stays current.
		oldInspection.setIsCurrent(false);
		oldInspection.Save();
		// Callers receive the new GUID, which identifies the revision that is now current.
		return newInspectionGuid;
	}

	/**
	 * Each setter writes under the same key string that its matching getter reads, so the two
	 * strings must be kept identical for a value to round-trip.
	 */
	public void setActualInspectionDuration(Integer v) throws AppException {
		setValue("ActualInspectionDuration", v);
	}

	public void setActualStartTime(Date v) throws AppException {
		setValue("ActualStartTime", v);
	}

	public void setAppointmentDateTime(Date v) throws AppException {
		setValue("AppointmentDateTime", v);
	}

	public void setAppointmentFollowup(String v) throws AppException {
		setValue("AppointmentFollowup", v);
	}

	public void setAppointmentGuid(UUID v) throws AppException {
		setValue("AppointmentGuid", v);
	}

	public void setAppointmentStatusCode(String v) throws AppException {
		setValue("AppointmentStatusCode", v);
	}

	public void setAppointmentTimeRequest(Integer v) throws AppException {
		setValue("AppointmentTimeRequest", v);
	}

	public void setBookingPriority(Integer v) throws AppException {
		setValue("BookingPriority", v);
	}

	public void setBookingRef(String v) throws AppException {
		setValue("BookingRef", v);
	}

	public void setBranchGUID(UUID v) throws AppException {
		setValue("BranchGUID", v);
	}

	public void setCallDate(Date v) throws AppException {
		setValue("CallDate", v);
	}

	public void setCancelReasonID(Integer v) throws AppException {
		setValue("CancelReasonID", v);
	}

	public void setCategoryID(Integer v) throws AppException {
		setValue("CategoryID", v);
	}

	public void setComments(String v) throws AppException {
		setValue("Comments", v);
	}

	public void setCompanyGuid(UUID v) throws AppException {
		setValue("CompanyGuid", v);
	}

	public void setDeliveryOptions(String v) throws AppException {
		setValue("DeliveryOptions", v);
	}

	public void setDisplayOptions(String v) throws AppException {
		setValue("DisplayOptions", v);
	}

	public void setDropOffTime(Date v) throws AppException {
		setValue("DropOffTime", v);
	}

	public void setExternalBookingRef(String v) throws AppException {
		setValue("ExternalBookingRef", v);
	}

	public void setGoodGUID(UUID v) throws AppException {
		setValue("GoodGUID", v);
	}

	public void setHighPriority(Boolean v) throws AppException {
		setValue("HighPriority", v);
	}

	public void setInspectionDuration(Integer v) throws AppException {
		setValue("InspectionDuration", v);
	}

	public void setInspectionLocation(String v) throws AppException {
		setValue("InspectionLocation", v);
	}

	public void setInspectorID(Integer v) throws AppException {
		setValue("InspectorID", v);
	}

	public void setInspectorLogonName(String v) throws AppException {
		setValue("InspectorLogonName", v);
	}

	public void setIsRegistered(Boolean v) throws AppException {
		setValue("IsRegistered", v);
	}

	public void setIsRoadWorthy(Boolean v) throws AppException {
		setValue("IsRoadWorthy", v);
	}

	public void setLeaseDescription(String v) throws AppException {
		setValue("LeaseDescription", v);
	}

	public void setLocationContactGUID(UUID v) throws AppException {
		setValue("LocationContactGUID", v);
	}

	public void setMadeByUser(String v) throws AppException {
		setValue("MadeByUser", v);
	}

	public void setMadeByUserID(Integer v) throws AppException {
		setValue("MadeByUserID", v);
	}

	public void setMapRef(String v) throws AppException {
		setValue("MapRef", v);
	}

	public void setNotes(String v) throws AppException {
		setValue("Notes", v);
	}

	public void setNumberOfVehicles(Integer v) throws AppException {
		setValue("NumberOfVehicles", v);
	}

	public void setPickupTime(Date v) throws AppException {
		setValue("PickupTime", v);
	}

	public void setPreviousInspectionGuid(UUID v) throws AppException {
		setValue("PreviousInspectionGuid", v);
	}

	public void setPrimaryContactGUID(UUID v) throws AppException {
		setValue("PrimaryContactGUID", v);
	}

	public void setProductID(Integer v) throws AppException {
		setValue("ProductID", v);
	}

	public void setPurposeOfInspectionID(Integer v) throws AppException {
		setValue("PurposeOfInspectionID", v);
	}

	public void setReportBranchPickup(Boolean v) throws AppException {
		setValue("ReportBranchPickup", v);
	}

	public void setReportIsEmailed(Boolean v) throws AppException {
		setValue("ReportIsEmailed", v);
	}

	public void setReportIsFaxed(Boolean v) throws AppException {
		setValue("ReportIsFaxed", v);
	}

	public void setReportIsPosted(Boolean v) throws AppException {
		setValue("ReportIsPosted", v);
	}

	public void setReportIsPrinted(Boolean v) throws AppException {
		setValue("ReportIsPrinted", v);
	}

	public void setReportPrintedOptionID(Integer v) throws AppException {
		setValue("ReportPrintedOptionID", v);
	}

	public void setReportServiceCentreID(Integer v) throws AppException {
		setValue("ReportServiceCentreID", v);
	}

	public void setTargetTime(Date v) throws AppException {
		setValue("TargetTime", v);
	}

	public void setTravelTimeAfter(Integer v) throws AppException {
		setValue("TravelTimeAfter", v);
	}

	public void setTravelTimeBefore(Integer v) throws AppException {
		setValue("TravelTimeBefore", v);
	}

	public void setUnitCost(BigDecimal v) throws AppException {
		setValue("UnitCost", v);
	}

	public void setVehicleClassificationID(Integer v) throws AppException {
		setValue("VehicleClassificationID", v);
	}

	public void setWorkshopID(Integer v) throws AppException {
		setValue("WorkshopID", v);
	}

	@Override
	public String tableName() {
		// Matches the table that getAppointment and getColumnAsString query, so reads and writes
		// use the same table.
		return "Appointments";
	}

	/**
	 * Builds the row filter for updates by putting the GUID, in quotes, directly into the clause
	 * rather than binding it.
	 */
	@Override
	public String updateWhereClause() {
		try {
			return String.format("AppointmentGuid = '%s'",
					getAppointmentGuid().toString());
		} catch (AppException e) {
			// Only an AppException from the getter is caught: it is reported and null is returned.
			// A null GUID instead raises a NullPointerException at toString, which is not caught
			// here.
			ErrorNotifier.showError(e);
		}

		return null;
	}

	/**
	 * These protected fields are named after the columns, but no accessor in this class reads or
	 * writes them; every accessor goes through getValue and setValue.
	 */
	protected Integer ActualInspectionDuration;
	protected Date ActualStartTime;
	protected Date AppointmentDateTime;
	protected String AppointmentFollowup;
	protected UUID AppointmentGuid;
	protected String AppointmentStatusCode;
	protected Integer AppointmentTimeRequest;
	protected Integer BookingPriority;
	protected String BookingRef;
	protected UUID BranchGUID;
	protected Date CallDate;
	protected Integer CancelReasonID;
	protected Integer CategoryID;
	protected String Comments;
	protected UUID CompanyGuid;
	protected String DeliveryOptions;
	protected String DisplayOptions;
	protected Date DropOffTime;
	protected String ExternalBookingRef;
	protected UUID GoodGUID;
	protected Boolean HighPriority;
	protected Integer InspectionDuration;
	protected String InspectionLocation;
	protected Integer InspectorID;
	protected String InspectorLogonName;
	/**
	 * IsDirty is the only public field here; the constructor sets dirtiness through setIsDirty,
	 * not by assigning this field.
	 */
	public Boolean IsDirty;
	protected Boolean IsRegistered;
	protected Boolean IsRoadWorthy;
	protected String LeaseDescription;
	protected UUID LocationContactGUID;
	protected String MadeByUser;
	protected Integer MadeByUserID;
	protected String MapRef;
	protected String Notes;
	protected Integer NumberOfVehicles;
	protected Date PickupTime;
	protected UUID PreviousInspectionGuid;
	protected UUID PrimaryContactGUID;
	protected Integer ProductID;
	protected Integer PurposeOfInspectionID;
	protected Boolean ReportBranchPickup;
	protected Boolean ReportIsEmailed;
	protected Boolean ReportIsFaxed;
	protected Boolean ReportIsPosted;
	protected Boolean ReportIsPrinted;
	protected Integer ReportPrintedOptionID;
	protected Integer ReportServiceCentreID;
	protected Date TargetTime;
	protected Integer TravelTimeAfter;
	protected Integer TravelTimeBefore;
	protected BigDecimal UnitCost;
	protected Integer VehicleClassificationID;
	protected Integer WorkshopID;

}
