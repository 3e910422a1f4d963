/*
 * Loads notification rows from the local SQLite database into editable model objects and
 * classifies them. Static finders run raw SQL through AutoCheckDatabase.safeRawQuery with the user
 * ID bound as a parameter. They either fill an object with populateObjectFromCursor or copy
 * columns by index through the setters. Every finder closes its cursor in a finally block. The
 * getters and setters keep values in the inherited getValue/setValue store, keyed by field-name
 * strings. The instance predicates sort a notification by whether its appointment GUID is the
 * all-zero GUID and whether a product and an inspection are set.
 */
package com.pelsabex.autocheck.model.transactional;

import android.database.Cursor;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import database.AutoCheckDatabase;

import app.util.ErrorNotifier;
import app.util.AppException;
import app.util.DateUtils;

/**
 * The string keys passed to getValue and setValue spell the protected field names exactly, so a
 * renamed field needs its key strings changed to match.
 */
public class Notifications extends BaseEditableObject {

	/**
	 * Holds a code that the list queries and getNotificationTypeAsTextForUI map to display text:
	 * NEWT, UPDT or CANC.
	 */
	protected String NotificationType;

	/**
	 * The queries filter this on the codes ACKD and REJT; some of them also accept a NULL status.
	 */
	protected String NotificationStatus;

	protected Date OriginalDate;

	protected Date NewDate;

	protected UUID NotificationAppointmentGUID;

	protected Date NotificationDateCreated;

	protected UUID NotificationGUID;

	protected Date ExpiryDateTime;

	protected UUID InspectionGUID;

	protected String Description;

	/**
	 * Null here is what separates a simple alert from the two product-creation kinds tested by the
	 * predicates below.
	 */
	protected Integer ProductID;

	protected Integer UserID;

	protected String URL;

	public Boolean IsDirty;

	/**
	 * Display-only fields start as empty strings. Only the list finders fill them, and the LEFT
	 * JOIN query can overwrite the last three with null.
	 */
	public String NotificationTypeAsText = "";

	public String ProductDescription = "";

	public String BookingRef = "";

	public String Notes = "";



	/**
	 * Returns true when at least one notification for this user, or for no particular user, is
	 * tied to an existing appointment and is neither ACKD nor REJT. Expiry is not checked here.
	 */
	public static boolean anyNotificationsExistForUser(Integer userID) {
		Cursor appCursor = null;
		try {
			String sqlString = "SELECT COUNT(*) FROM Notifications N INNER JOIN Appointments A ON A.AppointmentGuid = N.NotificationAppointmentGuid ";
			// A NULL status makes the <> comparisons unknown under SQL rules, so such rows are not
			// counted here, unlike in the product-type finder.
			sqlString = sqlString
					+ "WHERE (N.UserID IS NULL OR N.UserID = ?) AND N.NotificationStatus <> 'ACKD' AND N.NotificationStatus <> 'REJT'";

			// userID must be non-null, because it is turned into the bound parameter with
			// toString.
			appCursor = AutoCheckDatabase.safeRawQuery(sqlString,new String[]{userID.toString()});

			int count = 0;
			// COUNT(*) yields one row even when nothing matches, so count simply reads 0 in that
			// case.
			if (appCursor.moveToFirst()) {
				count = appCursor.getInt(0);
			}
			return count > 0;
		} finally {
			if (appCursor != null) {
				appCursor.close();
			}
		}

	}

	/**
	 * Looks up one notification by GUID and returns null when no row matches. SELECT * lets
	 * populateObjectFromCursor map every column by name.
	 */
	public static Notifications getNotifications(UUID uuid) throws AppException {
		Cursor appCursor = null;
		try {
			String sqlString = "SELECT * FROM Notifications ";
			sqlString = sqlString + "Where  (NotificationGUID = ?) ";
			sqlString = sqlString + " LIMIT 1";
			appCursor = AutoCheckDatabase.safeRawQuery(sqlString,new String[]{uuid.toString()});
			Notifications appNotifications = null;
			if (appCursor.moveToFirst()) {

				// Rows read from the database are built with dirty false, so the constructor does
				// not mark them dirty.
				appNotifications = new Notifications(false);
				appNotifications.populateObjectFromCursor(appCursor);
			}

			return appNotifications;
		} finally {
			if (appCursor != null) {
				appCursor.close();
			}
		}
	}

	/**
	 * Returns list of pending Product ID type Notifications
	 */
	public static List<Notifications> getPendingProductIDTypeNotificationsForUser(
			Integer userID) throws ParseException, AppException {
		// create a collection to hold the list of notifications
		List<Notifications> notifications = new ArrayList<>();

		Cursor appCursor = null;

		try {
			// The column order is fixed because the loop reads by index: 0 GUID, 1 appointment
			// GUID, 2 created, 3 type, 4 status, 5 dirty flag, 6 NewDate, 7 OriginalDate, 8
			// inspection, 9 description, 10 product, 11 expiry, 12 URL.
			String sqlString = "SELECT\tN.NotificationGuid, N.NotificationAppointmentGuid, N.NotificationDateCreated, ";
			sqlString = sqlString
					+ "N.NotificationType, N.NotificationStatus, N.IsDirty, N.NewDate, N.OriginalDate, "
					+ "N.InspectionGUID, N.Description, N.ProductID, N.ExpiryDateTime, N.URL, N.UserID ";
			// Only rows with a product are kept. Their status may be NULL or anything but ACKD, so
			// REJT rows still appear in this list.
			sqlString = sqlString
					+ "FROM Notifications N WHERE (N.UserID IS NULL OR N.UserID = ?) AND (N.ProductId IS NOT NULL ";
			sqlString = sqlString
					+ "AND (N.NotificationStatus IS NULL OR N.NotificationStatus <> 'ACKD')) ";
			// Expiry is compared with SQLite's local-time text for now, so stored expiry strings
			// must sort the same way; a NULL expiry never expires.
			sqlString = sqlString
					+ "AND (N.ExpiryDateTime IS NULL OR N.ExpiryDateTime > DateTime('now', 'localtime'))";

			appCursor = AutoCheckDatabase.safeRawQuery(sqlString, new String[]{
					userID.toString()});

			// Starting before the first row, moveToNext visits each row once. An empty result
			// gives an empty list, never null.
			while (appCursor.moveToNext()) {

				Notifications appNotification = new Notifications(false);

				// UUID.fromString needs well-formed GUID text in columns 0 and 1; a NULL there
				// would throw rather than yield a null GUID.
				appNotification.setNotificationGUID(UUID.fromString(appCursor
						.getString(0)));

				appNotification
						.setNotificationAppointmentGUID(UUID.fromString(appCursor
								.getString(1)));

				String strDate = appCursor.getString(2);
				// Null and empty strings both become a null date; only non-empty text is passed to
				// DateUtils.parseDateTime.
				if (strDate != null && !strDate.isEmpty()) {
					Date d = DateUtils.parseDateTime(strDate);
					appNotification.setNotificationDateCreated(d);
				} else {
					appNotification.setNotificationDateCreated(null);
				}

				// update the new date from string to Date
				strDate = appCursor.getString(6);
				if (strDate != null && !strDate.isEmpty()) {
					Date d = DateUtils.parseDateTime(strDate);
					appNotification.setNewDate(d);
				} else {
					appNotification.setNewDate(null);
				}

				// update the original date from string to Date
				strDate = appCursor.getString(7);
				if (strDate != null && !strDate.isEmpty()) {
					Date d = DateUtils.parseDateTime(strDate);
					appNotification.setOriginalDate(d);
				} else {
					appNotification.setOriginalDate(null);
				}

				appNotification.setNotificationType(appCursor.getString(3));
				appNotification.setNotificationStatus(appCursor.getString(4));
				// The dirty flag is stored as an integer, and only the value 1 reads as true.
				appNotification.setIsDirty(appCursor.getInt(5) == 1);

				appNotification.setNotificationType(appCursor.getString(3));
				appNotification.setNotificationStatus(appCursor.getString(4));


				String inspectionGUIDString = appCursor.getString(8);
				if (inspectionGUIDString != null && !inspectionGUIDString.isEmpty()) {
					appNotification.InspectionGUID = UUID
							.fromString(inspectionGUIDString);
				} else {
					appNotification.InspectionGUID = null;
				}

				appNotification.Description = appCursor.getString(9);
				// The WHERE clause excludes NULL ProductId, so getInt here always reads a real
				// value.
				appNotification.setProductID(appCursor.getInt(10));

				// Parse ExpiryDate from string
				String expiryDateString = appCursor.getString(11);
				if (expiryDateString != null && !expiryDateString.isEmpty()) {
					Date d = DateUtils.parseDateTime(expiryDateString);
					appNotification.ExpiryDateTime = d;
				} else {
					appNotification.ExpiryDateTime = null;
				}

				appNotification.URL = appCursor.getString(12);

				// equals is called on the type, so it must not be null here. Any code other than
				// the three leaves the text as "".
				if (appNotification.getNotificationType().equals("NEWT")) {
					appNotification.NotificationTypeAsText = "New";
				} else if (appNotification.getNotificationType()
						.equals("UPDT")) {
					appNotification.NotificationTypeAsText = "Updated";
				} else if (appNotification.getNotificationType()
						.equals("CANC")) {
					appNotification.NotificationTypeAsText = "Cancelled";
				}

				// add to list
				notifications.add(appNotification);
			}

			// return the collection
			return notifications;
		} finally {
			if (appCursor != null) {
				appCursor.close();
			}
		}
	}

	// Returns list of pending Simple Alert Notifications
	// A Simple Alert has a null ProductID and a null appointment GUID
	public static List<Notifications> getPendingSimpleAlertNotificationsForUser(
			Integer userID) throws ParseException, AppException {
		// create a collection to hold the list of notifications
		List<Notifications> notifications = new ArrayList<>();

		Cursor appCursor = null;

		try {
			String sqlString = "SELECT\tN.NotificationGuid, N.NotificationAppointmentGuid, N.NotificationDateCreated, ";
			sqlString = sqlString
					+ "N.NotificationType, N.NotificationStatus, N.IsDirty, N.NewDate, N.OriginalDate, "
					+ "N.InspectionGUID, N.Description, N.ProductID, N.ExpiryDateTime, N.URL, N.UserID ";
			sqlString = sqlString
					+ "FROM Notifications N WHERE (N.UserID IS NULL OR N.UserID = ?) ";

			// A simple alert is stored with the all-zero GUID string as its appointment GUID, not
			// a SQL NULL, and with a NULL product.
			sqlString = sqlString
					+ "AND (N.productID IS NULL AND N.NotificationAppointmentGuid = '00000000-0000-0000-0000-000000000000' "
					+ "AND  (N.NotificationStatus IS NULL OR N.NotificationStatus <> 'ACKD')) "
					+ "AND (N.ExpiryDateTime IS NULL OR N.ExpiryDateTime > DateTime('now', 'localtime'))";

			appCursor = AutoCheckDatabase.safeRawQuery(sqlString, new String[]{
					userID.toString()});

			while (appCursor.moveToNext()) {

				Notifications appNotification = new Notifications(false);

				// For these rows, column 1 parses to the all-zero UUID, which
				// isSimpleAlertNotification later recognises.
				appNotification.setNotificationGUID(UUID.fromString(appCursor
						.getString(0)));

				appNotification
						.setNotificationAppointmentGUID(UUID.fromString(appCursor
								.getString(1)));

				String strDate = appCursor.getString(2);
				if (strDate != null && !strDate.isEmpty()) {
					Date d = DateUtils.parseDateTime(strDate);
					appNotification.setNotificationDateCreated(d);
				} else {
					appNotification.setNotificationDateCreated(null);
				}

				// update the new date from string to Date
				strDate = appCursor.getString(6);
				if (strDate != null && !strDate.isEmpty()) {
					Date d = DateUtils.parseDateTime(strDate);
					appNotification.setNewDate(d);
				} else {
					appNotification.setNewDate(null);
				}

				// update the original date from string to Date
				strDate = appCursor.getString(7);
				if (strDate != null && !strDate.isEmpty()) {
					Date d = DateUtils.parseDateTime(strDate);
					appNotification.setOriginalDate(d);
				} else {
					appNotification.setOriginalDate(null);
				}

				appNotification.setNotificationType(appCursor.getString(3));
				appNotification.setNotificationStatus(appCursor.getString(4));
				appNotification.setIsDirty(appCursor.getInt(5) == 1);

				appNotification.setNotificationType(appCursor.getString(3));
				appNotification.setNotificationStatus(appCursor.getString(4));

				String inspectionGUIDString = appCursor.getString(8);
				if (inspectionGUIDString != null && !inspectionGUIDString.isEmpty()) {
					appNotification.InspectionGUID = UUID
							.fromString(inspectionGUIDString);
				} else {
					appNotification.InspectionGUID = null;
				}

				appNotification.Description = appCursor.getString(9);
				// The query only returns NULL products, so the value is set to null directly
				// instead of being read from column 10.
				appNotification.setProductID(null);

				// Parse ExpiryDate from string
				String expiryDateString = appCursor.getString(11);
				if (expiryDateString != null && !expiryDateString.isEmpty()) {
					Date d = DateUtils.parseDateTime(expiryDateString);
					appNotification.ExpiryDateTime = d;
				} else {
					appNotification.ExpiryDateTime = null;
				}

				appNotification.URL = appCursor.getString(12);

				if (appNotification.getNotificationType().equals("NEWT")) {
					appNotification.NotificationTypeAsText = "New";
				} else if (appNotification.getNotificationType()
						.equals("UPDT")) {
					appNotification.NotificationTypeAsText = "Updated";
				} else if (appNotification.getNotificationType()
						.equals("CANC")) {
					appNotification.NotificationTypeAsText = "Cancelled";
				}

				// add to list
				notifications.add(appNotification);
			}

			// return the collection
			return notifications;
		} finally {
			if (appCursor != null) {
				appCursor.close();
			}
		}
	}


	/**
	 * Returns list of un-acknowledged notifications
	 */
	public static List<Notifications> getUnacknowledgedNotificationsForUser(
			Integer userID) throws ParseException, AppException {
		// create a collection to hold the list of notifications
		List<Notifications> notifications = new ArrayList<>();

		Cursor appCursor = null;

		try {

			// The column order differs from the other finders: 6 is the product description, the
			// dates move to 7 and 8, 10 and 11 come from the appointment, and 12 to 16 hold the
			// remaining notification columns.
			String sqlString = "SELECT\tN.NotificationGuid, N.NotificationAppointmentGuid, N.NotificationDateCreated, ";
			sqlString = sqlString
					+ "N.NotificationType, N.NotificationStatus, N.IsDirty, P.ProductDescription, N.NewDate, "
					+ "N.OriginalDate, N.UserID, A.BookingRef, A.Notes, N.InspectionGUID, N.Description, N.ProductID, N.ExpiryDateTime, N.URL ";

			sqlString = sqlString
					+ "FROM Notifications N ";
			// Both joins are LEFT joins, so a missing product row leaves ProductDescription null
			// rather than dropping the notification.
			sqlString = sqlString
					+ "LEFT JOIN Appointments A ON A.AppointmentGuid = N.NotificationAppointmentGuid ";
			sqlString = sqlString
					+ "LEFT JOIN Products P ON P.ProductId = A.ProductID ";
			// ACKD, REJT and NULL statuses are all excluded here, because <> against NULL is not
			// true.
			sqlString = sqlString
					+ "WHERE (N.UserID IS NULL OR N.UserID = ?) AND (N.NotificationStatus <> 'ACKD' AND N.NotificationStatus <> 'REJT') ";
			// Only notifications whose appointment exists are kept. All-zero-GUID alerts drop out
			// unless an appointment row carries that GUID.
			sqlString = sqlString
					+ "AND N.NotificationAppointmentGuid in (SELECT AppointmentGuid from Appointments) ";
			sqlString = sqlString
					+ "AND (N.ExpiryDateTime IS NULL OR N.ExpiryDateTime > DateTime('now', 'localtime'))";
			appCursor = AutoCheckDatabase.safeRawQuery(sqlString, new String[] {userID.toString()});

			while (appCursor.moveToNext()) {

				Notifications appNotification = new Notifications(false);
				appNotification.setNotificationGUID(UUID.fromString(appCursor
						.getString(0)));

				appNotification
						.setNotificationAppointmentGUID(UUID.fromString(appCursor
								.getString(1)));

				String strDate = appCursor.getString(2);
				if (strDate != null && !strDate.isEmpty()) {
					Date d = DateUtils.parseDateTime(strDate);
					appNotification.setNotificationDateCreated(d);
				} else {
					appNotification.setNotificationDateCreated(null);
				}

				// update the new date from string to Date
				strDate = appCursor.getString(7);
				if (strDate != null && !strDate.isEmpty()) {
					Date d = DateUtils.parseDateTime(strDate);
					appNotification.setNewDate(d);
				} else {
					appNotification.setNewDate(null);
				}

				// update the original date from string to Date
				strDate = appCursor.getString(8);
				if (strDate != null && !strDate.isEmpty()) {
					Date d = DateUtils.parseDateTime(strDate);
					appNotification.setOriginalDate(d);
				} else {
					appNotification.setOriginalDate(null);
				}

				appNotification.setNotificationType(appCursor.getString(3));
				appNotification.setNotificationStatus(appCursor.getString(4));
				appNotification.setIsDirty(appCursor.getInt(5) == 1);

				appNotification.setNotificationType(appCursor.getString(3));
				appNotification.setNotificationStatus(appCursor.getString(4));
				// These three can come back null from the joins, replacing the "" defaults.
				appNotification.ProductDescription = appCursor.getString(6);
				appNotification.BookingRef = appCursor.getString(10);
				appNotification.Notes = appCursor.getString(11);

				String inspectionGUIDString = appCursor.getString(12);
				if (inspectionGUIDString != null && !inspectionGUIDString.isEmpty()) {
					appNotification.InspectionGUID = UUID
							.fromString(inspectionGUIDString);
				} else {
					appNotification.InspectionGUID = null;
					}


				appNotification.Description = appCursor.getString(13);

				// Product is optional in this query, so isNull maps SQL NULL to a null Integer
				// instead of a number.
				appNotification.setProductID(appCursor.isNull(14) ? null : appCursor.getInt(14));

				// Parse ExpiryDate from string
				String expiryDateString = appCursor.getString(15);
				if (expiryDateString != null && !expiryDateString.isEmpty()) {
					Date d = DateUtils.parseDateTime(expiryDateString);
					appNotification.ExpiryDateTime = d;
				} else {
					appNotification.ExpiryDateTime = null;
				}

				appNotification.URL = appCursor.getString(16);

				if (appNotification.getNotificationType().equals("NEWT")) {
					appNotification.NotificationTypeAsText = "New";
				} else if (appNotification.getNotificationType()
						.equals("UPDT")) {
					appNotification.NotificationTypeAsText = "Updated";
				} else if (appNotification.getNotificationType()
						.equals("CANC")) {
					appNotification.NotificationTypeAsText = "Cancelled";
				}

				// add to list
				notifications.add(appNotification);
			}
			// return the collection
			return notifications;
		} finally {
			if (appCursor != null) {
				appCursor.close();
			}
		}
	}

	/**
	 * True only when the appointment GUID's text equals the all-zero GUID, ignoring case. A null
	 * GUID, or any exception from the getter (which is reported through ErrorNotifier), yields
	 * false.
	 */
	private boolean isNotificationAppointmentGUIDANullGUID(){

		try{
			return getNotificationAppointmentGUID() != null ?
					getNotificationAppointmentGUID()
							.toString()
							.equalsIgnoreCase(
									"00000000-0000-0000-0000-000000000000") : false;

		}catch (Exception e) {
			ErrorNotifier.showError(e);
			return false;
		}
	}

	/**
	 * The inverse of the helper, so a null appointment GUID also counts as an appointment creation
	 * or change.
	 */
	public boolean isAcknowledgeAppointmentCreationOrChange() {
		return !isNotificationAppointmentGUIDANullGUID();
	}



	// True for a notification without an appointment that has a product but no inspection
	public boolean isCreateProductAdHocType() {
		return isNotificationAppointmentGUIDANullGUID() && ProductID != null && InspectionGUID == null;
	}

	/**
	 * Together with isCreateProductAdHocType, this splits all-zero-GUID notifications that have a
	 * product by whether an inspection is set. Both read the protected fields directly rather than
	 * through getValue.
	 */
	public boolean isCreateProductOnExistingInspection() {
		return isNotificationAppointmentGUIDANullGUID() && ProductID != null && InspectionGUID != null;
	}

	/**
	 * The inspection is ignored here. This is true exactly when neither product predicate is true
	 * and the helper is true, and it never holds together with
	 * isAcknowledgeAppointmentCreationOrChange.
	 */
	public boolean isSimpleAlertNotification() {
		return isNotificationAppointmentGUIDANullGUID() && ProductID == null;
	}

	/**
	 * The literal sits on the left, so a null type gives "" instead of throwing, and matching
	 * ignores case, so "updt" gives "Updated".
	 */
	public String getNotificationTypeAsTextForUI() {
		String s = "";

		if ("NEWT".equalsIgnoreCase(NotificationType)) {
			s = "New";
		} else if ("UPDT".equalsIgnoreCase(NotificationType)) {
			s = "Updated";
		} else if ("CANC".equalsIgnoreCase(NotificationType)) {
			s = "Cancelled";
		}

		return s;

	}


	@Override
	public String tableName() {
		// Names the table that pairs with updateWhereClause to address this object's row.
		return "Notifications";
	}

	@Override
	public String updateWhereClause() {
		try {
			// Formats the GUID into a quoted equality, for example NotificationGUID = '<guid
			// text>'. A getter AppException is reported and turned into a null clause.
			return String.format("NotificationGUID = '%s'", this
					.getNotificationGUID().toString());
		} catch (AppException e) {
			ErrorNotifier.showError(e);
			return null;
		}
	}


	public UUID getNotificationAppointmentGUID() throws AppException {
		// The cast requires whatever is stored under this key to be a UUID or null.
		return (UUID) getValue("NotificationAppointmentGUID");
	}

	public void setNotificationAppointmentGUID(UUID value) throws AppException {
		setValue("NotificationAppointmentGUID", value);
	}

	public Date getNotificationDateCreated() throws AppException {
		return (Date) getValue("NotificationDateCreated");
	}

	public void setNotificationDateCreated(Date value) throws AppException {
		setValue("NotificationDateCreated", value);
	}

	public UUID getNotificationGUID() throws AppException {
		return (UUID) getValue("NotificationGUID");
	}

	public void setNotificationGUID(UUID value) throws AppException {
		setValue("NotificationGUID", value);
	}

	/**
	 * Reads the same InspectionGUID key that the finders set straight on the field.
	 */
	public UUID getNotificationInspectionGUID() throws AppException {
		return (UUID) getValue("InspectionGUID");
	}

	public String getNotificationDescription() throws AppException {
		return (String) getValue("Description");
	}

	public String getNotificationURL() throws AppException {
		return (String) getValue("URL");
	}

	/**
	 * Returns the product as text, for example 42 becomes "42", or null when there is no product.
	 */
	public String getNotificationproductID() throws AppException {
		Integer productId = (Integer) getValue("ProductID");
		return productId == null ? null : productId.toString();
	}

	public Date getExpiryDate() throws AppException {
		return (Date) getValue("ExpiryDateTime");
	}

	public Integer getNotificationUserID() throws AppException {
		return (Integer) getValue("UserID");
	}

	public Date getNewDate() throws AppException {
		return (Date) getValue("NewDate");
	}

	public void setNewDate(Date value) throws AppException {

		setValue("NewDate", value);
	}

	public String getNotificationStatus() throws AppException {
		return (String) getValue("NotificationStatus");
	}

	public void setNotificationStatus(String value) throws AppException {
		setValue("NotificationStatus", value);
	}

	public String getNotificationType() throws AppException {
		return (String) getValue("NotificationType");
	}

	public void setNotificationType(String value) throws AppException {
		setValue("NotificationType", value);
	}

	public Date getOriginalDate() throws AppException {
		return (Date) getValue("OriginalDate");
	}

	public Integer getProductID() throws AppException {
		return (Integer) getValue("ProductID");
	}

	public void setProductID(Integer value) throws AppException {
		setValue("ProductID", value);
	}

	public void setOriginalDate(Date value) throws AppException {
		setValue("OriginalDate", value);
	}


	/**
	 * Constructor for a Notifications object. If a new <code>Notifications</code> is
	 * to be created, dirty must be set to true else false
	 *
	 * @param dirty
	 *            <code>true if a new Notifications is to created</code>
	 * @throws AppException
	 */
	public Notifications(boolean dirty) throws AppException {
		// The base class receives the dirty flag first. Only a true flag then also sets IsDirty,
		// so loaded rows keep whatever state the base class gives them.
		super(dirty);
		if (dirty)
			setIsDirty(true);
	}

}
