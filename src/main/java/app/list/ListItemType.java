package app.list;

/**
 *  The ordinals of these values are used as adapter view types - so do not change order
 *  This is for the type of list item
 */
public enum ListItemType {
    /**
     * New constants go at the end. Inserting one shifts every later ordinal, and with it the view
     * type of each item that returns it.
     */
    LIST_ITEM,
    LIST_ITEM_LEADING_CHECKBOX,
    HEADER_ITEM,
    CHECKBOX_ITEM,
    APPOINTMENT_ITEM,
    SINGLEVALUE_ITEM,
    TYPERESULTCODE_ITEM,
    DUAL_LINE_ITEM,
    PHOTO_ITEM,
    SINGLEVALUE_IMAGE_ITEM,
    SINGLEVALUE_LEFT_IMAGE_WRAPPING_ITEM,
    MENU_ITEM,
    DUAL_LINE_LEFT_IMAGE_ITEM,
    NOTIFICATION_LIST_ITEM,
    NAME_VALUE_ARRAY_ITEM,
    CHECK_LIST_LIST_ITEM,
    VEHICLE_LIST_ITEM,
    FOOTER_ITEM,
    SEGMENTEDBUTTON_ITEM,
    SEGMENTEDBUTTONV2_ITEM,
    SEGMENTEDBUTTON_AND_TITLE_ITEM,
    DUAL_COLUMN_ITEM,
    REAL_BUTTONS_ITEM,
    SINGLE_TEXTFIELD_AND_LABEL_ITEM,
    SINGLEPHOTO_AND_TITLE_ITEM,
    DUAL_LINE_TITLE_VALUE_ITEM,
    DRIVING_LICENCE_WITH_IMAGE_ICON_ITEM,
    DASHBOARD_HEADER_ITEM,
    DASHBOARD_APPOINTMENT_ITEM,
    DASHBOARD_DUAL_LINE_ITEM,
    DASHBOARD_SINGLEVALUE_ITEM,
    DASHBOARD_SINGLEVALUE_LEFT_IMAGE_WRAPPING_ITEM,
    DASHBOARD_TEST_ICON,
    NUI_DUAL_LINE_TITLE_VALUE_ITEM,
    NUI_PHOTO_GRID_ITEM,
    NUI_DUAL_PHOTO_LINE_ITEM;


    /**
     * values() returns a new array on every call. This field is built once and shared.
     */
    public static final ListItemType[] VALUES = ListItemType.values();

}
