/*
 * Represents one row of the Users table as a read-only record, with typed getters that read column
 * values through getValue by column name. Static lookups run parameterized queries through
 * AutoCheckDatabase, fill a new instance from the first cursor row, and close the cursor in a
 * finally block. The branch helpers combine the user's own branch GUID with the comma-separated
 * AssociatedBranches column, either as a quoted SQL list or as a deduplicated list of Branches
 * objects. getUserKey derives a hex key from the password hash and the app's key seed.
 */
package com.pelsabex.autocheck.model.referential;

import android.database.Cursor;

import database.AutoCheckDatabase;
import session.AppSettings;
import app.util.AppException;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Users extends ReadOnlyBaseObject {

    /**
     * Only BranchGUID among these fields is read directly in this class, by the two branch
     * helpers; the getters go through getValue instead.
     */
    protected Boolean AccountDisabled;
    protected String Address;
    protected String AssociatedBranches;
    protected String Branch;
    protected UUID BranchGUID;
    protected Integer BranchId;
    protected String Code;
    protected UUID CompanyGUID;
    protected String Email;
    protected String FirstName;
    protected String FullName;
    protected String InspectorProducts;
    protected String InterfaceAuxCode;
    protected String InterfaceCode;
    protected Boolean IntranetAccessOnly;
    protected Boolean IsMobile;
    protected Integer LastInspectionNo;
    protected String LastName;
    protected String LogonName;
    protected String Mobile;
    protected String NetworkAccount;
    protected String PasswordHash;
    protected String Phone;
    protected String RoleCode;
    protected String Signature;
    protected Boolean UseDashboard;
    protected Integer UserID;

    @Override
    public String tableName() {
        return "Users";
    }

    public Boolean getAccountDisabled() throws AppException {
        return (Boolean) getValue("AccountDisabled");
    }


    public String getAddress() throws AppException {
        return (String) getValue("Address");
    }


    public String getAssociatedBranches() throws AppException {
        return (String) getValue("AssociatedBranches");
    }

    /**
     * Builds a quoted, comma-joined list for an SQL IN clause: "a,b" becomes "'a','b'". If there
     * are no associated branches, it falls back to the user's own BranchGUID alone. Any exception,
     * including a null BranchGUID on the fallback, is reported through ErrorNotifier and the
     * result is an empty string.
     */
    public String getAssociatedBranchesForDBQuery() {
        try {
            if (!StringUtils.isEmpty(getAssociatedBranches())) {
                StringBuilder branches = new StringBuilder();
                for (String branch : getAssociatedBranches().split("\\,")) {
                    if (branches.length() > 0)
                        branches.append(",");
                    branches.append(String.format("'%s'", branch));
                }
                return branches.toString();
            }

            return String.format("'%s'", BranchGUID.toString());

        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }

        return "";
    }

    /**
     * Returns the primary branch first, then each associated branch not already present, compared
     * by GUID. This keeps the list free of duplicates when the primary branch also appears in
     * AssociatedBranches.
     */
    public ArrayList<Branches> getUniqueListOfAllUsersBranches() {
        ArrayList<UUID> branchesUUID = new ArrayList<>();
        ArrayList<Branches> allBranches = new ArrayList<>();

        if (BranchGUID != null) {
            Branches branch = Branches.getBranch(BranchGUID);
            if (branch != null) {
                branchesUUID.add(branch.BranchGuid);
                allBranches.add(branch);
            }
        }

        try {
            for (String branchGuid : ReadOnlyBaseObject.getArrayOfStringsFromDelimitedString(getAssociatedBranches(), "\\,")) {
                // Entries that are not valid UUIDs, or that fail to resolve, are skipped silently
                // so one bad entry does not discard the rest.
                try {
                    Branches branch = Branches.getBranch(UUID.fromString(branchGuid));
                    if (branch != null && !branchesUUID.contains(branch.getBranchGuid())) {
                        branchesUUID.add(branch.getBranchGuid());
                        allBranches.add(branch);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
        }
        return allBranches;

    }

    public String getBranch() throws AppException {
        return (String) getValue("Branch");
    }


    public UUID getBranchGUID() throws AppException {
        return (UUID) getValue("BranchGUID");
    }


    public Integer getBranchId() throws AppException {
        return (Integer) getValue("BranchId");
    }


    public String getCode() throws AppException {
        return (String) getValue("Code");
    }


    public UUID getCompanyGUID() throws AppException {
        return (UUID) getValue("CompanyGUID");
    }


    public String getEmail() throws AppException {
        return (String) getValue("Email");
    }


    public String getFirstName() throws AppException {
        return (String) getValue("FirstName");
    }


    public String getFullName() throws AppException {
        return (String) getValue("FullName");
    }


    public String getInspectorProducts() throws AppException {
        return (String) getValue("InspectorProducts");
    }


    public String getInterfaceAuxCode() throws AppException {
        return (String) getValue("InterfaceAuxCode");
    }


    public String getInterfaceCode() throws AppException {
        return (String) getValue("InterfaceCode");
    }


    public Boolean getIntranetAccessOnly() throws AppException {
        return (Boolean) getValue("IntranetAccessOnly");
    }


    public Boolean getIsMobile() throws AppException {
        return (Boolean) getValue("IsMobile");
    }


    public Integer getLastInspectionNo() throws AppException {
        return (Integer) getValue("LastInspectionNo");
    }


    public String getLastName() throws AppException {
        return (String) getValue("LastName");
    }


    public String getLogonName() throws AppException {
        return (String) getValue("LogonName");
    }


    public String getMobile() throws AppException {
        return (String) getValue("Mobile");
    }


    public String getNetworkAccount() throws AppException {
        return (String) getValue("NetworkAccount");
    }


    public String getPasswordHash() throws AppException {
        return (String) getValue("PasswordHash");
    }


    public String getPhone() throws AppException {
        return (String) getValue("Phone");
    }


    public String getRoleCode() throws AppException {
        return (String) getValue("RoleCode");
    }


    public String getSignature() throws AppException {
        return (String) getValue("Signature");
    }


    public Boolean getUseDashboard() throws AppException {
        return (Boolean) getValue("UseDashboard");
    }


    public Integer getUserID() throws AppException {
        return (Integer) getValue("UserID");
    }


    /**
     * Builds a byte stream in this order: the decoded password hash bytes, two zero bytes, the
     * UTF-8 bytes of the lowercased key seed, and that byte count. It chains and salts the stream,
     * then hex-encodes it. A null key seed adds no name bytes and a length byte of 0.
     */
    public String getUserKey() throws IOException, AppException {
        final String salt = "USER_KEY_SALT_PLACEHOLDER";
        ByteArrayOutputStream rv_rand = new ByteArrayOutputStream();
        String passwordHash = getPasswordHash();
        String keySeed = AppSettings.getKeySeed();
        String signature = keySeed == null ? "" : keySeed.toLowerCase();
        byte numLen = 1;
        byte systemAreaEnd = 0;
        // Decode the hex password hash (low nibble first) into raw bytes
        for (int i = systemAreaEnd; i < passwordHash.length() - 1; i += 2) {
            byte v = (byte) (getCharValue(passwordHash.charAt(i)) | getCharValue(passwordHash.charAt(i + 1)) << 4);
            if (v < 0) v += 256;
            rv_rand.write(v);
        }
        systemAreaEnd = 0;
        // Both writes store 0, because systemAreaEnd and numLen are both set to 0 just before
        // them.
        rv_rand.write(systemAreaEnd < 0 ? systemAreaEnd + 256 : systemAreaEnd);
        numLen = 0;
        rv_rand.write(numLen < 0 ? numLen + 256 : numLen);
        byte nameBytes[] = signature.getBytes("utf-8");
        rv_rand.write(nameBytes);
        rv_rand.write((byte) nameBytes.length);
        byte rv[] = rv_rand.toByteArray();
        // Chain each byte with its predecessor, then mix in the salt
        for (int i = 1; i < rv.length; i++) {
            rv[i] ^= rv[i - 1];
        }
        // The salt is applied from index 1 using salt.charAt(i % salt.length()), so byte 0 is
        // never salted.
        for (int i = 1; i < rv.length; i++) {
            rv[i] ^= (byte) salt.charAt(i % salt.length());
        }
        StringBuilder userKey = new StringBuilder(rv.length * 2);
        for (int i = 0; i < rv.length; i++) {
            addCharValue(userKey, rv[i]);
        }
        return userKey.toString();
    }

    /**
     * Writes one byte as two uppercase hex digits, low nibble first. Byte 0x3C appends "C3", and
     * byte -1 is first mapped to 255 and appends "FF".
     */
    private void addCharValue(StringBuilder userKey, byte v) {
        int valueAsInt;
        valueAsInt = v;
        if (valueAsInt < 0) valueAsInt += 256;
        int hi = valueAsInt >> 4;
        int lo = valueAsInt & 0xf;
        if (lo < 10) {
            lo = lo + '0';
        } else {
            lo = lo + 'A' - 10;
        }
        userKey.append((char) lo);
        if (hi < 10) {
            hi = hi + '0';
        } else {
            hi = hi + 'A' - 10;
        }
        userKey.append((char) hi);
    }

    /**
     * Maps 'A'..'Z' to 10 and up and anything else to its offset from '0'. For example, 'B' gives
     * 11 and '7' gives 7.
     */
    private int getCharValue(char symbol) {
        if (symbol >= 'A' && symbol <= 'Z') {
            return (int) symbol - 'A' + 10;
        } else {
            return (int) symbol - '0';
        }
    }

    /**
     * userID must be non-null, because toString is called on it to bind the parameter. Returns
     * null when no row matches.
     */
    public static Users getUsers(Integer userID) {

        String selectQuery = String.format("SELECT * FROM Users Where  (UserID = ?)  LIMIT 1");

        Cursor c = null;
        try {
            c = AutoCheckDatabase.safeRawQuery(selectQuery, new String[]{ userID.toString()});

            // Only the first row is used; LIMIT 1 already caps the result at one row.
            if (c.moveToNext()) {
                Users row = new Users();
                row.populateObjectFromCursor(c);
                return row;
            }
        } finally {
            if (c != null)
                c.close();
        }

        return null;
    }

    /**
     * Matches LogonName case-insensitively through COLLATE NOCASE. String.valueOf turns a null
     * name into the text "null", so a null argument searches for that literal name rather than
     * failing.
     */
    public static Users getUserByName(String userLogonName) {

        String selectQuery = "SELECT * FROM Users Where  (LogonName = ? COLLATE NOCASE)  LIMIT 1";

        Cursor c = null;
        try {
            c = AutoCheckDatabase.safeRawQuery(selectQuery, new String[]{ String.valueOf(userLogonName) });

            if (c.moveToNext()) {
                Users row = new Users();
                row.populateObjectFromCursor(c);
                return row;
            }
        } finally {
            if (c != null)
                c.close();
        }

        return null;
    }


    /**
     * Returns the product IDs stored as comma-separated integers in InspectorProducts, for example
     * "3,,7" gives [3, 7]. Unlike getUserByName, this match is case-sensitive. If nothing matches,
     * the result is an empty list rather than null. A non-numeric entry makes Integer.parseInt
     * throw NumberFormatException out of the method, after the cursor is closed.
     */
    public static List<Integer> getProductsForInspector(String logonName) {
        List<Integer> inspectorProducts = new ArrayList<>();

        String selectQuery = "SELECT InspectorProducts FROM Users WHERE LogonName = ?";

        Cursor c = null;
        try {
            c = AutoCheckDatabase.safeRawQuery(selectQuery, new String[] { logonName });

            // Only the first matching row is read, because this query has no LIMIT.
            if (c.moveToNext()) {
                String inspProds = c.getString(0);
                if (!StringUtils.isEmpty(inspProds))
                    for (String inspProd : inspProds.split("\\,"))
                        if (inspProd.length() > 0)
                            inspectorProducts.add(Integer.parseInt(inspProd));
            }
        } finally {
            if (c != null)
                c.close();
        }
        return inspectorProducts;
    }


}
