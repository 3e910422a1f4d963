/*
 * Names the kinds of entry a dashboard list can show: header, several sorts of notification,
 * appointments and their show-more and show-less toggles, products, search and a placeholder.
 */
package app.list;

public enum DashboardItemType
{
    DashboardHeader,
    DashboardNotification,
    DashboardNotificationDirtyMediaToSync,
    DashboardNotificationMandatoryTutorials, 
    DashboardAppointment,
    DashboardShowMoreAppointments,
    DashboardShowLessAppointments, 
    DashboardShowMoreNotifications,
    DashboardShowLessNotifications,
    DashboardProductCompanyChooser, 
    DashboardProduct, 
    DashboardSearch, 
    DashboardPlaceholder
}
