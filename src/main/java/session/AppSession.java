package session;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import app.util.ResultDetails;
import navigation.FormField;
import navigation.NavigationModel;

/**
 * In-memory state of the running app: login routing flags, the parameters of the next sync
 * request, and the inspection that is open.
 */
public class AppSession {
    private static final AppSession instance = new AppSession();

    public static AppSession getInstance() {
        return instance;
    }

    // Idle lock and login routing
    public int idleLockSeconds = -1;
    public boolean finishOnResume;
    public boolean loggedOut;
    public boolean loggedOutByServer;
    public String logoutReason;
    public boolean passwordChangeRequired;
    public String passwordChangeReason;
    public boolean loggingOut;
    public boolean skipValidation;
    public boolean busy;

    // Create Inspection and Vehicle Search parameters, and what the server returned
    public String stockNumber;
    public String inspectionGuid;
    public String vehicleGuid;
    public String productId;
    public String leadContactGuid;
    public String isEdit;
    public HashMap<String, String> extraInfo;
    public Object runOptions;
    public String returnedInspectionGuid;
    public String searchType;
    public String searchValue;
    public String searchResult;
    public boolean finishRequested;
    public UUID activeInspectionGuid;

    // The open inspection
    public UUID inspectionId;
    public UUID appointmentId;
    public UUID contactId;
    public List<UUID> contactIds;
    public Integer vehicleTypeId;
    public Integer inspectorId;
    public boolean readOnly;
    public boolean hasCost;
    public boolean scannerDisabled;
    public boolean closeAfterSave;
    public ResultDetails resultDetails;
    public NavigationModel navigation;
    public List<FormField> pendingFields;

    private final List<UUID> recentLeads = new ArrayList<>();

    public void setInspectorId(Integer inspectorId) {
        this.inspectorId = inspectorId;
    }

    public void addRecentLead(UUID contactGuid) {
        recentLeads.remove(contactGuid);
        recentLeads.add(0, contactGuid);
    }

    public List<UUID> getRecentLeads() {
        return recentLeads;
    }

    /** Background of a row or control that needs the user's attention. */
    public int getHighlightColor() {
        return Color.rgb(255, 236, 179);
    }

    /** Background of the selected row. */
    public int getSelectionColor() {
        return Color.rgb(187, 222, 251);
    }

    /** The photo shrink percentage the user chose in Settings. */
    public static int getDefaultImageReductionPercent() {
        return AppSettings.getShrinkPhotos();
    }
}
