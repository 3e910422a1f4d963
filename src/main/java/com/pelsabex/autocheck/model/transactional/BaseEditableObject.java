package com.pelsabex.autocheck.model.transactional;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import app.util.AppException;
import app.util.ColumnDef;
import app.util.ColumnType;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import database.AutoCheckDatabase;
import dialogs.JsonAssetLoader;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public abstract class BaseEditableObject {

    /**
     * Set by setValue whenever a field really changes and cleared after loading or saving; Save
     * updates the row only while this is true.
     */
    private boolean mHasObjectChanged = false;
    /**
     * False only for objects built as new; Save inserts such an object and then sets this to true.
     */
    private boolean mDoesObjectExistInDB = true;
    /**
     * Field lookup uses getDeclaredField on the runtime class, so this field is reached by name
     * only if the subclass declares its own IsDirty.
     */
    public Boolean IsDirty;

    /**
     * Treats the object as existing and unchanged, so Save does nothing until a setValue call
     * changes a field.
     */
    public BaseEditableObject() {
    }

    /**
     * True means a new record to be inserted on Save; false means a record already in the
     * database.
     */
    public BaseEditableObject(boolean hasObjectChanged) {
        mHasObjectChanged = hasObjectChanged;
        mDoesObjectExistInDB = !hasObjectChanged;
    }

    /**
     * Set before any constructor body runs; getClass gives the concrete subclass, so lookups see
     * that subclass's own declared fields and not inherited ones.
     */
    final Class<?> mClass = getClass();

    /**
     * Throws NoSuchFieldException for names not declared on the concrete class; callers turn that
     * into false or AppException.
     */
    private final Field getField(String FieldName) throws NoSuchFieldException {
        return mClass.getDeclaredField(FieldName);
    }

    /**
     * Builds the column-to-text map for insert and update, visiting only columns that both exist
     * in the table and have a same-named field.
     */
    private ContentValues populateValuesForQuery(AutoCheckDatabase db, boolean excludeNulls) throws AppException {
        ContentValues values = new ContentValues();
        Cursor cursor = null;
        try {
            cursor = db.rawQueryInstance(String.format("pragma table_info(%s)", tableName()));
            while (cursor.moveToNext()) {
                String columnName = cursor.getString(1);
                if (doesPropertyExist(columnName)) {
                    String value = null;
                    Object objectValue = getValue(columnName);
                    // Used by inserts, so unset fields are left out and the table's defaults
                    // apply.
                    if (excludeNulls && objectValue == null) {
                        continue;
                    }
                    // Booleans become 1 or 0 and dates use yyyy-MM-dd HH:mm:ss; a field of any
                    // other type leaves value null.
                    if (objectValue != null) {
                        Class<?> objectClass = objectValue.getClass();
                        if (objectClass.equals(String.class)) {
                            value = (String) objectValue;
                        }
                        else if (objectClass.equals(Boolean.class)) {
                            Boolean boolValue = (Boolean) objectValue;
                            value = boolValue ? "1" : "0";
                        }
                        else if (objectClass.equals(Integer.class)) {
                            value = String.valueOf((Integer) objectValue);
                        }
                        else if (objectClass.equals(BigDecimal.class)) {
                            value = String.valueOf((BigDecimal) objectValue);
                        }
                        else if (objectClass.equals(UUID.class)) {
                            value = ((UUID) objectValue).toString();
                        }
                        else if (objectClass.equals(Date.class)) {
                            value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) objectValue);
                        }
                    }
                    // When nulls are not excluded, as on update, a null is put too and clears the
                    // column.
                    values.put(columnName, value);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return values;
    }

    /**
     * Inserts a new object, updates a changed one, or does nothing; after a write the changed flag
     * is cleared.
     */
    public void Save() throws AppException {
        if (ShouldCreate()) {
            // Set before writing so the stored row carries IsDirty 1, and through
            // setNonDirtyingValue so it does not itself mark the object changed.
            setIsDirty(true);
            insertObject();
            mDoesObjectExistInDB = true;
        }
        else if (ShouldSave()) {
            setIsDirty(true);
            saveObject();
        }
        else {
            // Nothing to write: both flags stay as they are.
            return;
        }
        mHasObjectChanged = false;
    }

    public boolean ShouldCreate() {
        return !mDoesObjectExistInDB;
    }

    public boolean ShouldSave() {
        return mHasObjectChanged;
    }

    /**
     * Any lookup failure counts as absent, so columns without a matching field are skipped rather
     * than reported.
     */
    public final boolean doesPropertyExist(String fieldName) {
        try {
            getField(fieldName);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    public Boolean getIsDirty() throws AppException {
    	return (Boolean) getValue("IsDirty");
    }

    /**
     * Failures are shown through ErrorNotifier and rethrown as an AppException with no message.
     */
    public final Class<?> getPropertyType(String FieldName) throws AppException {
        try {
            Field curField = getField(FieldName);
            return curField.getType();
        }
        catch (Exception ex) {
            ErrorNotifier.showError(ex);
            throw new AppException();
        }
    }

    /**
     * Reads the field on this instance; a missing field or failed access is shown and rethrown as
     * AppException.
     */
    public final Object getValue(String FieldName) throws AppException {
        try {
            Field curField = getField(FieldName);
            return curField.get(BaseEditableObject.this);
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
            throw new AppException();
        }
    }

    /**
     * Skips null fields so the insert relies on the table's defaults for them.
     */
    protected void insertObject() throws AppException {
        AutoCheckDatabase db = AutoCheckDatabase.getInstance();
        ContentValues values = populateValuesForQuery(db, true);
        db.insertRowInstance(tableName(), values);
    }

    /**
     * Fills fields from the cursor's current row, converting each column by the matching field's
     * declared type; columns without a field are ignored.
     */
    protected void populateObjectFromCursor(Cursor cursor) {
        int i;
        try {
            for (i = 0; i < cursor.getColumnCount(); ++i) {
                String columnName = cursor.getColumnName(i);
                if (doesPropertyExist(columnName)) {
                    Object value = null;
                    Class<?> myClass = getPropertyType(columnName);
                    if (myClass.equals(String.class)) {
                        value = cursor.getString(i);
                        setValue(columnName, value);
                    }
                    else if (myClass.equals(Boolean.class)) {
                        // Reads as false unless the column holds exactly 1; a NULL column reads as
                        // 0 here and so becomes false.
                        value = cursor.getInt(i) == 1 ? true : false;
                        setValue(columnName, value);
                    }
                    else if (myClass.equals(Integer.class)) {
                        // isNull is checked first so a NULL column stays null instead of becoming
                        // 0.
                        if (!cursor.isNull(i)) {
                            value = cursor.getInt(i);
                        }
                        setValue(columnName, value);
                    }
                    else if (myClass.equals(BigDecimal.class)) {
                        String bdString = cursor.getString(i);
                        // An empty string is treated like NULL.
                        if (bdString != null && !bdString.isEmpty()) {
                            value = new BigDecimal(bdString);
                        }
                        setValue(columnName, value);
                    }
                    else if (myClass.equals(UUID.class)) {
                        String uuidString = cursor.getString(i);
                        if (uuidString != null && !uuidString.isEmpty()) {
                            value = UUID.fromString(uuidString);
                        }
                        setValue(columnName, value);
                    }
                    else if (myClass.equals(Date.class)) {
                        String dateString = cursor.getString(i);
                        if (dateString != null && !dateString.isEmpty()) {
                            try {
                                value = DateUtils.parseDateTime(dateString);
                            }
                            catch (ParseException ex) {
                                ErrorNotifier.showError(ex);
                            }
                        }
                        setValue(columnName, value);
                    }
                }
            }
            // Reset after loading because each setValue above set the changed flag; without this a
            // freshly loaded object would be rewritten on its next Save.
            mDoesObjectExistInDB = true;
            mHasObjectChanged = false;
        }
        catch (AppException ex) {
            ErrorNotifier.showError(ex);

        }
    }

    /**
     * Same conversions driven by a prepared column list, so type lookups are done once per cursor
     * and not once per row; the list's indexes belong to the cursor it was built from.
     */
    protected void populateObjectFromCursor(Cursor cursor, ArrayList<ColumnDef> columns)
    {
        if (columns == null)
        {
            // With no list, builds one from this cursor and calls itself once with it; the new
            // list is never null, so the recursion stops there.
            columns = prepareObjectPropertyCacheFromCursor(cursor);
            populateObjectFromCursor(cursor, columns);
            return;
        }
        // Any exception stops the loop at the failing column and is only shown, leaving earlier
        // columns set; this version leaves both flags as setValue left them.
        try {
            for (ColumnDef column: columns) {
                Object value = null;
                switch (column.type) {
                    case ColUUID:
                        String uuidString = cursor.getString(column.index);
                        if (uuidString != null && !uuidString.isEmpty()) {
                            value = UUID.fromString(uuidString);
                        }
                        setValue(column.name, value);
                        break;

                    case ColString:
                        value = cursor.getString(column.index);
                        setValue(column.name, value);
                        break;

                    case ColBoolean:
                        value = cursor.getInt(column.index) == 1 ? true : false;
                        setValue(column.name, value);
                        break;

                    case ColBigDecimal:
                        String bdString = cursor.getString(column.index);
                        if (bdString != null && !bdString.isEmpty()) {
                            value = new BigDecimal(bdString);
                        }
                        setValue(column.name, value);
                        break;

                    case ColDate:
                        String dateString = cursor.getString(column.index);
                        if (dateString != null && !dateString.isEmpty()) {
                            try {
                                value = DateUtils.parseDateTime(dateString);
                            } catch (ParseException ex) {
                                ErrorNotifier.showError(ex);
                            }
                        }
                        setValue(column.name, value);
                        break;

                    case ColInteger:
                        if (!cursor.isNull(column.index)) {
                            value = cursor.getInt(column.index);
                        }
                        setValue(column.name, value);
                        break;
                }
            }

        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }
    /**
     * Fills fields from same-named JSON keys with the same type conversions as the cursor loaders;
     * keys without a field are ignored.
     */
    public void populateObjectFromJSONObject(JSONObject jsonObject) {
        try {
            // names() returns null for an empty object, which ends in the outer catch.
            JSONArray names = jsonObject.names();
            for (int i = 0; i < names.length(); i++) {
                // A failure on one property is silently dropped so the remaining properties still
                // load.
                try {
                    String propertyName = names.get(i).toString();
                    if (doesPropertyExist(propertyName))
                    {
                        Object value = null;
                        Class<?> propertyClass = getPropertyType(propertyName);
                        if (propertyClass.equals(String.class)) {
                            value = JsonAssetLoader.optStringOrNull(jsonObject, propertyName);
                            setValue(propertyName, value);
                        }
                        else if (propertyClass.equals(Boolean.class)) {
                            // optBoolean gives false for a missing or non-boolean value.
                            value = jsonObject.optBoolean(propertyName);
                            setValue(propertyName, value);
                        }
                        else if (propertyClass.equals(Integer.class)) {
                            // A JSON null keeps the field null; otherwise optInt falls back to 0
                            // when the value is not a number.
                            if (!jsonObject.isNull(propertyName)) {
                                value = jsonObject.optInt(propertyName, 0);
                            }
                            setValue(propertyName, value);
                        }
                        else if (propertyClass.equals(BigDecimal.class)) {
                            String bdString = JsonAssetLoader.optStringOrNull(jsonObject, propertyName);
                            if (!StringUtils.isEmpty(bdString)) {
                                value = new BigDecimal(bdString);
                            }
                            setValue(propertyName, value);
                        }
                        else if (propertyClass.equals(UUID.class)) {
                            String uuidString = JsonAssetLoader.optStringOrNull(jsonObject, propertyName);
                            if (!StringUtils.isEmpty(uuidString)) {
                                value = UUID.fromString(uuidString);
                            }
                            setValue(propertyName, value);
                        }
                        else if (propertyClass.equals(Date.class)) {
                            String dateString = JsonAssetLoader.optStringOrNull(jsonObject, propertyName);
                            if (!StringUtils.isEmpty(dateString)) {
                                try {
                                    value = DateUtils.parseDateTime(dateString);
                                } catch (ParseException ex) {
                                    ErrorNotifier.showError(ex);
                                }
                            }
                            setValue(propertyName, value);
                        }
                    }
                } catch (Exception ex) {

                }
            }
        }
        catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * Records, for each cursor column with a same-named field, its index and conversion type, for
     * reuse across rows by populateObjectFromCursor.
     */
    public ArrayList<ColumnDef> prepareObjectPropertyCacheFromCursor(Cursor cursor) {

        ArrayList<ColumnDef> columns = new ArrayList<ColumnDef>();
        try {
            for (int i = 0; i < cursor.getColumnCount(); ++i) {
                String columnName = cursor.getColumnName(i);
                if (doesPropertyExist(columnName))
                {
                    ColumnDef colDef = null;
                    Class<?> myClass = getPropertyType(columnName);
                    if (myClass.equals(String.class)) {
                        colDef = new ColumnDef(columnName, ColumnType.ColString, i);
                    } else if (myClass.equals(Boolean.class)) {
                        colDef = new ColumnDef(columnName, ColumnType.ColBoolean, i);
                    } else if (myClass.equals(Integer.class)) {
                        colDef = new ColumnDef(columnName, ColumnType.ColInteger, i);
                    } else if (myClass.equals(BigDecimal.class)) {
                        colDef = new ColumnDef(columnName, ColumnType.ColBigDecimal, i);
                    } else if (myClass.equals(UUID.class)) {
                        colDef = new ColumnDef(columnName, ColumnType.ColUUID, i);
                    } else if (myClass.equals(Date.class)) {
                        colDef = new ColumnDef(columnName, ColumnType.ColDate, i);
                    }

                    // Fields of any type outside the six handled here get no entry and are never
                    // filled by the cached loader.
                    if (colDef != null)
                        columns.add(colDef);
                }
            }
        }
        catch (AppException ex) {
            ErrorNotifier.showError(ex);
        }
        return columns;
    }

    /**
     * Writes every matching column, nulls included, to the row chosen by updateWhereClause.
     */
    protected void saveObject() throws AppException {
        AutoCheckDatabase db = AutoCheckDatabase.getInstance();
        ContentValues values = populateValuesForQuery(db, false);
        db.updateRow(tableName(), values, updateWhereClause());
    }

    public void setIsDirty(Boolean value) throws AppException {
        setNonDirtyingValue("IsDirty", value);
    }

    /**
     * Works like setValue but never touches the changed flag, for bookkeeping fields such as
     * IsDirty.
     */
    public final void setNonDirtyingValue(String fieldName, Object value)
            throws AppException {
        try {
            Field field = getField(fieldName);
            if (value == null) {
                if (field.get(this) == null) {
                    return;
                } else {
                    field.set(this, null);
                    return;
                }
            }
            // The cast only serves the comparison; if the field holds an object of another class
            // it throws and AppException results.
            Object objectValue = value.getClass().cast(field.get(this));
            if (objectValue == null || !objectValue.equals(value)) {
                field.set(this, value);
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
            throw new AppException();
        }
    }

    /**
     * Sets the change flag only on a real change: setting Notes to "a" when it is already "a"
     * leaves the flag alone, while "a" to "b" or "a" to null sets it.
     */
    public final void setValue(String fieldName, Object value)
            throws AppException {
        try {
            Field field = getField(fieldName);
            if (value == null) {
                if (field.get(this) == null) {
                    return;
                } else {
                    mHasObjectChanged = true;
                    field.set(this, null);
                }
            } else {
                Object objectValue = value.getClass().cast(field.get(this));
                if (objectValue == null || !objectValue.equals(value)) {
                    mHasObjectChanged = true;
                    field.set(this, value);
                }
            }
        } catch (Exception e) {
            ErrorNotifier.showError(e);
            throw new AppException();
        }
    }

    public String tableName() {
        return null;
    }

    /**
     * Clears IsDirty in the stored row and on the object without marking the object changed, so a
     * later Save does not write it again.
     */
    public void unDirtyRow() throws AppException {
        AutoCheckDatabase db = AutoCheckDatabase.getInstance();
        ContentValues values = new ContentValues();
        values.put("IsDirty", 0);
        setIsDirty(false);
        db.updateRow(tableName(), values, updateWhereClause());
    }

    /**
     * Subclasses return the filter selecting this object's row for updates.
     */
    public String updateWhereClause() {
        return null;
    }
}
