/*
 * Models a contact row of the Contacts table and gives read, search, display and licence checks
 * over it. The static finders run parameterised queries through AutoCheckDatabase.safeRawQuery,
 * build a Contact(false) for each row and fill it from the cursor, closing the cursor in a finally
 * block. Most accessors route through getValue and setValue on the base class, keyed by the
 * property name. The display and licence methods read the fields directly instead.
 * getValueForField, setValueForField and getLengthForField share one set of case-insensitive field
 * names, so code can read, write and size a field from its name alone.
 */
package com.pelsabex.autocheck.model.transactional;

import android.database.Cursor;

import app.util.AppException;
import app.util.ColumnDef;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import com.pelsabex.autocheck.model.referential.Lookup;

import database.AutoCheckDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Editable contact record; tableName and updateWhereClause tell the base class which table and
 * which row it belongs to.
 */
public class Contact extends BaseEditableObject {
	
	/**
	 * The display and licence methods read several of these fields directly, while the named
	 * getters and setters go through getValue and setValue with keys spelled like the fields.
	 */
	protected String Address;
	protected String Address2;
	protected String Address3;
	protected String AfterHoursPhone;
	protected UUID AppointmentGuid;
	protected String City;
	protected UUID CompanyGUID;
	protected String CompanyName;
	protected UUID ContactGUID;
	protected String ContactTypeCode;
	protected String DMSContactID;
	protected Date DateOfBirth;
	protected String DayTimePhone;
	protected String DaytimePhoneExt;
	protected String Email;
	protected String ExternalReference;
	protected String Fax;
	protected String FirstName;
	protected String FullName;
	protected Boolean InActive;
	protected Boolean IsApprovedDebtor;
	/**
	 * Public, unlike the other fields; the constructor sets it to TRUE for a new contact.
	 */
	public Boolean IsDirty;
	protected String LastName;
	protected Date LicenceExpiryDate;
	protected String LicenceNumber;
	protected Integer MemberStatusId;
	protected Integer MemberTypeId;
	protected String Mobile;
	protected String Number;
	protected String PostCode;
	protected String PostalAddress;
	protected String Salutation;
	protected Integer StateID;
	protected String Suburb;
	protected Integer UserID;
	protected String Work;	
	
	/**
	 * A new contact starts dirty and not an approved debtor. A contact built with false, as every
	 * finder here does, leaves both to be filled from the cursor.
	 */
	public Contact(boolean isNew) throws AppException {
		super(isNew);
		
		// Only new objects get these defaults; loaded objects must keep the values read from the
		// database.
		if (isNew) {
			this.setIsDirty(Boolean.TRUE);
			this.setIsApprovedDebtor(Boolean.FALSE);
		}
	}

	/**
	 * Checks whether a list of contacts contains a given Contact
	 */
	public static boolean doesListContainContact(List<Contact> list, Contact contactToCheckFor) {
		try {
			
			for (Contact x : list) {
				
				// Matching is by ContactGUID equality, not object identity, so a freshly loaded
				// copy of a contact already in the list counts as present.
				if (x.getContactGUID().equals(contactToCheckFor.getContactGUID())) {
					return true;
				}
			}
			
			return false;
		} catch (Exception ex) {
			// Any exception during the scan is reported to the user and treated as "not found", so
			// the caller may then add the contact.
			ErrorNotifier.showError(ex);
			return false;
		}
	}
	
	/**
	 * Returns the single contact with this GUID, or null when no row matches; contactGUID must be
	 * non-null because its text is bound as the query argument.
	 */
	public static Contact getContact(UUID contactGUID) throws AppException {		
		Cursor cursor = null;
		
		try {

			// LIMIT 1 keeps only the first row if the GUID is somehow stored twice.
			cursor = AutoCheckDatabase.safeRawQuery("SELECT * FROM Contacts Where  " + "(ContactGUID = ?)  LIMIT 1",
					new String [] { contactGUID.toString() } );
			
			if (cursor.moveToFirst()) {
				Contact contact = new Contact(false);
				contact.populateObjectFromCursor(cursor);
				return contact;
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Returns one active contact of the given type code for the user, or null when either argument
	 * is missing or nothing matches.
	 */
	public static Contact getContactOfTypeForUser(String contactTypeCode, Integer userId) throws AppException {		
		Cursor cursor = null;
		
		try {
			// Both arguments are bound into the query, so the method returns early instead of
			// binding an empty code or calling toString on a null id.
			if (StringUtils.isEmpty(contactTypeCode) 
					|| (userId == null)) {
				return null;
			}
		
			// When several active contacts match, ORDER BY ContactGUID DESC with LIMIT 1 picks the
			// one whose GUID sorts last, so the choice is repeatable for the same data.
			cursor = AutoCheckDatabase.safeRawQuery( 
				"SELECT * from Contacts WHERE InActive = 0 AND ContactTypeCode = ? AND UserId = ? ORDER BY ContactGUID DESC  LIMIT 1",
				new String [] { contactTypeCode, userId.toString() });
			if (cursor.moveToFirst()) {
				Contact contactOfType = new Contact(false);
				contactOfType.populateObjectFromCursor(cursor);
				return contactOfType;
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}	
	
	/**
	 * Returns null for an empty reference, but an empty list when the reference is given and no
	 * active contact carries it; callers must handle both.
	 */
	public static List<Contact> getContactsByExternalReference(String externalRef) throws AppException {		
		List<Contact> contacts = new ArrayList<Contact>();
		Cursor cursor = null;
		
		try {
			
			if (StringUtils.isEmpty(externalRef)) {
				return null;
			}
		
			cursor = AutoCheckDatabase.safeRawQuery( 
				"SELECT * from Contacts WHERE InActive = 0 AND ExternalReference = ?",
				new String [] { externalRef });
			
			// moveToNext on a fresh cursor moves to the first row, so each result row becomes one
			// Contact in query order.
			while (cursor.moveToNext()) {
				Contact contact = new Contact(false);
				contact.populateObjectFromCursor(cursor);
				contacts.add(contact);				
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return contacts;
	}
	
	/**
	 * Builds the appointment's contact list in a fixed order: the appointment's primary contact,
	 * then its location contact, then every contact whose AppointmentGuid points at the
	 * appointment and is not yet in the list by GUID.
	 */
	public static List<Contact> getContactsForAppointment(UUID appointmentGUID) throws AppException {		
		List<Contact> list = new ArrayList<Contact>();
		
		Cursor cursor = null,
		       cursorPC = null;
		
		try {
			String primaryContactGuid, locationContactGuid;
			
			// The primary and location GUIDs live on the Appointments row as text, so they are
			// read first and each is loaded through getContact.
			cursorPC = AutoCheckDatabase.safeRawQuery("SELECT PrimaryContactGuid,  LocationContactGuid FROM Appointments WHERE AppointmentGuid = ?", 
						new String[] { appointmentGUID.toString() });
			
			// If the appointment row is missing, this step is skipped and only contacts linked
			// through AppointmentGuid are returned.
			if (cursorPC.moveToFirst()) {					
				primaryContactGuid = cursorPC.getString(0);
				locationContactGuid = cursorPC.getString(1);
				
				// Null or empty GUID text is skipped; any other text must parse as a UUID or
				// UUID.fromString throws.
				if (primaryContactGuid != null && !primaryContactGuid.isEmpty()) {
					Contact contact = Contact.getContact(UUID.fromString(primaryContactGuid));
					if (contact != null) {
						list.add(contact);
					}
				}
				
				if (locationContactGuid != null && !locationContactGuid.isEmpty()) {
					Contact contact = Contact.getContact(UUID.fromString(locationContactGuid));
					if (contact != null) {
						list.add(contact);
					}
				}
			}
			
		
			// Second query: contacts attached to the appointment through their own AppointmentGuid
			// column.
			cursor = AutoCheckDatabase.safeRawQuery( 
				"SELECT * FROM Contacts WHERE AppointmentGuid = ?",
				new String [] { appointmentGUID.toString() });
			
			while (cursor.moveToNext()) {
				Contact contact = new Contact(false);
				contact.populateObjectFromCursor(cursor);
				// Removes overlap with the primary and location contacts loaded above, so a
				// contact that is both linked and primary appears once, in the primary position.
				if (!doesListContainContact(list, contact)) {
					list.add(contact);
				}
			}
		}
		finally {
			if (cursorPC != null) {
				cursorPC.close();
			}
			if (cursor != null ) {
				cursor.close();
			}
		}
		
		return list;
	}
	

	
	/**
	 * Looks up the display text for the contact type code in the CNTP lookup category, taking the
	 * first match; returns an empty string when there is no code, no lookup row, or the lookup
	 * throws AppException.
	 */
	private String getTypeDescription() {
		String typeDescription = ""; 
		try {
			if (StringUtils.isEmpty(getContactTypeCode())) {
				return ""; 
			}
			// Lookup failures fall to the empty catch below, and typeDescription still holds its
			// initial empty string.
			List<Lookup> lookups = Lookup.getLookupForCategory("CNTP", getContactTypeCode());
			if (lookups.size() == 0) {
				return "";
			}
			typeDescription = lookups.get(0).getLookupValue();
		} catch (AppException ex) {
		}
		return typeDescription;
	}	
	
	/**
	 * Searches the lead contacts matching the given criteria
	 * @param firstName String
	 * @param lastName String
	 * @param phone String
	 * @param address String
	 * @param email String
	 * @param company String
	 * @param recordLimit maximum number of results, ignored if null or not positive
	 * @return Contacts
	 */
	public static List<Contact> searchForLeadContacts(
			String firstName,
			String lastName,
			String phone,
			String address,
			String email, 
			String company, 
			Integer recordLimit) throws AppException 
	{
		// With no criteria the method returns this empty list without querying, so a blank search
		// never lists every lead.
		List<Contact> contacts = new ArrayList<Contact>();
		
		// A criterion counts as absent when StringUtils.isEmpty is true for it; every present
		// criterion narrows the result with AND.
		if (StringUtils.isEmpty(firstName) &&
			StringUtils.isEmpty(lastName) &&
			StringUtils.isEmpty(phone) &&
			StringUtils.isEmpty(address) &&
			StringUtils.isEmpty(email) &&
			StringUtils.isEmpty(company)) {
			return contacts;
		}
		
		// Arguments are appended in the same order as their clauses are joined into sqlStatement,
		// and each ? in the SQL consumes the next argument. A new clause must add its arguments at
		// the matching position.
		ArrayList<String> argList = new ArrayList<String>();
		// Each criterion becomes a contains-match: for firstName "jo" the clause is " AND
		// (FirstName LIKE ?)" and the argument is "%jo%".
		String firstNameClause = StringUtils.isEmpty(firstName) ? "" : " AND  (FirstName LIKE ?) ";
	
		if (firstNameClause.length() > 0) {
			argList.add("%" + firstName + "%");
		}
		
		String lastNameClause = StringUtils.isEmpty(lastName) ? "" : " AND  (LastName LIKE ?) ";
		if (lastNameClause.length() > 0) {
			argList.add("%" + lastName + "%");
		}
		
		// One phone value is tested against three columns, so it adds three identical arguments.
		// For example, lastName "smi" with phone "04" gives arguments "%smi%", "%04%", "%04%",
		// "%04%".
		String phoneClause = StringUtils.isEmpty(phone) ? "" : " AND (DaytimePhone LIKE ? OR Mobile LIKE ? OR Work LIKE ?)";
		if (phoneClause.length() > 0) {
			String usePhone = "%" + phone + "%";
			argList.add(usePhone);
			argList.add(usePhone);
			argList.add(usePhone);
		}
		
		String addressClause = StringUtils.isEmpty(address) ? "" : " AND (Address LIKE ? OR Suburb LIKE ? OR PostCode LIKE ?)";
		if (addressClause.length() > 0) {
			String useAddress = "%" + address + "%";
			argList.add(useAddress);
			argList.add(useAddress);
			argList.add(useAddress);
		}
		
		String emailClause = StringUtils.isEmpty(email) ? "" : " AND (Email LIKE ?)";
		if (emailClause.length() > 0) {
			argList.add("%" + email + "%");
		}
		
		String companyClause = StringUtils.isEmpty(company) ? "" : " AND (CompanyName LIKE ?)";
		if (companyClause.length() > 0) {
			argList.add("%" + company + "%");
		}
		
		// All results are restricted to rows whose ContactTypeCode matches the literal LEAD, with
		// the optional clauses appended after it and results sorted by LastName.
		String sqlStatement = "SELECT DISTINCT * FROM Contacts WHERE ContactTypeCode LIKE 'LEAD' " 
				 + firstNameClause 
				 + lastNameClause
				 + phoneClause
				 + addressClause 
				 + emailClause
				 + companyClause
				 + " ORDER BY LastName";
		
		// The limit is bound as the last argument because LIMIT ? comes after ORDER BY, at the end
		// of the statement; null, zero or negative limits add nothing.
		if (recordLimit != null && recordLimit.intValue() > 0) {
			sqlStatement += " LIMIT ?";
			argList.add(recordLimit.toString());
		}
		

		Cursor cursor = null;
		ArrayList<ColumnDef> columns = null;
		try {
			// The argument list is converted to a String array sized to match, so placeholder and
			// argument counts line up.
			cursor = AutoCheckDatabase.safeRawQuery(
					sqlStatement, 
					argList.toArray(new String[argList.size()]));
		
			if (cursor != null) {
				HashMap<UUID, Boolean> guidDupMap = new HashMap<UUID, Boolean>();
				
				while (cursor.moveToNext()) {
					Contact contact = new Contact(false);
					
					// The column lookup is prepared once from the first row and reused for every
					// later row, since all rows share the cursor's columns.
					if(columns == null)
						columns = contact.prepareObjectPropertyCacheFromCursor(cursor);
					
					contact.populateObjectFromCursor(cursor, columns);
					guidDupMap.put(contact.ContactGUID, Boolean.TRUE);
					contacts.add(contact);
				}
			}	
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return contacts;
	}	
	
	/**
	 * This getter and the similar ones below return whatever getValue holds under the property
	 * name, cast to the declared type.
	 */
	public String getAddress() throws AppException {
			return (String)this.getValue("Address");
	}

	public String getAddress2() throws AppException {
			return (String)this.getValue("Address2");
	}

	public String getAddress3() throws AppException {
			return (String)this.getValue("Address3");
	}

	public String getAfterHoursPhone() throws AppException {
			return (String)this.getValue("AfterHoursPhone");
	}

	public UUID getAppointmentGuid() throws AppException {
			return (UUID)this.getValue("AppointmentGuid");
	}

	public String getCity() throws AppException {
			return (String)this.getValue("City");
	}

	public UUID getCompanyGUID() throws AppException {
			return (UUID)this.getValue("CompanyGUID");
	}

	public String getCompanyName() throws AppException {
			return (String)this.getValue("CompanyName");
	}

	public UUID getContactGUID() throws AppException {
			return (UUID)this.getValue("ContactGUID");
	}

	public String getContactTypeCode() throws AppException {
			return (String)this.getValue("ContactTypeCode");
	}

	public String getDMSContactID() throws AppException {
			return (String)this.getValue("DMSContactID");
	}

	public Date getDateOfBirth() throws AppException {
			return (Date)this.getValue("DateOfBirth");
	}

	public String getDayTimePhone() throws AppException {
			return (String)this.getValue("DayTimePhone");
	}

	public String getDaytimePhoneExt() throws AppException {
			return (String)this.getValue("DaytimePhoneExt");
	}

	public String getEmail() throws AppException {
			return (String)this.getValue("Email");
	}	
	
	public String getExternalReference() throws AppException {
		return (String)this.getValue("ExternalReference");
	}	
	
	public String getFax() throws AppException {
			return (String)this.getValue("Fax");
	}

	public String getFirstName() throws AppException {
			return (String)this.getValue("FirstName");
	}
	
	/**
	 * Builds a multi-line text block for the contact: type, salutation and full name, address
	 * lines, suburb and postcode, city, then the three phone numbers and the DMS id. Each part
	 * appears only when non-empty.
	 */
	public String getFullDescription() {
		String description = "";
		try {
			
			StringBuilder strBuilder = new StringBuilder();
			String contactTypeDescription = this.getTypeDescription();
			// getTypeDescription never returns null here, but it can return an empty string, which
			// suppresses the "Contact Type:" line.
			if (contactTypeDescription != null && !contactTypeDescription.isEmpty()) {
				strBuilder.append(String.format("Contact Type: %s\n", contactTypeDescription));
			} 
			
			if (!StringUtils.isEmpty(this.getFullName())) {
				if (!StringUtils.isEmpty(this.getSalutation())) {
					strBuilder.append(this.getSalutation() + " ");
				}
				strBuilder.append(this.getFullName() + "\n");
			}
			// Address and Address2 share one line whenever either is present. A null part prints
			// as an empty string, so Address "1 Main St" with no Address2 yields "1 Main St " plus
			// a newline.
			if (this.getAddress() != null && !this.getAddress().isEmpty() || 
					(this.getAddress2() != null && !this.getAddress2().isEmpty())) {
				// The same two-part pattern is used for suburb and postcode below.
				strBuilder.append(String.format("%s %s\n", (this.getAddress() == null ? "" : this.getAddress()), (this.getAddress2() == null ? "" : this.getAddress2())));
			}
			
			if (this.getAddress3() != null && !this.getAddress3().isEmpty()) {
				strBuilder.append(this.getAddress3() + "\n");
			}
			
			if (this.getSuburb() != null && !this.getSuburb().isEmpty() || 
				(this.getPostCode() != null && !this.getPostCode().isEmpty())) {
				strBuilder.append(String.format("%s %s\n", (this.getSuburb() == null ? "" : this.getSuburb()), (this.getPostCode() == null ? "" : this.getPostCode())));
			}
			
			if (this.getCity() != null && !this.getCity().isEmpty()) {
				strBuilder.append(this.getCity() + "\n");
			}
			
			if (this.getDayTimePhone() != null && !this.getDayTimePhone().isEmpty()) {
				strBuilder.append(this.getDayTimePhone() + "\n");
			}
			
			if (this.getWork() != null && !this.getWork().isEmpty()) {
				strBuilder.append(this.getWork() + "\n");
			}
			
			if (this.getMobile() != null && !this.getMobile().isEmpty()) {
				strBuilder.append(this.getMobile() + "\n");
			}
			
			// The DMS id is appended last with no trailing newline.
			if (!StringUtils.isEmpty(this.getDMSContactID())) {
				strBuilder.append(this.getDMSContactID());
			}
			
			// description is assigned only here, so an AppException from any getter above makes
			// the method return an empty string rather than partial text.
			description = strBuilder.toString();
			
		} catch (AppException e) {
			// ignore
		}
		
		return description;
	}
	
	public String getFullName() throws AppException {
		return (String)this.getValue("FullName");
	}

	/**
	 * Reads the fields directly and always includes the comma. LastName "Lee" and FirstName "Ann"
	 * give "Lee, Ann", and a contact with neither name gives ", ".
	 */
	public String getFullNameForDisplay() {
		return  (StringUtils.isEmpty(LastName) ? "" : LastName) + ", " + (StringUtils.isEmpty(FirstName) ? "" : FirstName);
	}	
	
	public Boolean getInActive() throws AppException {
			return (Boolean)this.getValue("InActive");
	}
	
	public Boolean getIsApprovedDebtor() throws AppException {
			return (Boolean)this.getValue("IsApprovedDebtor");
	}

	public String getLastName() throws AppException {
			return (String)this.getValue("LastName");
	}	

	/**
	 * Returns a length for each named field, matched case-insensitively. Any name not listed,
	 * including MemberStatusId, MemberTypeId and IsApprovedDebtor, falls to the final default of
	 * 50.
	 */
	public int getLengthForField(String FieldName) {
		if (FieldName.equalsIgnoreCase("FullName")) return 100;
		else if (FieldName.equalsIgnoreCase("CompanyName")) return 100;
		else if (FieldName.equalsIgnoreCase("Address")) return 150;
		else if (FieldName.equalsIgnoreCase("City")) return 50;
		else if (FieldName.equalsIgnoreCase("PostalAddress")) return 150;
		else if (FieldName.equalsIgnoreCase("DayTimePhone")) return 50;
		else if (FieldName.equalsIgnoreCase("DaytimePhoneExt")) return 50;
		else if (FieldName.equalsIgnoreCase("AfterHoursPhone")) return 25;
		else if (FieldName.equalsIgnoreCase("Mobile")) return 25;
		else if (FieldName.equalsIgnoreCase("Fax")) return 25;
		else if (FieldName.equalsIgnoreCase("Work")) return 25;
		else if (FieldName.equalsIgnoreCase("Email")) return 100;
		else if (FieldName.equalsIgnoreCase("Number")) return 50;
		else if (FieldName.equalsIgnoreCase("ContactTypeCode")) return 4;
		else if (FieldName.equalsIgnoreCase("Address2")) return 80;
		else if (FieldName.equalsIgnoreCase("Address3")) return 50;
		else if (FieldName.equalsIgnoreCase("Suburb")) return 50;
		else if (FieldName.equalsIgnoreCase("State")) return 50;
		else if (FieldName.equalsIgnoreCase("PostCode")) return 20;
		else if (FieldName.equalsIgnoreCase("Salutation")) return 20;
		else if (FieldName.equalsIgnoreCase("LicenceNumber")) return 50;
		else if (FieldName.equalsIgnoreCase("FirstName")) return 100;
		else if (FieldName.equalsIgnoreCase("LastName")) return 100;
		else return 50;
	}

	public Date getLicenceExpiryDate() throws AppException {
			return (Date)this.getValue("LicenceExpiryDate");
	}	
	
	/**
	 * Returns null when there is no expiry date. Otherwise it formats the date as a four-digit
	 * year, two-digit month and two-digit day separated by slashes.
	 */
	public String getLicenceExpiryDateForDisplay() {
		if (this.LicenceExpiryDate == null) {
			return null;
		}
		// A new SimpleDateFormat is built per call, so no formatter instance is shared between
		// callers.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		return dateFormat.format(LicenceExpiryDate);
	}
	
	public String getLicenceNumber() throws AppException {
			return (String)this.getValue("LicenceNumber");
	}

	/**
	 * Summary for search result lists, built from the fields directly. The name comes first, or
	 * "unknown name" when both parts are empty. Each further non-empty value follows on its own
	 * labelled line.
	 */
	public String getLongDescriptionForSearchResults() {
		String description = "";
		if (StringUtils.isEmpty(this.FirstName) && StringUtils.isEmpty(this.LastName)) {
			description = "unknown name";
		} else {
			// The ternary covers only the first name and its trailing space. FirstName "Ann" with
			// LastName "Lee" gives "Ann Lee", while FirstName "Ann" alone gives "Ann ".
			description = this.FirstName == null ? "" : this.FirstName + " ";
			description += (this.LastName == null ? "" : this.LastName);
		}
		
		if (!StringUtils.isEmpty(this.CompanyName)) {
			description += "\n" + this.CompanyName;
		}
		
		if (!StringUtils.isEmpty(this.Address)) {
			description += "\nAddress: " + this.Address;
		}
		
		if (!StringUtils.isEmpty(this.Suburb)) {
			description += "\nSuburb: " + this.Suburb;
		}
		
		if (!StringUtils.isEmpty(this.PostCode)) {
			description += "\nPostCode: " + this.PostCode;
		}
		
		if (!StringUtils.isEmpty(this.DayTimePhone)) {
			description += "\nPhone: " + this.DayTimePhone;
		}
		
		if (!StringUtils.isEmpty(this.Work)) {
			description += "\nWork: " + this.Work;
		}
		
		if (!StringUtils.isEmpty(this.Mobile)) {
			description += "\nMobile: " + this.Mobile;
		}
		
		if (!StringUtils.isEmpty(this.Email)) {
			description += "\nEmail: " + this.Email;
		}
		if (!StringUtils.isEmpty(this.DMSContactID)) {
			description += "\nDMS: " + this.DMSContactID;
		}
		return description;
	}

	public Integer getMemberStatusId() throws AppException {
			return (Integer)this.getValue("MemberStatusId");
	}

	public Integer getMemberTypeId() throws AppException {
			return (Integer)this.getValue("MemberTypeId");
	}

	public String getMobile() throws AppException {
			return (String)this.getValue("Mobile");
	}

	public String getNumber() throws AppException {
			return (String)this.getValue("Number");
	}

	public String getPostCode() throws AppException {
			return (String)this.getValue("PostCode");
	}

	public String getPostalAddress() throws AppException {
			return (String)this.getValue("PostalAddress");
	}

	public String getSalutation() throws AppException {
			return (String)this.getValue("Salutation");
	}

	public String getState() throws AppException {
			return (String)this.getValue("State");
	}

	public Integer getStateID() throws AppException {
			return (Integer)this.getValue("StateID");
	}

	public String getSuburb() throws AppException {
			return (String)this.getValue("Suburb");
	}

	public Integer getUserID() throws AppException {
			return (Integer)this.getValue("UserID");
	}

	/**
	 * String form of a field chosen by case-insensitive name, the read side of setValueForField.
	 * Unknown names return an empty string.
	 */
	public String getValueForField(String FieldName)
			throws AppException {
		// The salutation, when present, is prefixed with a space: Salutation "Dr" and FullName
		// "Ann Lee" give "Dr Ann Lee".
		if (FieldName.equalsIgnoreCase("FullName")) {
			return StringUtils.isEmpty(this.getSalutation()) ? this.getFullName() 
					: String.format("%s %s", this.getSalutation(), this.getFullName());
		}
		else if (FieldName.equalsIgnoreCase("CompanyName")) return this.getCompanyName();
		else if (FieldName.equalsIgnoreCase("Address")) return this.getAddress();
		else if (FieldName.equalsIgnoreCase("City")) return this.getCity();
		else if (FieldName.equalsIgnoreCase("PostalAddress")) return this.getPostalAddress();
		else if (FieldName.equalsIgnoreCase("DayTimePhone")) return this.getDayTimePhone();
		else if (FieldName.equalsIgnoreCase("DaytimePhoneExt")) return this.getDaytimePhoneExt();
		else if (FieldName.equalsIgnoreCase("AfterHoursPhone")) return this.getAfterHoursPhone();
		else if (FieldName.equalsIgnoreCase("Mobile")) return this.getMobile();
		else if (FieldName.equalsIgnoreCase("Fax")) return this.getFax();
		else if (FieldName.equalsIgnoreCase("Work")) return this.getWork();
		else if (FieldName.equalsIgnoreCase("Email")) return this.getEmail();
		else if (FieldName.equalsIgnoreCase("Number")) return this.getNumber();
		else if (FieldName.equalsIgnoreCase("MemberStatusId")) {
			// Id fields are shown as their lookup text, and a null id gives an empty string
			// instead of a lookup call. IsApprovedDebtor below is rendered as "1" or "0".
			return getMemberStatusId() != null ? Lookup.getValue(getMemberStatusId()) : "";		
		}
		else if (FieldName.equalsIgnoreCase("MemberTypeId")) {
			return getMemberTypeId() != null ? Lookup.getValue(getMemberTypeId()) : "";		
		}
		else if (FieldName.equalsIgnoreCase("IsApprovedDebtor")) return this.getIsApprovedDebtor() ? "1" : "0";
		else if (FieldName.equalsIgnoreCase("ContactTypeCode")) return this.getContactTypeCode();
		else if (FieldName.equalsIgnoreCase("Address2")) return this.getAddress2();
		else if (FieldName.equalsIgnoreCase("Address3")) return this.getAddress3();
		else if (FieldName.equalsIgnoreCase("Suburb")) return this.getSuburb();
		else if (FieldName.equalsIgnoreCase("State")) {
			// The name "State" reads StateID and shows its lookup text. setValueForField, by
			// contrast, expects an Integer id under "State".
			return getStateID() != null ? Lookup.getValue(getStateID()) : "";		
		}
		else if (FieldName.equalsIgnoreCase("PostCode")) return this.getPostCode();
		else if (FieldName.equalsIgnoreCase("Salutation")) return this.getSalutation();
		else if (FieldName.equalsIgnoreCase("LicenceNumber")) return this.getLicenceNumber();
		else if (FieldName.equalsIgnoreCase("FirstName")) return this.getFirstName();
		else if (FieldName.equalsIgnoreCase("LastName")) return this.getLastName();
		else return "";
	}

	public String getWork() throws AppException {
			return (String)this.getValue("Work");
	}

	/**
	 * Has Valid Licence
	 * 
	 * First checks whether the Contact record itself carries a licence number
	 * with an unexpired expiry date. If not, checks for an active, primary
	 * ContactLicence record of this contact with a licence number and an
	 * expiry date in the future.
	 * 
	 * @return true or false according to the criteria above.
	 */
	public Boolean hasValidLicence() {
		// ret stays false if the count query throws, so any failure reads as "no valid licence".
		boolean                  ret = false;

		// Check for valid licence details on the Contact object.
		ret = tempOldModeAreLicenceDetailsOnContactValid();
		// A licence held on the contact itself short-circuits the query, so no ContactLicence
		// lookup runs in that case.
		if (ret)
			return true;
			
		// Otherwise query for any associated ContactLicence.
		Cursor                   cursor = null;
		try {		
			// The expiry comparison is done in SQL against the text from DateUtils.formatNow,
			// bound as the second argument after the contact GUID.
			String sql = 
				"SELECT Count(*) FROM ContactLicence " +
					"WHERE InActive = 0 " +
					"AND IsPrimary = 1 " +
					"AND LicenceNumber IS NOT NULL AND LicenceNumber != '' " +
					"AND ContactGuid = ? " +
					"AND LicenceExpiryDate > ?";		
			// Reads the ContactGUID field directly, and its text is bound to the ContactGuid
			// placeholder.
			cursor = AutoCheckDatabase.safeRawQuery(	
				sql, new String [] { ContactGUID.toString(), DateUtils.formatNow() });			
			if (cursor.moveToFirst()) {				
				// Count(*) always yields one row, and any count above zero means at least one
				// qualifying licence exists.
				ret = (cursor.getInt(0) > 0);
			}
		} 
		catch (Exception ex) {
			// The error is shown to the user and the method still returns false rather than
			// throwing.
			ErrorNotifier.showError(ex);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ret;
	}
	
	/*
	 * hasValidLicenceForOptionalInspection
	 * 
	 * Checks for an active, primary, unexpired ContactLicence record of this
	 * contact that belongs to the given inspection, or to no inspection when
	 * the given GUID is null.
	 */
	public boolean hasValidLicenceForOptionalInspection(UUID checklistForInspectionGUID) {
		// Without a GUID there is nothing to bind to ContactGuid, so the answer is false without a
		// query.
		if (ContactGUID == null) {
			return false;
		}
		
		boolean                  ret = false;
		Cursor                   cursor = null;
		try {
			String sql =
				checklistForInspectionGUID == null ?
					// Case 1: licences not linked to any inspection
					"SELECT Count(*) FROM ContactLicence " + 
						"WHERE InActive = 0 " +
						"AND IsPrimary = 1 " + 
						"AND LicenceNumber IS NOT NULL AND LicenceNumber != '' " + 
						"AND ContactGuid = ? " + 
						"AND InspectionGuid IS NULL " +
						"AND LicenceExpiryDate > ?"
					:
					// Case 2: licences linked to the given inspection
					"SELECT Count(*) FROM ContactLicence " + 
						"WHERE InActive = 0 " +
						"AND IsPrimary = 1 " + 
						"AND LicenceNumber IS NOT NULL AND LicenceNumber != '' " + 
						"AND ContactGuid = ? " + 
						"AND InspectionGuid = ? " +
						"AND LicenceExpiryDate > ?";
		
			// The argument array must follow the chosen SQL. Case 1 binds GUID then now; case 2
			// binds GUID, inspection GUID, then now, matching its three placeholders in order.
			cursor = checklistForInspectionGUID == null ?
				AutoCheckDatabase.safeRawQuery(	sql, new String [] {
						ContactGUID.toString(), DateUtils.formatNow() } ) :
				AutoCheckDatabase.safeRawQuery(	sql, new String [] { 
						ContactGUID.toString(),
						checklistForInspectionGUID.toString(),
						DateUtils.formatNow() });			
			if (cursor.moveToFirst()) {				
				ret = (cursor.getInt(0) > 0);
			}
		} 
		catch (Exception ex) {
			ErrorNotifier.showError(ex);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return ret;
	}
	
	public void setAddress(String value) throws AppException {
		this.setValue("Address", value);
	}

	public void setAddress2(String value) throws AppException {
		this.setValue("Address2", value);
	}

	public void setAddress3(String value) throws AppException {
		this.setValue("Address3", value);
	}

	public void setAfterHoursPhone(String value) throws AppException {
		this.setValue("AfterHoursPhone", value);
	}

	public void setAppointmentGuid(UUID value) throws AppException {
		this.setValue("AppointmentGuid", value);
	}

	public void setCity(String value) throws AppException {
		this.setValue("City", value);
	}

	public void setCompanyGUID(UUID value) throws AppException {
		this.setValue("CompanyGUID", value);
	}

	public void setCompanyName(String value) throws AppException {
		this.setValue("CompanyName", value);
	}

	public void setContactGUID(UUID value) throws AppException {
		this.setValue("ContactGUID", value);
	}

	public void setContactTypeCode(String value) throws AppException {
		this.setValue("ContactTypeCode", value);
	}
	
	public void setDMSContactID(String value) throws AppException {
		this.setValue("DMSContactID", value);
	}	

	public void setDateOfBirth(Date value) throws AppException {
		this.setValue("DateOfBirth", value);
	}

	public void setDayTimePhone(String value) throws AppException {
		this.setValue("DayTimePhone", value);
	}

	public void setDaytimePhoneExt(String value) throws AppException {
		this.setValue("DaytimePhoneExt", value);
	}

	public void setEmail(String value) throws AppException {
		this.setValue("Email", value);
	}	
	
	public void setExternalReference(String value) throws AppException {
		this.setValue("ExternalReference", value);
	}	

	public void setFax(String value) throws AppException {
		this.setValue("Fax", value);
	}

	public void setFirstName(String value) throws AppException {
		this.setValue("FirstName", value);
	}

	public void setFullName(String value) throws AppException {
		this.setValue("FullName", value);
	}

	public void setIsApprovedDebtor(Boolean value) throws AppException {
		this.setValue("IsApprovedDebtor", value);
	}

	public void setLastName(String value) throws AppException {
		this.setValue("LastName", value);
	}	

	public void setLicenceExpiryDate(Date value) throws AppException {
		this.setValue("LicenceExpiryDate", value);
	}
		
	/**
	 * Parses a date string with DateUtils.parseDate and stores it as the licence expiry date.
	 */
	public void setLicenceExpiryFromDateAsString(String value) {

		try {
			// If parsing or storing throws, the exception is discarded and the stored expiry date
			// is left unchanged, with no error returned to the caller.
			Date dt = DateUtils.parseDate(value);
			this.setValue("LicenceExpiryDate", dt);
		} catch (Exception ex) {
		}
	}
	
	public void setLicenceNumber(String value) throws AppException {
		this.setValue("LicenceNumber", value);
	}

	public void setMemberStatusId(Integer value) throws AppException {
		this.setValue("MemberStatusId", value);
	}

	public void setMemberTypeId(Integer value) throws AppException {
		this.setValue("MemberTypeId", value);
	}

	public void setMobile(String value) throws AppException {
		this.setValue("Mobile", value);
	}

	public void setNumber(String value) throws AppException {
			this.setValue("Number", value);
	}

	public void setPostCode(String value) throws AppException {
		this.setValue("PostCode", value);
	}

	public void setPostalAddress(String value) throws AppException {
		this.setValue("PostalAddress", value);
	}

	public void setSalutation(String value) throws AppException {
		this.setValue("Salutation", value);
	}

	public void setState(String value) throws AppException {
		this.setValue("State", value);
	}

	public void setStateID(Integer value) throws AppException {
		this.setValue("StateID", value);
	}

	public void setSuburb(String value) throws AppException {
		this.setValue("Suburb", value);
	}

	public void setUserID(Integer value) throws AppException {
		this.setValue("UserID", value);
	}

	/**
	 * Write side of getValueForField, matched case-insensitively. The value is cast to the
	 * property's type, so a wrong runtime type throws ClassCastException, and unknown names are
	 * ignored.
	 */
	public void setValueForField(String fieldName, Object value)
			throws AppException {
		// IsApprovedDebtor below takes the text form, true only for "1" in any case and false for
		// any other string, mirroring the "1"/"0" output of getValueForField. "State" takes an
		// Integer and stores it as StateID.
		if (fieldName.equalsIgnoreCase("FullName")) this.setFullName((String)value);
		else if (fieldName.equalsIgnoreCase("CompanyName")) this.setCompanyName((String)value);
		else if (fieldName.equalsIgnoreCase("Address")) this.setAddress((String)value);
		else if (fieldName.equalsIgnoreCase("City")) this.setCity((String)value);
		else if (fieldName.equalsIgnoreCase("PostalAddress")) this.setPostalAddress((String)value);
		else if (fieldName.equalsIgnoreCase("DayTimePhone")) this.setDayTimePhone((String)value);
		else if (fieldName.equalsIgnoreCase("DaytimePhoneExt")) this.setDaytimePhoneExt((String)value);
		else if (fieldName.equalsIgnoreCase("AfterHoursPhone")) this.setAfterHoursPhone((String)value);
		else if (fieldName.equalsIgnoreCase("Mobile")) this.setMobile((String)value);
		else if (fieldName.equalsIgnoreCase("Fax")) this.setFax((String)value);
		else if (fieldName.equalsIgnoreCase("Work")) this.setWork((String)value);
		else if (fieldName.equalsIgnoreCase("Email")) this.setEmail((String)value);
		else if (fieldName.equalsIgnoreCase("Number")) this.setNumber((String)value);
		else if (fieldName.equalsIgnoreCase("MemberStatusId")) this.setMemberStatusId((Integer)value);
		else if (fieldName.equalsIgnoreCase("MemberTypeId")) this.setMemberTypeId((Integer)value);
		else if (fieldName.equalsIgnoreCase("IsApprovedDebtor")) this.setIsApprovedDebtor(((String)value).equalsIgnoreCase("1"));
		else if (fieldName.equalsIgnoreCase("ContactTypeCode")) this.setContactTypeCode((String)value);
		else if (fieldName.equalsIgnoreCase("Address2")) this.setAddress2((String)value);
		else if (fieldName.equalsIgnoreCase("Address3")) this.setAddress3((String)value);
		else if (fieldName.equalsIgnoreCase("Suburb")) this.setSuburb((String)value);
		else if (fieldName.equalsIgnoreCase("State")) this.setStateID((Integer)value);
		else if (fieldName.equalsIgnoreCase("PostCode")) this.setPostCode((String)value);
		else if (fieldName.equalsIgnoreCase("Salutation")) this.setSalutation((String)value);
		else if (fieldName.equalsIgnoreCase("LicenceNumber")) this.setLicenceNumber((String)value);
		else if (fieldName.equalsIgnoreCase("FirstName")) this.setFirstName((String)value);
		else if (fieldName.equalsIgnoreCase("LastName")) this.setLastName((String)value);
	}

	public void setWork(String value) throws AppException {
		this.setValue("Work", value);
	}

	/**
	 * Names the table that the base class works on for this object, the same Contacts table the
	 * queries above read.
	 */
	@Override
	public String tableName() {
		return "Contacts";
	}
	
	/**
	 * Indicates if the Contact record has both a LicenceNumber and a
	 * LicenceExpiryDate that is not in the past.
	 * 
	 * @return true or false
	 */
	public boolean tempOldModeAreLicenceDetailsOnContactValid() {
		// Valid only when a licence number is present and the expiry date is now or later. Unlike
		// the SQL in hasValidLicence, which requires a strictly later expiry, an expiry equal to
		// the current instant passes here.
		if (!StringUtils.isEmpty(LicenceNumber) 
				&& (LicenceExpiryDate != null && !LicenceExpiryDate.before(new Date()))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Rebuilds FullName from the first and last names, putting a space between them only when both
	 * are present. "Ann" and "Lee" give "Ann Lee", "Ann" alone gives "Ann", and neither gives an
	 * empty string.
	 */
	public void updateFullNameFromFirstAndLastNames() {
		try{
			// Any exception from the getters or the setter is discarded, leaving FullName as it
			// was.
			this.setFullName(String.format("%s%s%s",
				StringUtils.isEmpty(this.getFirstName()) ? "" : this.getFirstName(),
				StringUtils.isEmpty(this.getFirstName()) || StringUtils.isEmpty(this.getLastName()) ? "" : " ",
				StringUtils.isEmpty(this.getLastName()) ? "" : this.getLastName()));
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Supplies the condition that selects this contact's row by GUID for the base class. It
	 * returns null, after showing the error, when the GUID cannot be read.
	 */
	@Override
	public String updateWhereClause() {
		try {
			// The GUID is embedded in single quotes, giving text of the form ContactGUID =
			// '<guid>'.
			return String.format("ContactGUID = '%s'", this.getContactGUID().toString());	
		} catch (AppException ex) {
			ErrorNotifier.showError(ex);
			return null;
		}
	}
}
