/*
 * Represents one row of the VehicleDescriptions table, with getters that read column values by
 * name through getValue and cast them. Static finders run SQL through AutoCheckDatabase and either
 * return LookupOption lists that narrow the choice from make to model to year, or build
 * VehicleDescription objects, one per cursor row, through populateObjectFromCursor. Every finder
 * closes its cursor in a finally block. buildAFullDescription turns the stored ids into readable
 * text through VehicleTypes and Lookup. VIN lookup works in two stages: a SQL LIKE prefilter, then
 * a per-character check in Java.
 */
package com.pelsabex.autocheck.model.referential;

import dialogs.LookupOption;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import database.AutoCheckDatabase;
import app.util.AppException;
import app.util.DateUtils;
import app.util.StringUtils;

public class VehicleDescription extends ReadOnlyBaseObject {
	/**
	 * Skips empty input. It adds a single space first only when the builder already has text that
	 * does not end in a newline. Example: "A" then "B" gives "A B", and appending "C" to "A B\n"
	 * gives "A B\nC" with no leading space.
	 */
	private void appendStringToSB(final String strToAppend, final StringBuilder sb) {
		if (StringUtils.isEmpty(strToAppend) == false) {
			if (sb.toString().length() > 0) {
				if (sb.toString().endsWith("\n") == false) {
					sb.append(" ");
				}
			}
			
			sb.append(strToAppend);
		}
	}

	@Override
	public String tableName() {
		return "VehicleDescriptions";
	}
	
	/**
	 * The getters below read values by column name through getValue rather than from these fields.
	 */
	protected Integer BodyTypeID;
	protected Integer BuildMonthID;
	protected Integer BuildYearID;
	protected java.util.Date DateDiscontinued;
	protected java.util.Date DateIntroduced;
	protected Integer DriveID;
	protected Integer EnCylindersID;
	protected Integer EngineSizeID;
	protected String ExternalCode;
	protected Integer FuelMainID;
	protected Integer FuelSystemID;
	protected String FullDescription;
	protected Integer GearLocationID;
	protected Integer MakeID;
	protected Integer ModelID;
	protected Integer NumDoorsID;
	protected String OptionalFeatures;
	protected Integer SeatsID;
	protected String SourceCode;
	protected String StandardFeatures;
	protected Integer TransGearsID;
	protected Integer TypeTransID;
	protected String VINMask;
	protected Integer VariantID;
	protected Integer VehicleClassificationID;
	protected Integer YearID;

	/**
	 * Builds two lines of text. The first holds the make, model and variant names, the door count
	 * with a "dr" suffix, the gear count with a "sp" suffix, and the transmission type. The second
	 * holds the engine size, body type, fuel, drive, and the introduced and discontinued
	 * month/year. Empty pieces are skipped by appendStringToSB.
	 */
	public String buildAFullDescription()  throws AppException {
		final StringBuilder sb = new StringBuilder();
		appendStringToSB(VehicleTypes.getDescriptionForId(this.getMakeID().intValue()), sb);
		appendStringToSB(VehicleTypes.getDescriptionForId(this.getModelID().intValue()), sb);
		appendStringToSB(VehicleTypes.getDescriptionForId(this.getVariantID().intValue()), sb);
		
		// Both checks are needed because String.format("%sdr", null) would produce the text
		// "nulldr" instead of leaving the piece out.
		if (this.getNumDoorsID() != null && Lookup.getValue(this.getNumDoorsID()) != null) {
			appendStringToSB(String.format("%sdr", Lookup.getValue(this.getNumDoorsID())), sb);
		}
		
		if (this.getTransGearsID() != null && Lookup.getValue(this.getTransGearsID()) != null) {
			appendStringToSB(String.format("%ssp", Lookup.getValue(this.getTransGearsID())), sb);
		}
		
		appendStringToSB(Lookup.getValue(this.getTypeTransID()), sb);
		// The builder does not end in a newline at this point, so a space is added before "\n";
		// for example, "A B" becomes "A B \n", and the next piece then starts the line with no
		// space.
		appendStringToSB("\n", sb);
		appendStringToSB(Lookup.getValue(this.getEngineSizeID()), sb);
		appendStringToSB(Lookup.getValue(this.getBodyTypeID()), sb);
		appendStringToSB(Lookup.getValue(this.getFuelMainID()), sb);
		appendStringToSB(Lookup.getValue(this.getDriveID()), sb);
		
		if (this.getDateIntroduced() != null) {
			// Each date is formatted with the month/year pattern MM/yyyy and added only when it is
			// present.
			appendStringToSB(String.format("Introduced %s", DateUtils.formatWithPattern("MM/yyyy", this.getDateIntroduced())), sb);
		}
		
		if (this.getDateDiscontinued() != null) {
			appendStringToSB(String.format("Discontinued %s", DateUtils.formatWithPattern("MM/yyyy", this.getDateDiscontinued())), sb);
		}
		
		return sb.toString();
	}
	
	/**
	 * Lists only VehicleTypes rows whose id is used as MakeID by at least one description and
	 * whose InActive is 0, sorted by name. Each option is built from the name and the id converted
	 * to text, in that order.
	 */
	public static List<LookupOption> getAllMakes() {
		final List<LookupOption> makes = new ArrayList<LookupOption>();
		
		Cursor cursor = null;
		try {
			String sql = "SELECT VehicleTypeID, VehicleDescription FROM VehicleTypes WHERE VehicleTypeID in (SELECT Distinct MAKEID From VehicleDescriptions) AND  InActive = 0  Order BY VehicleDescription";
			cursor = AutoCheckDatabase.rawQuery(sql);
			
			while (cursor.moveToNext()) {
				final LookupOption lk = new LookupOption(cursor.getString(1), String.valueOf(cursor.getInt(0)));
				makes.add(lk);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return makes;
	}

	/**
	 * Returns each model id used with this make once, joined to VehicleTypes for its name and
	 * sorted by that name.
	 */
	public static List<LookupOption> getAllModelsForMake(final int makeId) {
		final List<LookupOption> makes = new ArrayList<LookupOption>();
		
		Cursor cursor = null;
		try {
			String sql = "SELECT Distinct ModelID, vt.VehicleDescription " +
			                       " FROM VehicleDescriptions vd" +
			                       " INNER JOIN VehicleTypes vt on vd.ModelID = vt.VehicleTypeID" +
	                               " WHERE MakeID = ? ORDER BY vt.VehicleDescription";
			
			cursor = AutoCheckDatabase.safeRawQuery(sql, new String[] {String.valueOf(makeId)});
			
			while (cursor.moveToNext()) {
				final LookupOption lk = new LookupOption(cursor.getString(1), String.valueOf(cursor.getInt(0)));
				makes.add(lk);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return makes;
	}
	
	public static List<LookupOption> getAllYearsForMakeAndModel(final int makeId, final int modelId) {
		final List<LookupOption> makes = new ArrayList<LookupOption>();
		
		// "1960" is the default passed to the settings store for when no MinAllowedVehicleYear
		// value is given.
		String minYear = SystemSettingsStore.getStringSetting("MinAllowedVehicleYear", "1960");
		
		Cursor cursor = null;
		try {
			// The year filter compares LookupValue with minYear, which is bound as text. For
			// four-digit years, text order and numeric order agree, so for example "1995" >=
			// "1960" holds either way. Results follow the lookup's ordinal, not the year text.
			String sql = "SELECT Distinct vd.YearID, lv.LookupValue   FROM VehicleDescriptions vd " + 
					" INNER JOIN VehicleTypes vt on vd.ModelID = vt.VehicleTypeID " + 
					" INNER JOIN LookupValues lv on vd.YearID = lv.LookupID  WHERE vd.MakeID = ? and vd.ModelID = ? and lv.LookupValue >= ? ORDER BY lv.ordinal";
			cursor = AutoCheckDatabase.safeRawQuery(sql, new String[] {String.valueOf(makeId), 
													String.valueOf(modelId), minYear});
			
			while (cursor.moveToNext()) {
				final LookupOption lk = new LookupOption(cursor.getString(1), String.valueOf(cursor.getInt(0)));
				makes.add(lk);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return makes;
	}

	/**
	 * String.valueOf turns a null sourceCode into the text "null", so it is bound as that string
	 * rather than as SQL NULL.
	 */
	public static List<VehicleDescription> getAllVehiclesForSourceCode(final String sourceCode) {
		final List<VehicleDescription> VehicleDescriptions = new ArrayList<VehicleDescription>();
		
		Cursor cursor = null;
		try {
			String sql = "SELECT * FROM VehicleDescriptions WHERE SourceCode = ?";
			
			cursor = AutoCheckDatabase.safeRawQuery(sql, new String[] {String.valueOf(sourceCode)});
			while (cursor.moveToNext()) {
				final VehicleDescription vd = new VehicleDescription();
				vd.populateObjectFromCursor(cursor);
				VehicleDescriptions.add(vd);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return VehicleDescriptions;
	}
	
	/**
	 * Compares the first 11 characters of the given string, one by one, against each row's stored
	 * mask; a '_' in the stored mask accepts any character at that position. SQLite substr is
	 * 1-based while Java substring is 0-based, so substr(vinmask, 1, 1) pairs with substring(0,1).
	 * An input shorter than 11 characters makes substring throw before any query runs.
	 */
	public static List<VehicleDescription> getAllVehiclesForVinMask(final String vinMask) {
		final List<VehicleDescription> vdList = new ArrayList<VehicleDescription>();
		
		Cursor cursor = null;
		try {
			String sql = "Select * from vehicledescriptions where " +
									   " (substr(vinmask, 1, 1) = ? OR substr(vinmask, 1, 1) = '_')" +
									   " AND (substr(vinmask, 2, 1) = ? OR substr(vinmask, 2, 1) = '_')" +
									   " AND (substr(vinmask, 3, 1) = ? OR substr(vinmask, 3, 1) = '_')" +
									   " AND (substr(vinmask, 4, 1) = ? OR substr(vinmask, 4, 1) = '_')" +
									   " AND (substr(vinmask, 5, 1) = ? OR substr(vinmask, 5, 1) = '_')" +
									   " AND (substr(vinmask, 6, 1) = ? OR substr(vinmask, 6, 1) = '_')" +
									   " AND (substr(vinmask, 7, 1) = ? OR substr(vinmask, 7, 1) = '_')" +
									   " AND (substr(vinmask, 8, 1) = ? OR substr(vinmask, 8, 1) = '_')" +
									   " AND (substr(vinmask, 9, 1) = ? OR substr(vinmask, 9, 1) = '_')" +
									   " AND (substr(vinmask, 10, 1) = ? OR substr(vinmask, 10, 1) = '_')" +
									   " AND (substr(vinmask, 11, 1) = ? OR substr(vinmask, 11, 1) = '_')";
			final String[] vinChars = new String[] {
					        vinMask.substring(0,1), vinMask.substring(1,2), vinMask.substring(2,3), vinMask.substring(3,4), 
					        vinMask.substring(4,5), vinMask.substring(5,6), vinMask.substring(6,7), vinMask.substring(7,8),
					        vinMask.substring(8,9), vinMask.substring(9,10), vinMask.substring(10,11)};
			
			cursor = AutoCheckDatabase.safeRawQuery(sql, vinChars);
			while (cursor.moveToNext()) {
				final VehicleDescription vd = new VehicleDescription();
				vd.populateObjectFromCursor(cursor);
				vdList.add(vd);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return vdList;
	}

	/**
	 * Samples one arbitrary row and treats the whole table as dated if that row's DateIntroduced
	 * is non-empty. An empty table gives false.
	 */
	public static boolean useDateRange() {
		Cursor cursor = null;
		try {
			cursor = AutoCheckDatabase.rawQuery("SELECT DateIntroduced FROM VehicleDescriptions LIMIT 1");
			while (cursor.moveToNext()) {
				return StringUtils.isEmpty(cursor.getString(0)) == false;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return false;
	}
	
	/**
	 * Ids are inserted with %d, so only integers reach the SQL text. Without date ranges the year
	 * must match YearId exactly. With date ranges, the year lookup value is parsed as an int, and
	 * parsing throws if the value is not numeric. For a year Y, a row introduced in Y-2 and
	 * discontinued in Y+1 passes both tests, while one discontinued in Y-1 fails.
	 */
	public static List<VehicleDescription> getAllVehiclesForMakeModelAndYear(final int makeId, final int modelId, final int yearId) {
		final List<VehicleDescription> vehicles = new ArrayList<VehicleDescription>();
		String sql = null;
		
		if (useDateRange() == false) {
			sql = String.format("SELECT * FROM VehicleDescriptions WHERE MakeID = %d and YearId = %d and ModelId = %d",
					makeId, yearId, modelId);
		} else {
			final int lookupValue = Integer.parseInt(Lookup.getValue(yearId));
			// "%%Y" is the format escape for a literal percent sign, so strftime receives '%Y' and
			// returns the four-digit year, which the cast makes an integer.
			sql = String.format("SELECT * FROM VehicleDescriptions WHERE MakeID = %d and ModelId = %d " +
								"and (cast(strftime('%%Y', DateIntroduced) as integer)  <= %d AND (DateDiscontinued is null OR cast(strftime('%%Y', DateDiscontinued) as integer)  >= %d))",
					makeId, modelId, lookupValue, lookupValue);
		}
		
		Cursor cursor = null;
		try {
			cursor = AutoCheckDatabase.rawQuery(sql);
			
			while (cursor.moveToNext()) {
				final VehicleDescription vd = new VehicleDescription();
				vd.populateObjectFromCursor(cursor);
				vehicles.add(vd);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		
		return vehicles;
	}
	
	/**
	 * Returns the first row with this source code, or null when there is none.
	 */
	public static VehicleDescription getVehicleDescriptions(final String sourceCode) {
		final AutoCheckDatabase database = AutoCheckDatabase.getInstance();

		Cursor cursor = null;
		try {
			cursor = database.safeQuery("SELECT * FROM VehicleDescriptions Where " +
					                     " (SourceCode = ?) LIMIT 1", 
					                     new String[] {sourceCode});
			// This cursor only contains one record
			while (cursor.moveToNext()) {
				final VehicleDescription vd = new VehicleDescription();
				vd.populateObjectFromCursor(cursor);

				return vd;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
        
		return null;
	}
	
	/**
	 * The prefilter turns each '*' and '?' in the mask into '_', which is LIKE's single-character
	 * wildcard. Without a '%' a LIKE pattern must match the whole string, so only masks as long as
	 * the VIN pass. matchesVinForVersion2RedbookAlgorithm then brings back the digit/letter
	 * distinction that the wildcard erased.
	 */
	public static List<VehicleDescription> getVehicleWithVinMaskUseVersion2RedbookAlgorithm(final String vin) {
		final List<VehicleDescription> vehicles = new ArrayList<VehicleDescription>();
		
		final String sql = "Select * from VehicleDescriptions where ? like replace(replace(VinMask, '*', '_'), '?', '_')";

		Cursor cursor = null;
		try {
			cursor = AutoCheckDatabase.safeRawQuery(sql, new String[] {String.valueOf(vin)});
			while (cursor.moveToNext()) {
				final VehicleDescription vd = new VehicleDescription();
				vd.populateObjectFromCursor(cursor);

				if (vd.matchesVinForVersion2RedbookAlgorithm(vin)) {
					vehicles.add(vd);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return vehicles;
	}
	
	/**
	 * Each getter casts the value read by column name to that column's type, so a stored value of
	 * another type makes the cast throw ClassCastException.
	 */
	public Integer getBodyTypeID() throws AppException {
		return (Integer)getValue("BodyTypeID");
	}

	public Integer getBuildMonthID() throws AppException {
		return (Integer)getValue("BuildMonthID");
	}

	public Integer getBuildYearID() throws AppException {
		return (Integer)getValue("BuildYearID");
	}

	public java.util.Date getDateDiscontinued() throws AppException {
		return (java.util.Date)getValue("DateDiscontinued");
	}

	public java.util.Date getDateIntroduced() throws AppException {
		return (java.util.Date)getValue("DateIntroduced");
	}

	public Integer getDriveID() throws AppException {
		return (Integer)getValue("DriveID");
	}

	public Integer getEnCylindersID() throws AppException {
		return (Integer)getValue("EnCylindersID");
	}

	public Integer getEngineSizeID() throws AppException {
		return (Integer)getValue("EngineSizeID");
	}

	public String getExternalCode() throws AppException {
		return (String)getValue("ExternalCode");
	}

	public Integer getFuelMainID() throws AppException {
		return (Integer)getValue("FuelMainID");
	}

	public Integer getFuelSystemID() throws AppException {
		return (Integer)getValue("FuelSystemID");
	}

	public String getFullDescription() throws AppException {
		return (String)getValue("FullDescription");
	}

	public Integer getGearLocationID() throws AppException {
		return (Integer)getValue("GearLocationID");
	}

	public Integer getMakeID() throws AppException {
		return (Integer)getValue("MakeID");
	}

	public Integer getModelID() throws AppException {
		return (Integer)getValue("ModelID");
	}

	public Integer getNumDoorsID() throws AppException {
		return (Integer)getValue("NumDoorsID");
	}

	public String getOptionalFeatures() throws AppException {
		return (String)getValue("OptionalFeatures");
	}

	public Integer getSeatsID() throws AppException {
		return (Integer)getValue("SeatsID");
	}

	public String getSourceCode() throws AppException {
		return (String)getValue("SourceCode");
	}

	public String getStandardFeatures() throws AppException {
		return (String)getValue("StandardFeatures");
	}

	public Integer getTransGearsID() throws AppException {
		return (Integer)getValue("TransGearsID");
	}

	public Integer getTypeTransID() throws AppException {
		return (Integer)getValue("TypeTransID");
	}

	public String getVINMask() throws AppException {
		return (String)getValue("VINMask");
	}

	public Integer getVariantID() throws AppException {
		return (Integer)getValue("VariantID");
	}

	public Integer getVehicleClassificationID() throws AppException {
		return (Integer)getValue("VehicleClassificationID");
	}

	public Integer getYearID() throws AppException {
		return (Integer)getValue("YearID");
	}

	/**
	 * Checks at most the first 17 positions, or fewer when the mask is shorter, and returns false
	 * if the VIN is shorter than that count. A '_' in the mask requires a digit and a '*' requires
	 * an uppercase A-Z; other mask characters are not compared here. Example: mask "1_*" accepts
	 * "19A" but rejects "1AA" at the second position. Any exception thrown while checking, for
	 * example from a null mask, yields false.
	 */
	public boolean matchesVinForVersion2RedbookAlgorithm(final String vin) {
		try {
			int compareLhs = getVINMask().length();
			if (compareLhs < 17) {
				compareLhs = getVINMask().length();
			} else {
				compareLhs = 17;
			}
			
			if (vin.length() >= compareLhs) {
				for (int i = 0; i < compareLhs; i++) {
					final char vdVin = getVINMask().charAt(i);
					final char lkupVin = vin.charAt(i);
					
					if (vdVin == '_') { // numeric
						if (lkupVin < '0' || lkupVin > '9') {
							return false;
						}
					} else if (vdVin == '*') { // alphabet
						if (lkupVin < 'A' || lkupVin > 'Z') {
							return false;
						}
					} 
				}
				
				return true;
			}
		} catch (Exception e) {
			
		}
		
		return false;
	}
}
