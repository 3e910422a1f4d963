/*
 * Inspection maps one row of the Inspections table to an editable object, reading and writing each
 * column through the base class's getValue and setValue with the column name as the key. Static
 * finders run SQL through AutoCheckDatabase, then fill a new Inspection(false) from the cursor and
 * parse its FormData XML with populateFormDataObject. PurgeOldData gathers inspection GUIDs from
 * two finder queries and deletes their media, images, appointments and inspection rows. It then
 * trims BuyingList and Vehicle and calls purgeOffPhotos to remove unreferenced jpg and mp4 files.
 * Direct column updates set IsDirty to 1, and every purge delete requires IsDirty = 0, so flagged
 * rows survive cleanup.
 */
package com.pelsabex.autocheck.model.transactional;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.model.referential.Users;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import session.AppSettings;

import database.AutoCheckDatabase;

import org.xmlpull.v1.XmlPullParserException;

import app.util.ErrorNotifier;
import app.util.AppException;
import app.util.DateUtils;
import app.util.StringUtils;

import app.xml.tree.AttributedTagNode;
import app.xml.tree.XmlAttribute;
import app.xml.tree.XmlTreeParser;

public class Inspection extends BaseEditableObject {

	/**
	 * Status codes stored in the InspectionStatus column; the SQL below repeats 'INCM' and 'CANC'
	 * as literals, so changing a value here also means changing those query strings.
	 */
	public static final String STATUS_PENDING = "PNDG";
	public static final String STATUS_INCOMPLETE = "INCM";
	public static final String STATUS_COMPLETE = "CMPL";
	public static final String STATUS_CANCELLED = "CANC";
	public static final String STATUS_ABORTED = "ABOR";
	public static final String STATUS_STARTED = "STAR";
	public static final String STATUS_RESERVED = "RSVD";

	/**
	 * Appointment status code, distinct from the inspection codes above;
	 * getAllInspectionGuidsToDelete matches the same 'CNCL' literal against
	 * Appointments.AppointmentStatusCode.
	 */
	public static final String APPOINTMENT_STATUS_CANCELLED = "CNCL";

	/**
	 * The accessors below go through getValue and setValue keyed by column name, not through these
	 * fields; populateFormDataObject is the one method here that reads a field (FormData)
	 * directly.
	 */
	protected UUID InspectionGUID;
	public Boolean IsDirty;

	protected String Registration;

	protected String VendorRef;

	protected String CheckList;

	protected UUID AppointmentGUID;

	protected Date InspectionStart;

	protected Date InspectionEnd;

	protected String InspectionStatus;

	protected Integer InspectionRef;
	
	/**
	 * Root of the parsed FormData XML; null until populateFormDataObject succeeds, and it keeps
	 * its earlier value if a later parse fails.
	 */
	private AttributedTagNode mFormDataObject;

	/**
	 * Passing true seeds a new record with defaults: editable, not a recheck, no discount, dirty,
	 * no book inspection, current and primary; passing false leaves every value unset so a cursor
	 * can fill it, as the finders below do.
	 */
	public Inspection(boolean blankForEdit) throws AppException {
		super(blankForEdit);
		if (blankForEdit) {
			this.setUneditable(false);
			this.setIsRecheck(false);
			this.setDiscount(false);
			this.setIsDirty(true);
			this.setHasBookInspection(false);
			this.setIsCurrent(true);
			this.setIsPrimary(true);
		}

	}

	protected Integer InspectionRefrevision;

	protected Integer ModelId;

	protected Integer MakeId;

	protected Integer YearId;

	protected Integer VariantId;

	protected UUID VehicleGuid;

	protected Integer LoadNumber;

	protected String ContactGUID;

	protected Boolean IsRecheck;

	protected String InspectionForms;

	protected Boolean Uneditable;

	protected UUID PreviousInspectionGUID;

	protected String FormData;

	protected String RevisedBy;

	protected Date RevisedOn;

	protected String VIN;

	protected Boolean IsCurrent;

	protected Boolean IsPrimary;

	protected String Results;

	protected String Signature;

	protected String SignaturePoints;

	protected Integer InspectorID;

	protected UUID CompanyGuid;

	protected String TreadDepths;

	protected String VehicleDataCode;

	protected String Comments;

	protected String PreviousComments;

	protected String VehicleFeatures;

	protected String CompressionTest;

	protected Date ExportDate;

	protected String ContractNumber;

	protected Date DateReceived;

	protected Integer ProductID;

	protected Boolean HasBookInspection;

	protected String RefurbAllowances;

	protected Boolean Discount;

	protected String InspectionComments;

	protected String StockNumber;

	protected String AncillaryCosts;

	protected String DynamicList;

	protected Integer NoPEOLSignature;

	protected Date ResendDate;

	protected Integer ExternalID;

	protected Integer BodyTypeId;

	protected Date InspectionReleaseDate;

	
	
/**
 * Each getter casts the value stored under its column name, so a value of a different type stored
 * under that key would make the cast throw ClassCastException.
 */
public UUID getInspectionGUID() throws AppException {
		return (UUID) getValue("InspectionGUID");
	}

	public void setInspectionGUID(UUID InspectionGUID) throws AppException {
		setValue("InspectionGUID", InspectionGUID);
	}

	public String getRegistration() throws AppException {
		return (String) getValue("Registration");
	}

	public void setRegistration(String Registration) throws AppException {
		setValue("Registration", Registration);
	}

	public String getVendorRef() throws AppException {
		return (String) getValue("VendorRef");
	}

	public void setVendorRef(String VendorRef) throws AppException {
		setValue("VendorRef", VendorRef);
	}

	public String getCheckList() throws AppException {
		return (String) getValue("CheckList");
	}

	public void setCheckList(String CheckList) throws AppException {
		setValue("CheckList", CheckList);
	}

	public UUID getAppointmentGUID() throws AppException {
		return (UUID) getValue("AppointmentGUID");
	}

	public void setAppointmentGUID(UUID AppointmentGUID) throws AppException {
		setValue("AppointmentGUID", AppointmentGUID);
	}

	public Date getInspectionStart() throws AppException {
		return (Date) getValue("InspectionStart");
	}

	public void setInspectionStart(Date InspectionStart) throws AppException {
		setValue("InspectionStart", InspectionStart);
	}

	public Date getInspectionEnd() throws AppException {
		return (Date) getValue("InspectionEnd");
	}

	public void setInspectionEnd(Date InspectionEnd) throws AppException {
		setValue("InspectionEnd", InspectionEnd);
	}

	public String getInspectionStatus() throws AppException {
		return (String) getValue("InspectionStatus");
	}

	public void setInspectionStatus(String InspectionStatus) throws AppException {
		setValue("InspectionStatus", InspectionStatus);
	}

	public Integer getInspectionRef() throws AppException {
		return (Integer) getValue("InspectionRef");
	}

	public void setInspectionRef(Integer InspectionRef) throws AppException {
		setValue("InspectionRef", InspectionRef);
	}

	public Integer getInspectionRefrevision() throws AppException {
		return (Integer) getValue("InspectionRefrevision");
	}

	public void setInspectionRefrevision(Integer InspectionRefrevision) throws AppException {
		setValue("InspectionRefrevision", InspectionRefrevision);
	}

	public Integer getModelId() throws AppException {
		return (Integer) getValue("ModelId");
	}

	public void setModelId(Integer ModelId) throws AppException {
		setValue("ModelId", ModelId);
	}

	public Integer getMakeId() throws AppException {
		return (Integer) getValue("MakeId");
	}

	public void setMakeId(Integer MakeId) throws AppException {
		setValue("MakeId", MakeId);
	}

	public Integer getYearId() throws AppException {
		return (Integer) getValue("YearId");
	}

	public void setYearId(Integer YearId) throws AppException {
		setValue("YearId", YearId);
	}

	public Integer getVariantId() throws AppException {
		return (Integer) getValue("VariantId");
	}

	public void setVariantId(Integer VariantId) throws AppException {
		setValue("VariantId", VariantId);
	}

	public UUID getVehicleGuid() throws AppException {
		return (UUID) getValue("VehicleGuid");
	}

	public void setVehicleGuid(UUID VehicleGuid) throws AppException {
		setValue("VehicleGuid", VehicleGuid);
	}

	public Integer getLoadNumber() throws AppException {
		return (Integer) getValue("LoadNumber");
	}

	public void setLoadNumber(Integer LoadNumber) throws AppException {
		setValue("LoadNumber", LoadNumber);
	}

	public String getContactGUID() throws AppException {
		return (String) getValue("ContactGUID");
	}

	public void setContactGUID(String ContactGUID) throws AppException {
		setValue("ContactGUID", ContactGUID);
	}

	public Boolean getIsRecheck() throws AppException {
		return (Boolean) getValue("IsRecheck");
	}

	public void setIsRecheck(Boolean IsRecheck) throws AppException {
		setValue("IsRecheck", IsRecheck);
	}

	public String getInspectionForms() throws AppException {
		return (String) getValue("InspectionForms");
	}

	public void setInspectionForms(String InspectionForms) throws AppException {
		setValue("InspectionForms", InspectionForms);
	}

	public Boolean getUneditable() throws AppException {
		return (Boolean) getValue("Uneditable");
	}

	public void setUneditable(Boolean Uneditable) throws AppException {
		setValue("Uneditable", Uneditable);
	}

	public UUID getPreviousInspectionGUID() throws AppException {
		return (UUID) getValue("PreviousInspectionGUID");
	}

	public void setPreviousInspectionGUID(UUID PreviousInspectionGUID) throws AppException {
		setValue("PreviousInspectionGUID", PreviousInspectionGUID);
	}

	public String getFormData() throws AppException {
		return (String) getValue("FormData");
	}

	/**
	 * Line feeds and carriage returns are stored as the XML character references &#xA; and &#xD;,
	 * so "a\r\nb" is stored as "a&#xD;&#xA;b" and the breaks survive as character data when the
	 * XML is parsed later; the argument must be non-null or replaceAll throws a
	 * NullPointerException.
	 */
	public void setFormData(String FormData) throws AppException {

		setValue("FormData", FormData.replaceAll("\n", "&#xA;").replaceAll("\r", "&#xD;"));
	}

	public String getRevisedBy() throws AppException {
		return (String) getValue("RevisedBy");
	}

	public void setRevisedBy(String RevisedBy) throws AppException {
		setValue("RevisedBy", RevisedBy);
	}

	public Date getRevisedOn() throws AppException {
		return (Date) getValue("RevisedOn");
	}

	public void setRevisedOn(Date RevisedOn) throws AppException {
		setValue("RevisedOn", RevisedOn);
	}

	public String getVIN() throws AppException {
		return (String) getValue("VIN");
	}

	public void setVIN(String VIN) throws AppException {
		setValue("VIN", VIN);
	}

	public Boolean getIsCurrent() throws AppException {
		return (Boolean) getValue("IsCurrent");
	}

	public void setIsCurrent(Boolean IsCurrent) throws AppException {
		setValue("IsCurrent", IsCurrent);
	}

	public String getResults() throws AppException {
		return (String) getValue("Results");
	}

	public void setResults(String Results) throws AppException {
		setValue("Results", Results);
	}

	public String getSignature() throws AppException {
		return (String) getValue("Signature");
	}

	public void setSignature(String Signature) throws AppException {
		setValue("Signature", Signature);
	}

	public String getSignaturePoints() throws AppException {
		return (String) getValue("SignaturePoints");
	}

	public void setSignaturePoints(String SignaturePoints) throws AppException {
		setValue("SignaturePoints", SignaturePoints);
	}

	public Integer getInspectorID() throws AppException {
		return (Integer) getValue("InspectorID");
	}

	public void setInspectorID(Integer InspectorID) throws AppException {
		setValue("InspectorID", InspectorID);
	}

	public UUID getCompanyGuid() throws AppException {
		return (UUID) getValue("CompanyGuid");
	}

	public void setCompanyGuid(UUID CompanyGuid) throws AppException {
		setValue("CompanyGuid", CompanyGuid);
	}

	public String getTreadDepths() throws AppException {
		return (String) getValue("TreadDepths");
	}

	public void setTreadDepths(String TreadDepths) throws AppException {
		setValue("TreadDepths", TreadDepths);
	}

	public String getVehicleDataCode() throws AppException {
		return (String) getValue("VehicleDataCode");
	}

	public void setVehicleDataCode(String VehicleDataCode) throws AppException {
		setValue("VehicleDataCode", VehicleDataCode);
	}

	public String getComments() throws AppException {
		return (String) getValue("Comments");
	}

	public void setComments(String Comments) throws AppException {
		setValue("Comments", Comments);
	}

	public String getPreviousComments() throws AppException {
		return (String) getValue("PreviousComments");
	}

	public void setPreviousComments(String PreviousComments) throws AppException {
		setValue("PreviousComments", PreviousComments);
	}

	public String getVehicleFeatures() throws AppException {
		return (String) getValue("VehicleFeatures");
	}

	public void setVehicleFeatures(String VehicleFeatures) throws AppException {
		setValue("VehicleFeatures", VehicleFeatures);
	}

	public String getCompressionTest() throws AppException {
		return (String) getValue("CompressionTest");
	}

	public void setCompressionTest(String CompressionTest) throws AppException {
		setValue("CompressionTest", CompressionTest);
	}

	public Date getExportDate() throws AppException {
		return (Date) getValue("ExportDate");
	}

	public void setExportDate(Date ExportDate) throws AppException {
		setValue("ExportDate", ExportDate);
	}

	public String getContractNumber() throws AppException {
		return (String) getValue("ContractNumber");
	}

	public void setContractNumber(String ContractNumber) throws AppException {
		setValue("ContractNumber", ContractNumber);
	}

	public Date getDateReceived() throws AppException {
		return (Date) getValue("DateReceived");
	}

	public void setDateReceived(Date DateReceived) throws AppException {
		setValue("DateReceived", DateReceived);
	}

	public Integer getProductID() throws AppException {
		return (Integer) getValue("ProductID");
	}

	public void setProductID(Integer ProductID) throws AppException {
		setValue("ProductID", ProductID);
	}

	public Boolean getHasBookInspection() throws AppException {
		return (Boolean) getValue("HasBookInspection");
	}

	public void setHasBookInspection(Boolean HasBookInspection) throws AppException {
		setValue("HasBookInspection", HasBookInspection);
	}

	public String getRefurbAllowances() throws AppException {
		return (String) getValue("RefurbAllowances");
	}

	public void setRefurbAllowances(String RefurbAllowances) throws AppException {
		setValue("RefurbAllowances", RefurbAllowances);
	}

	public Boolean getDiscount() throws AppException {
		return (Boolean) getValue("Discount");
	}

	public void setDiscount(Boolean Discount) throws AppException {
		setValue("Discount", Discount);
	}

	public String getInspectionComments() throws AppException {
		return (String) getValue("InspectionComments");
	}

	public void setInspectionComments(String InspectionComments) throws AppException {
		setValue("InspectionComments", InspectionComments);
	}

	public String getStockNumber() throws AppException {
		return (String) getValue("StockNumber");
	}

	public void setStockNumber(String StockNumber) throws AppException {
		setValue("StockNumber", StockNumber);
	}

	public String getAncillaryCosts() throws AppException {
		return (String) getValue("AncillaryCosts");
	}

	public void setAncillaryCosts(String AncillaryCosts) throws AppException {
		setValue("AncillaryCosts", AncillaryCosts);
	}

	public String getDynamicList() throws AppException {
		return (String) getValue("DynamicList");
	}

	public void setDynamicList(String DynamicList) throws AppException {
		setValue("DynamicList", DynamicList);
	}

	public Integer getNoPEOLSignature() throws AppException {
		return (Integer) getValue("NoPEOLSignature");
	}

	public void setNoPEOLSignature(Integer NoPEOLSignature) throws AppException {
		setValue("NoPEOLSignature", NoPEOLSignature);
	}

	public Date getResendDate() throws AppException {
		return (Date) getValue("ResendDate");
	}

	public void setResendDate(Date ResendDate) throws AppException {
		setValue("ResendDate", ResendDate);
	}

	public Integer getExternalID() throws AppException {
		return (Integer) getValue("ExternalID");
	}

	public void setExternalID(Integer ExternalID) throws AppException {
		setValue("ExternalID", ExternalID);
	}

	public Integer getBodyTypeId() throws AppException {
		return (Integer) getValue("BodyTypeId");
	}

	public void setBodyTypeId(Integer BodyTypeId) throws AppException {
		setValue("BodyTypeId", BodyTypeId);
	}

	public Boolean getIsPrimary() throws AppException {
		return (Boolean) getValue("IsPrimary");
	}

	public void setIsPrimary(Boolean IsPrimary) throws AppException {
		setValue("IsPrimary", IsPrimary);
	}

	public Date getInspectionReleaseDate() throws AppException {
		return (Date) getValue("InspectionReleaseDate");
	}

	public void setInspectionReleaseDate(Date InspectionReleaseDate) throws AppException {
		setValue("InspectionReleaseDate", InspectionReleaseDate);
	}

	/***
	 * Tidy up old data and temporary data
	 */
	public static void PurgeOldData() {
		// Both cut-offs are relative to the moment of the call: with a run on day 40, BuyingList
		// rows whose week starts on or before day 33 go, and sold vehicles sold on or before day
		// 10 go.
		Date now = new Date();

		Date expiryDate = DateUtils.addDays(now, -7);

		Date soldCutOffDate = DateUtils.addDays(new Date(), -30);

		// These GUIDs come from completed appointments that are older than the history window and
		// from cancelled appointments.
		List<UUID> inspectionGuidsToDelete = getAllInspectionGuidsToDelete();

		for (UUID inspectionGuid : inspectionGuidsToDelete) {

			// Children are removed first, and each delete is limited to IsDirty = 0, so rows
			// flagged dirty, for example by updateColumnWithValue, stay behind.
			AutoCheckDatabase.executeDelete("InspectionMedia", "InspectionGuid = ? and IsDirty = 0", new String[] { inspectionGuid.toString() });

			AutoCheckDatabase.executeDelete("InspectionImages", "InspectionGuid = ? and IsDirty = 0", new String[] { inspectionGuid.toString() });
			
			// The appointment GUID is read from the inspection row, so this lookup must run before
			// that row is deleted below, or the appointment and its log would never be found.
			UUID appointmentGuid = getAppointmentGuidForInspection(inspectionGuid);

			if (appointmentGuid != null) {
				AutoCheckDatabase.executeDelete("AppointmentLog", "InspectionAppointmentGuid = ? and IsDirty = 0", new String[] { appointmentGuid.toString() });

				AutoCheckDatabase.executeDelete("Appointments", "AppointmentGuid = ? and IsDirty = 0", new String[] { appointmentGuid.toString() });
			}

			// If the inspection row is dirty it survives while its clean media and appointment
			// rows may already be gone.
			AutoCheckDatabase.executeDelete("Inspections", "InspectionGuid = ? and IsDirty = 0", new String[] { inspectionGuid.toString() });

		}

		// DateTime() on both sides makes SQLite compare normalized timestamps rather than the raw
		// text of WeekStart.
		AutoCheckDatabase.executeDelete("BuyingList", "DateTime(WeekStart) <= DateTime(?)", new String[] { DateUtils.formatDateTime(expiryDate) });

		// A vehicle goes if it is marked SOLD with a sale date at or before the 30-day cut-off, or
		// if PurgeVehicle is 1 regardless of its dates.
		AutoCheckDatabase.executeDelete("Vehicle", "(StatusCode = 'SOLD' AND DateTime(DateSold) <= DateTime(?)) OR PurgeVehicle = 1", new String[] { DateUtils.formatDateTime(soldCutOffDate) });
		
		// Catch all purge of inspections with no appointment and no load number.
		List<UUID> orphanedInspectionGuids = findInspectionsInCatchAllPurge();

		// The same child-first order as the first loop, with the appointment GUID again read
		// before the inspection row is removed.
		for (UUID orphanedInspectionGuid : orphanedInspectionGuids) {
			
			AutoCheckDatabase.executeDelete("InspectionMedia", "InspectionGuid = ? and IsDirty = 0", new String[] { orphanedInspectionGuid.toString() });

			AutoCheckDatabase.executeDelete("InspectionImages", "InspectionGuid = ? and IsDirty = 0", new String[] { orphanedInspectionGuid.toString() });
			
			UUID appointmentGuid = getAppointmentGuidForInspection(orphanedInspectionGuid);

			if (appointmentGuid != null) {
				AutoCheckDatabase.executeDelete("Appointments", "AppointmentGuid = ? and IsDirty = 0", new String[] { appointmentGuid.toString() });
			}

			AutoCheckDatabase.executeDelete("Inspections", "InspectionGuid = ? and IsDirty = 0", new String[] { orphanedInspectionGuid.toString() });

		}
		
		// Runs last, so media rows deleted above no longer protect their files on disk.
		Inspection.purgeOffPhotos();
	}

	/**
	 * Despite the list's name, it collects the GUIDs to purge: inspections whose AppointmentGuid
	 * matches no Appointments row and that no LoadNumbers row references as
	 * PreviousInspectionGuid. Any failure is reported and an empty list is returned, so the caller
	 * purges nothing.
	 */
	public static List<UUID> findInspectionsInCatchAllPurge() {
		Cursor c = null;
		try {
			List<UUID> keepInspectionGuids = new ArrayList<UUID>();

			// With a LEFT JOIN, the IS NULL tests select exactly the rows that found no match on
			// either join.
			String sql = "SELECT I.InspectionGuid FROM Inspections I LEFT JOIN Appointments A on A.AppointmentGuid = I.AppointmentGuid LEFT JOIN LoadNumbers ln on I.InspectionGuid = ln.PreviousInspectionGuid WHERE A.AppointmentGuid is null AND ln.LoadNumber is null";

			c = AutoCheckDatabase.rawQuery(sql);

			while (c.moveToNext()) {
				UUID g;
				g = UUID.fromString(c.getString(0));
				// A GUID seen more than once in the result is added only once, so the delete loop
				// visits each inspection a single time.
				if (!keepInspectionGuids.contains(g))
					keepInspectionGuids.add(g);
			}


			return keepInspectionGuids;

		} catch (Exception ex) {
			ErrorNotifier.showError(ex);
		} finally {
			if (c != null)
				c.close();
		}

		return new ArrayList<UUID>();

	}

	public static List<UUID> getAllInspectionGuidsToDelete() {
		Cursor c = null;
		Cursor c1 = null;

		try {
			List<UUID> keepInspectionGuids = new ArrayList<UUID>();
			// The number of days to keep comes from the app settings; with 14, an inspection whose
			// latest date is 15 days old qualifies and one that is 13 days old does not.
			int daysToKeepCompletedInspections = AppSettings.getDaysOfHistory();

			// The age is taken from ResendDate, else InspectionEnd, else InspectionStart; if all
			// three are null the comparison is NULL, so the row is not selected. The inner join on
			// Products leaves out appointments whose ProductID has no Products row, and the
			// LoadNumbers check keeps any inspection still referenced as a previous inspection.
			String sql = "SELECT I.InspectionGUID " + " FROM Inspections I " + " INNER JOIN Appointments A ON A.AppointmentGuid = I.AppointmentGuid "
					+ " INNER JOIN Products P ON P.ProductID = A.ProductID " + " LEFT JOIN LoadNumbers ln on I.InspectionGuid = ln.PreviousInspectionGuid " + " WHERE A.AppointmentStatusCode = 'CMPL' " + " AND ln.LoadNumber IS NULL " + " AND DateTime(COALESCE(COALESCE(I.ResendDate, I.InspectionEnd), I.InspectionStart)) < DateTime(?)";
			
			// The cut-off is now minus the setting in days, formatted so that SQLite's DateTime
			// can parse it.
			c = AutoCheckDatabase.safeRawQuery(sql, new String[] { DateUtils.formatDateTime(DateUtils.addDays(new Date(), -1 * daysToKeepCompletedInspections)) });

			while (c.moveToNext()) {
				UUID g;
				g = UUID.fromString(c.getString(0));
				if (!keepInspectionGuids.contains(g))
					keepInspectionGuids.add(g);
			}

			
			// The second set needs both the appointment and the inspection to be clean, and it
			// applies no age limit to cancelled appointments.
			sql = "SELECT i.InspectionGuid FROM  Appointments a  INNER JOIN Inspections I on I.AppointmentGuid = A.AppointmentGuid  WHERE a.IsDirty = 0 AND I.IsDirty = 0 AND a.AppointmentStatusCode = 'CNCL'" ;
			
			c1 = AutoCheckDatabase.rawQuery(sql);

			while (c1.moveToNext()) {
				UUID g;
				g = UUID.fromString(c1.getString(0));
				// Both queries feed one list, so an inspection matched by both appears once.
				if (!keepInspectionGuids.contains(g))
					keepInspectionGuids.add(g);
			}
			// An exception in either query is reported and an empty list is returned instead of
			// the first query's partial result.
			return keepInspectionGuids;

		} catch (Exception ex) {
			ErrorNotifier.showError(ex);
		} finally {
			if (c != null)
				c.close();
			if (c1 != null)
				c1.close();
		}

		return new ArrayList<UUID>();

	}
	


	public static void purgeOffPhotos() {
		try {

			// Scans only the top level of the app's external files directory; subfolders have no
			// extension match and are skipped.
			File directory = new File(AutoCheck.getAppContext().getExternalFilesDir(null).toString());

			File[] files = directory.listFiles();

			for (File f : files) {
				if (f.exists()) {
					String fileName = f.getName();
					// The name is split on every dot, and the last piece decides the type while
					// the first piece must parse as a UUID: "<uuid>.jpg" is checked, "photo.JPG"
					// fails the UUID parse and is kept, and "<uuid>.tmp" is left alone.
					String[] splitExtension = fileName.split("\\.");
					if (splitExtension.length > 0 && splitExtension[splitExtension.length - 1].equalsIgnoreCase("jpg")) {
						String guidString = splitExtension[0];
						UUID imageFileGuid;
						try {
							imageFileGuid = UUID.fromString(guidString);
						} catch (Exception ex) {
							continue;
						}

						// A jpg is kept when an InspectionMedia row has its GUID, or when a
						// ContactImage with that GUID is dirty; a clean ContactImage alone does
						// not protect the file.
						InspectionMedia i = InspectionMedia.getInspectionMedia(imageFileGuid);
						ContactImage c = ContactImage.getContactImage(imageFileGuid);

						if (i != null || (c != null && c.IsDirty == true)) {

							continue; // don't delete this file if it exists in
										// the DB or is a new dirty contact image
						}

					} else if (splitExtension.length > 0 && splitExtension[splitExtension.length - 1].equalsIgnoreCase("mp4")) {
						String guidString = splitExtension[0];
						UUID videoFileGuid;
						try {
							videoFileGuid = UUID.fromString(guidString);
						} catch (Exception ex) {
							continue;
						}

						// Videos are kept only by an InspectionMedia row; contact images are not
						// consulted.
						InspectionMedia i = InspectionMedia.getInspectionMedia(videoFileGuid);
						if (i != null)
							continue;
					} else
						continue; // Don't delete something we don't know or
									// care about (e.g. the logo!)

					f.delete(); // If we got to here, looks like we need to kill
								// it

				}
			}

		} catch (Exception ex) {
			// An exception anywhere ends the whole scan, so files after the failing one are not
			// examined on this run.
			ErrorNotifier.showError(ex);
		}
	}

	
	/**
	 * Returns true when at least one inspection on the appointment has IsDirty = 1;
	 * appointmentGuid must be non-null, and query errors propagate to the caller because there is
	 * no catch.
	 */
	public static Boolean anyDirtyInspectionsForAppointment(UUID appointmentGuid) {
		Cursor c = null;

		try {

			String sql = "SELECT Count(*) " + "FROM Inspections WHERE IsDirty = 1 and (AppointmentGuid = ?)";

			c = AutoCheckDatabase.safeRawQuery(sql, new String[] { appointmentGuid.toString() });

			if (c.moveToFirst()) {
				return (c.getInt(0) > 0);
			}

			return false;

		} finally {
			if (c != null)
				c.close();

		}

	}


	public static Inspection getPrimaryInspectionForAppointment(UUID appointmentGuid) {
		if (appointmentGuid == null)
			return null;
		Cursor c = null;

		try {

			// If several rows are flagged primary, the query has no ORDER BY, so which one comes
			// back is not fixed.
			String sql = "SELECT * " + "FROM Inspections WHERE IsPrimary = 1 and (AppointmentGuid = ?)";

			c = AutoCheckDatabase.safeRawQuery(sql, new String[] { appointmentGuid.toString() });

			if (c.moveToFirst()) {
				Inspection ret = new Inspection(false);
				// The cursor fills the values first, then the form XML is parsed into
				// mFormDataObject, so getFormDataString works on the returned object.
				ret.populateObjectFromCursor(c);
				ret.populateFormDataObject();
				return ret;
			}

			return null;

		} catch (Exception e) {
			// Errors are reported and the method returns null, the same result as when no row
			// matches.
			ErrorNotifier.showError(e);
		} finally {
			if (c != null)
				c.close();

		}
		return null;
	}

	public static Inspection getEditableInspectionByRego(String rego) throws AppException {

		Cursor c = null;

		try {

			// Only a row with Uneditable = 0 qualifies, so a locked inspection with the same
			// registration is never returned; exceptions are not caught and reach the caller as
			// AppException or runtime errors.
			String sql = "SELECT * FROM Inspections Where  (Registration = ? AND Uneditable = 0) LIMIT 1";
			c = AutoCheckDatabase.safeRawQuery(sql, new String[] { rego });

			if (c.moveToNext()) {
				Inspection ret = new Inspection(false);
				ret.populateObjectFromCursor(c);
				ret.populateFormDataObject();
				return ret;
			}

		} finally {
			if (c != null)
				c.close();
		}

		return null;
	}

	
	/**
	 * The same lookup as getEditableInspectionByRego, matching on the VIN column instead.
	 */
	public static Inspection getEditableInspectionByVin(String vin) throws AppException {

		Cursor c = null;

		try {

			String sql = "SELECT * FROM Inspections Where  (VIN = ? AND Uneditable = 0) LIMIT 1";
			c = AutoCheckDatabase.safeRawQuery(sql, new String[] { vin });

			if (c.moveToNext()) {
				Inspection ret = new Inspection(false);
				ret.populateObjectFromCursor(c);
				ret.populateFormDataObject();
				return ret;
			}

		} finally {
			if (c != null)
				c.close();
		}

		return null;
	}

	
	public static int getNextInspectionRefForAppointment(UUID appointmentGuid) {

		Cursor c = null;

		try {
			// The next number is one past the highest existing InspectionRef: refs 1, 2 and 3 give
			// 4, and an appointment with no inspections gets 1 through coalesce, because max over
			// no rows is NULL.
			String sql = "SELECT coalesce((max(InspectionRef) + 1), 1) FROM Inspections WHERE AppointmentGuid = ?";
			c = AutoCheckDatabase.safeRawQuery(sql, new String[] { appointmentGuid.toString() });
			if (c.moveToFirst()) {
				return c.getInt(0);
			}

		} finally {
			if (c != null)
				c.close();
		}

		return 1;

	}

	
	public static UUID getAppointmentGuidForInspection(UUID inspectionGuid) {

		Cursor c = null;

		try {
			String sql = "SELECT AppointmentGuid From Inspections WHERE InspectionGuid = ?";
			c = AutoCheckDatabase.safeRawQuery(sql, new String[] { inspectionGuid.toString() });
			// Returns null both when there is no such inspection and when its AppointmentGuid
			// column is NULL, which callers such as PurgeOldData test before deleting
			// appointments.
			if (c.moveToNext() && !c.isNull(0)) {
				return UUID.fromString(c.getString(0));
			}

		} finally {
			if (c != null)
				c.close();
		}

		return null;

	}

	
	/**
	 * A null GUID returns null at once; database or parse failures are reported and also yield
	 * null.
	 */
	public static Inspection getInspection(UUID inspectionGuid) {
		if (inspectionGuid == null)
			return null;
		Cursor c = null;

		try {

			String sql = "SELECT * FROM Inspections Where  (InspectionGUID = ?) LIMIT 1";
			c = AutoCheckDatabase.safeRawQuery(sql, new String[] { inspectionGuid.toString() });

			if (c.moveToNext()) {
				Inspection ret = new Inspection(false);
				ret.populateObjectFromCursor(c);
				ret.populateFormDataObject();
				return ret;
			}

		} catch (Exception e) {
			ErrorNotifier.showError(e);
		} finally {
			if (c != null)
				c.close();
		}

		return null;
	}

	
	public String getColumnOnObjectAsString(String columnName, String objectName) throws AppException {
		if (StringUtils.isEmpty(columnName) || StringUtils.isEmpty(objectName))
			return null;

		// Only columns of the user named in the app settings yield a value. Every other object
		// returns null.
		if (objectName.equalsIgnoreCase("User")) {
			// The user is looked up by the name saved in app settings, not by anything on this
			// inspection.
			Users user = Users.getUserByName(AppSettings.getUserName());
			if (user != null) {
				// UserKey is read through its typed getter and any failure becomes an AppException
				// after being reported; other columns come from the generic getValue and are
				// turned into text with toString.
				if (columnName.equalsIgnoreCase("UserKey")) {
					try {
						return user.getUserKey();
					} catch (Exception ex) {
						ErrorNotifier.showError(ex);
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

	/**
	 * Reads the value stored in the database for this inspection's GUID, not the in-memory value,
	 * so unsaved changes are not seen; null on no row or on error.
	 */
	public String getColumnAsString(String columnName) {

		Cursor c = null;
		try {
			// columnName goes into the SQL text itself, so it must name a column of Inspections;
			// only the GUID is bound as a parameter.
			String sql = String.format("SELECT %s FROM Inspections WHERE (InspectionGUID = ?)", columnName);
			c = AutoCheckDatabase.safeRawQuery(sql, new String[] { this.getInspectionGUID().toString() });
			if (c.moveToNext()) {
				return c.getString(0);
			}
		} catch (Exception t) {
			ErrorNotifier.showError(t);
		} finally {
			if (c != null)
				c.close();
		}
		return null;
	}

	public void markAsStarted() throws AppException {
		// A missing revision number starts at 0; an existing one is left unchanged.
		if (this.getInspectionRefrevision() == null) {
			this.setInspectionRefrevision(0);
		}
		// Setting the INCM status and a start time is what getCurrentActiveInspectionGuid looks
		// for, and Save persists them both in one step.
		this.setInspectionStatus(STATUS_INCOMPLETE);
		this.setInspectionStart(new Date());
		this.Save();

	}
	

	public static UUID getCurrentActiveInspectionGuid(Integer userId) {
		Cursor c = null;
		try {
			
			 // Among this inspector's started INCM inspections, the one with the latest
			 // InspectionStart wins; userId must be non-null for toString.
			 String sql =  "SELECT InspectionGuid FROM Inspections WHERE InspectorID = ? AND InspectionStart IS NOT NULL AND InspectionStatus = 'INCM' ORDER BY InspectionStart DESC LIMIT 1";
			
			c = AutoCheckDatabase.safeRawQuery(sql, new String[] { userId.toString() });
			if (c.moveToNext()) {
				return UUID.fromString(c.getString(0));
			}

		} finally {
			if (c != null)
				c.close();
		}

		return null;
	}

	
	public static List<UUID> getInspectionGuidsForAppointment(UUID appointmentGuid) {
		List<UUID> ret = new ArrayList<UUID>();
		Cursor c = null;

		try {
			// Inspections with status CANC are left out, and the rest come back in InspectionRef
			// order, matching the numbering from getNextInspectionRefForAppointment.
			String sql = "SELECT InspectionGuid FROM Inspections WHERE (AppointmentGuid = ?) AND InspectionStatus <> 'CANC' ORDER By InspectionRef";
			c = AutoCheckDatabase.safeRawQuery(sql, new String[] { appointmentGuid.toString() });
			while (c.moveToNext()) {
				ret.add(UUID.fromString(c.getString(0)));
			}

		} catch (Exception ex) {
			ErrorNotifier.showError(ex);

		} finally {
			if (c != null)
				c.close();
			// Always hand back what was read so far
			return ret;
		}
	}

	@Override
	public String tableName() {
		return "Inspections";
	}

	/**
	 * The GUID is written into the clause as a quoted literal; if reading it fails, the error is
	 * reported and null is returned.
	 */
	@Override
	public String updateWhereClause() {

		try {
			return String.format("InspectionGUID = '%s'", getInspectionGUID().toString());
		} catch (AppException ex) {
			ErrorNotifier.showError(ex);
			return null;
		}
	}

	/**
	 * Set a column to a new value. Does a straight update of the field, does
	 * not instantiate it with Java
	 */
	public boolean updateColumnWithValue(String columnName, String newValue) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(columnName, newValue);
			// Besides the requested column, the row is flagged dirty, which keeps it out of the
			// IsDirty = 0 deletes in PurgeOldData; the in-memory values of this object are not
			// changed.
			cv.put("IsDirty", 1);
			// The return value is whatever updateRows reports, and any exception is reported and
			// turned into false.
			return AutoCheckDatabase.updateRows(this.tableName(), cv, "InspectionGUID = ?", new String[] { this.getInspectionGUID().toString() });
		} catch (Exception ex) {
			ErrorNotifier.showError(ex);
			return false;
		}

	}

	
	/**
	 * Empty names return quietly, "AdditionalData" throws, and every other object name is accepted
	 * and changes nothing.
	 */
	public void updateColumnOnObjectWithValue(String columnName, String objectName, String newValue) throws AppException {
		if (StringUtils.isEmpty(columnName) || StringUtils.isEmpty(objectName))
			return;

		if (objectName.equalsIgnoreCase("AdditionalData")) {
			throw new AppException("Not Implemented for NADA/KBB etc. yet");
		}

	}


	public void populateFormDataObject() {
		// Reads the FormData field, not getFormData(), so a null field skips parsing and leaves
		// mFormDataObject as it was.
		if(FormData == null)
			return;
		
		XmlTreeParser parser = new XmlTreeParser();
		
		try {
			// The parser's root node is cast to AttributedTagNode; the bytes use the platform's
			// default charset.
			mFormDataObject = (AttributedTagNode) parser.parse(new ByteArrayInputStream(FormData.getBytes()));
		} catch (XmlPullParserException | IOException e) {
			// A parse failure is reported but not thrown, so the object remains usable with no
			// form data tree.
			ErrorNotifier.showError(e);
		}
	}
	
	public String getFormDataString(String attributeName)
	{
		// Only attributes on the root node are searched, not attributes of child elements.
		if(mFormDataObject == null)
			return null;
		
		// This returns the value of the first attribute whose getName() equals attributeName. It
		// returns null when nothing was parsed or nothing matches.
		for(Iterator<XmlAttribute> attributes = mFormDataObject.getAttributes().iterator(); attributes.hasNext(); )
		{
			XmlAttribute attr = attributes.next();
			// The name match uses equals, so it is case-sensitive, and the first match wins when
			// names repeat.
			if(attr.getName().equals(attributeName))
				return attr.getValue();
		}
		return null;
	}
	
}
