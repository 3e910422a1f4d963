/*
 * Lets the user record the result of one inspection component. The result covers a result code,
 * optional auxiliary data, comments or a free-text note, parts and actions with their costs, and
 * photos. onCreate copies the intent extras and system settings into static fields and loads the
 * component's codes, comments, parts and actions. The tab adapter then picks two or three
 * fragments from the costing flags. Each fragment reads those statics, edits
 * AppSession.getInstance().resultDetails in place, and rebuilds its whole list from that result
 * after every change. Sub-screens such as text popups, pickers, cost editors and the camera are
 * opened with startActivityForResult, and each fragment applies their answers in onActivityResult
 * by request code.
 */
package com.pelsabex.autocheck.ui.inspection.damageentry;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Actions;
import com.pelsabex.autocheck.model.referential.Comments;
import com.pelsabex.autocheck.model.referential.Companies;
import com.pelsabex.autocheck.model.referential.Components;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.referential.Parts;
import com.pelsabex.autocheck.model.referential.Product;
import com.pelsabex.autocheck.model.referential.SystemSettingsStore;
import com.pelsabex.autocheck.model.referential.TypeResultCode;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.InspectionMedia;
import com.pelsabex.autocheck.model.xml.ActionPricing;
import com.pelsabex.autocheck.model.xml.RefurbAction;
import com.pelsabex.autocheck.model.xml.RefurbPart;
import com.pelsabex.autocheck.model.xml.ResultComment;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.helpers.FreeTextPopup;
import com.pelsabex.autocheck.ui.helpers.TextListMultiSelectActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.photos.ImageCropActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.photos.PhotoDetailsActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.photos.PhotoDrawingActivityActivity;

import app.base.PermissionIdleActivity;
import dialogs.DialogUtils;
import app.list.CheckBoxListItem;
import app.list.DualLineItem;
import app.list.FooterItem;
import app.list.HeaderItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.PhotoListItem;
import app.list.RealButtonsListItem;
import app.list.SingleValueItem;
import app.list.TextListItem;
import app.list.TypeResultCodeItem;
import session.AppSession;
import app.util.AppException;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Screen for entering the result of one inspection component, shown as two or three tabs. Its
 * state sits in static fields so that the static fragment classes below can read it without a
 * reference to the activity. Each onCreate overwrites those fields, so only the most recently
 * created instance's values are visible. The result being edited is
 * AppSession.getInstance().resultDetails, which the fragments change in place. The caller learns
 * the outcome from the CloseMode extra ("Save" or "Delete") on the returned intent.
 */
public class ComponentDetailsActivity extends PermissionIdleActivity implements ActionBar.TabListener {

    /**
     * True only when the SetLocation extra is set. The location and image fields below are read
     * from the intent only in that case; otherwise onCreate resets them to null.
     */
    static boolean setLocation;
    /**
     * Comes from the IsCosting extra. It adds a costing tab between details and photos. It also
     * lets saveComponent demand parts or actions when the chosen code needs them.
     */
    static boolean isCosting;
    /**
     * Comes from the UseManualCosting system setting. It matters only in costing mode, where it
     * swaps the checkbox details and costing tabs for the free-comment and manual costing tabs.
     */
    static boolean useManualCosting;
    /**
     * True when either the FreeTextDamageComments setting or the inspection's product asks for
     * manual damage comments. DetailsFragment then shows the free-text note row above the
     * catalogue comments.
     */
    static boolean freeTextDamageComments;
    /**
     * Id extras arrive as -1 when absent and are stored as null, so later code compares them
     * against null rather than -1.
     */
    static Integer componentId;
    /**
     * Optional. When set, comments, parts and actions are looked up for the component and parent
     * pair. The parent's report name also prefixes photo captions and becomes the label of a new
     * result.
     */
    static Integer parentComponentId;
    /**
     * Written into every photo record saved by PhotoFragment as its inspection result id; null
     * when the intent carries none.
     */
    static Integer resultId;
    /**
     * When non-null, onPrepareOptionsMenu removes Clear and initSaveMenuItem disables Save, so the
     * result cannot be stored or cleared from the menu.
     */
    static Integer overrideSectionId;
    /**
     * Negative or absent location and image values are stored as null, never as -1.
     */
    static Integer xLocation;
    static Integer yLocation;
    static Integer imageTypeId;
    static Integer imageId;
    /**
     * Last code chosen in a details tab, or the only code when the list holds just one. The same
     * id is also copied into resultDetails.status, which is what saving checks.
     */
    static Integer selectedResultCodeId;
    static List<Comments> unusedComments = new ArrayList<Comments>();
    /**
     * Catalogue comments for the component. DetailsFragment's comment checkbox keys are indexes
     * into this list, so the list must not change while those rows are shown.
     */
    static List<Comments> componentComments;
    /**
     * Codes offered for the inspection. onCreate removes CREP from them unless the result is
     * already selected.
     */
    static List<TypeResultCode> resultCodes;
    static Components component;
    static Components parentComponent;
    /**
     * Catalogue parts and actions of the component. CostingFragment's keys P<n> and A<n> index
     * these two lists.
     */
    static List<Parts> componentParts;
    static List<Actions> componentActions;
    static String overrideName;
    /**
     * Controls Back: only a dialog launch lets Back leave the screen, and only after confirmation.
     */
    static boolean launchedAsDialog;
    TabPagerAdapter pagerAdapter;
    ViewPager viewPager;
    /**
     * Taken from menu index 0 in initSaveMenuItem, so Save must stay the first item of the
     * component_details menu.
     */
    MenuItem saveItem;
    Menu optionsMenu;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_component_details);

        final ActionBar actionBar = this.getSupportActionBar();
        // Tab navigation mode is set before any tab is added, because the tabs below are created
        // one per pager page.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Any exception while loading is passed to ErrorNotifier and the activity stays open. It
        // may then be missing tabs, with only the statics set so far.
        try {
            Intent intent = this.getIntent();
            ComponentDetailsActivity.isCosting = intent.getBooleanExtra("IsCosting", false);
            ComponentDetailsActivity.useManualCosting = SystemSettingsStore.getBooleanSetting("UseManualCosting", false);
            ComponentDetailsActivity.freeTextDamageComments = SystemSettingsStore.getBooleanSetting("FreeTextDamageComments", false);
            // The product can only switch free-text comments on, never off. The inspection and
            // product are loaded only when the system setting is off.
            if (!ComponentDetailsActivity.freeTextDamageComments) {
                Inspection insp = Inspection.getInspection(AppSession.getInstance().inspectionId);
                Product product = Product.getProduct(insp.getProductID());
                if (product.getUseManualDamageComments()) {
                    ComponentDetailsActivity.freeTextDamageComments = true;
                }
            }
            // getIntExtra returns the -1 default for a missing extra, and the checks below turn
            // that into null.
            ComponentDetailsActivity.overrideSectionId = intent.getIntExtra("OverrideSectionID", -1);
            ComponentDetailsActivity.parentComponentId = intent.getIntExtra("ParentComponentID", -1);
            ComponentDetailsActivity.componentId = intent.getIntExtra("ComponentID", -1);
            ComponentDetailsActivity.resultId = intent.getIntExtra("ResultID", -1);
            ComponentDetailsActivity.overrideName = intent.getStringExtra("OverrideName");
            ComponentDetailsActivity.launchedAsDialog = intent.getBooleanExtra("LaunchedAsDialog", false);
            if (ComponentDetailsActivity.overrideSectionId == -1)
                ComponentDetailsActivity.overrideSectionId = null;
            if (ComponentDetailsActivity.parentComponentId == -1)
                ComponentDetailsActivity.parentComponentId = null;
            if (ComponentDetailsActivity.componentId == -1)
                ComponentDetailsActivity.componentId = null;
            if (ComponentDetailsActivity.resultId == -1)
                ComponentDetailsActivity.resultId = null;
            ComponentDetailsActivity.setLocation = intent.getBooleanExtra("SetLocation", false);
            // The statics outlive each activity instance, so they are cleared here; otherwise a
            // launch without SetLocation would see the previous launch's location and image.
            ComponentDetailsActivity.xLocation = null;
            ComponentDetailsActivity.yLocation = null;
            ComponentDetailsActivity.imageId = null;
            ComponentDetailsActivity.imageTypeId = null;
            // Each location value is kept only when zero or positive. For example, XLocation 120
            // stays 120, while a missing XLocation reads as -1 and becomes null.
            if (ComponentDetailsActivity.setLocation) {
                ComponentDetailsActivity.xLocation = intent.getIntExtra("XLocation", -1);
                if (ComponentDetailsActivity.xLocation < 0)
                    ComponentDetailsActivity.xLocation = null;
                ComponentDetailsActivity.yLocation = intent.getIntExtra("YLocation", -1);
                if (ComponentDetailsActivity.yLocation < 0)
                    ComponentDetailsActivity.yLocation = null;
                ComponentDetailsActivity.imageId = intent.getIntExtra("ImageId", -1);
                if (ComponentDetailsActivity.imageId < 0)
                    ComponentDetailsActivity.imageId = null;
                ComponentDetailsActivity.imageTypeId = intent.getIntExtra("ImageTypeId", -1);
                if (ComponentDetailsActivity.imageTypeId < 0)
                    ComponentDetailsActivity.imageTypeId = null;

            }

            // The code list is fetched fresh on every creation, because the CREP filter below
            // removes entries from it in place.
            ComponentDetailsActivity.resultCodes = TypeResultCode.getListOfComponentCodesForInspection(AppSession.getInstance().inspectionId);
            ComponentDetailsActivity.component = Components.getComponents(ComponentDetailsActivity.componentId);
            ComponentDetailsActivity.parentComponent = null;
            if (ComponentDetailsActivity.parentComponentId != null)
                ComponentDetailsActivity.parentComponent = Components.getComponents(ComponentDetailsActivity.parentComponentId);
            // Comments, actions and parts are all looked up for the same component and optional
            // parent, so a child component can have its own set under a given parent.
            ComponentDetailsActivity.componentComments = Comments.getCommentsForComponent(ComponentDetailsActivity.componentId, ComponentDetailsActivity.parentComponentId);
            ComponentDetailsActivity.componentActions = Actions.getActionsForComponent(ComponentDetailsActivity.componentId, ComponentDetailsActivity.parentComponentId);
            ComponentDetailsActivity.componentParts = Parts.getPartsForComponent(ComponentDetailsActivity.componentId, ComponentDetailsActivity.parentComponentId);
            // CREP is offered only when the result is already selected. The loop runs backwards so
            // that removing an entry shifts only entries already checked; a forward loop would
            // skip the entry after each removal.
            if (!AppSession.getInstance().resultDetails.selected) {
                for (int ndx = ComponentDetailsActivity.resultCodes.size() - 1; ndx >= 0; ndx--) {
                    TypeResultCode trc = ComponentDetailsActivity.resultCodes.get(ndx);
                    if (trc.getResultCode().trim().equalsIgnoreCase("CREP")) {
                        ComponentDetailsActivity.resultCodes.remove(trc);
                    }
                }
            }

            // getCount and getItem read isCosting and useManualCosting when called, so both must
            // be set before the adapter is built and the tabs are added.
            pagerAdapter = new TabPagerAdapter(this.getFragmentManager());
            viewPager = (ViewPager) findViewById(R.id.pager);
            viewPager.setAdapter(pagerAdapter);
            // When swiping between pages, select the corresponding tab.
            viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // When the page is selected, set the corresponding tab.
                    actionBar.setSelectedNavigationItem(position);
                }
            });

            // For each of the sections in the app, add a tab to the action bar.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                // Create a tab with text corresponding to the page title defined by the adapter.
                // Also specify this Activity object, which implements the TabListener interface, as the
                // listener for when this tab is selected.
                actionBar.addTab(actionBar.newTab()
                        .setText(pagerAdapter.getPageTitle(i))
                        .setTabListener(this)
                );
            }
        } catch (Exception e) {
            // Errors are only reported, and the activity is not finished.
            ErrorNotifier.showError(e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.component_details, menu);
        // initSaveMenuItem reads optionsMenu, so the menu must be stored before that call.
        optionsMenu = menu;
        this.initSaveMenuItem();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // Clear asks for confirmation, then returns the launching intent with CloseMode Delete.
        // Answering no leaves the screen open, but the tap is still consumed.
        if (itemId == R.id.componentdetails_action_clear) {
            if (!AlertDialogs.askYesNo(getText(R.string.component_delete_message), this))
                return true;
            // The launching intent is reused as the result, so the caller also gets back the
            // extras it sent, such as ComponentID and ResultID, next to CloseMode.
            Intent intent = this.getIntent();
            intent.putExtra("CloseMode", "Delete");
            // When this activity runs embedded in a parent activity, the result is set on the
            // parent, because that is the activity the caller started.
            if (this.getParent() == null) {
                this.setResult(RESULT_OK, intent);
            } else {
                this.getParent().setResult(RESULT_OK, intent);
            }
            this.finish();
            return true;
        } else if (itemId == R.id.componentdetails_action_save) {
            saveComponent();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In override-section mode Clear is removed here, and Save is disabled in
        // initSaveMenuItem, so neither is offered.
        if (ComponentDetailsActivity.overrideSectionId != null)
            menu.removeItem(R.id.componentdetails_action_clear);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Checks the result in a fixed order and stops at the first failure with a toast. The order is
     * mandatory auxiliary data, then a mandatory photo, then hasContent. Only when all three pass
     * is a new result given its defaults, and the activity finished with CloseMode Save.
     */
    private void saveComponent() {
        try {
            // Auxiliary data of every type is kept in resultDetails.remarks. A checkbox that was
            // toggled off holds "0", which is not empty, so it passes this check.
            if(ComponentDetailsActivity.component.doesHaveAuxData()){
                if(ComponentDetailsActivity.component.getAuxMandatory()){
                    if(StringUtils.isEmpty(AppSession.getInstance().resultDetails.remarks)){
                        Toast.makeText(AutoCheck.getAppContext(), getString(R.string.component_aux_data_warning), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            // resultDetails.description holds the comma-separated GUIDs of the photos added in
            // PhotoFragment, so an empty value means no photo yet.
            if(isPhotoRequired()){
                if(StringUtils.isEmpty(AppSession.getInstance().resultDetails.description)){
                    Toast.makeText(AutoCheck.getAppContext(), getString(R.string.component_mandatory_photo_missing), Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // hasContent receives true only in costing mode when the status code requires parts or
            // actions. The same condition then picks which warning is shown in the else branch.
            if (AppSession.getInstance().resultDetails.hasContent(ComponentDetailsActivity.isCosting && this.isPartOrActionRequired())) {
                // A null sequence marks a result not stored yet. Only then are the identifying
                // fields filled, so an existing result keeps its own priority, code, rank and
                // label.
                if (AppSession.getInstance().resultDetails.sequence == null) {
                    // The component id serves as the priority and its report name as the code. For
                    // example, component 42 gives priority 42.
                    AppSession.getInstance().resultDetails.priority = ComponentDetailsActivity.component.getComponentID();
                    AppSession.getInstance().resultDetails.code = ComponentDetailsActivity.component.getReportName();
                    AppSession.getInstance().resultDetails.selected = false;
                    AppSession.getInstance().resultDetails.completed = false;
                    AppSession.getInstance().resultDetails.weight = null;
                    // Rank and label are taken from the parent only for a positive parent id;
                    // otherwise they keep whatever the result already held.
                    if (ComponentDetailsActivity.parentComponentId != null && ComponentDetailsActivity.parentComponentId > 0) {
                        Components parent = Components.getComponents(ComponentDetailsActivity.parentComponentId);
                        AppSession.getInstance().resultDetails.rank = ComponentDetailsActivity.parentComponentId;
                        AppSession.getInstance().resultDetails.label = parent.getReportName();
                    }
                    AppSession.getInstance().resultDetails.cost = null;
                    AppSession.getInstance().resultDetails.required = true;
                    if (AppSession.getInstance().resultDetails.note == null) {
                        AppSession.getInstance().resultDetails.note = "";
                    }
                }
                // required is set for new and existing results alike, so every saved result is
                // marked required.
                AppSession.getInstance().resultDetails.required = true;

                Intent intent = this.getIntent();
                intent.putExtra("CloseMode", "Save");
                if (this.getParent() == null) {
                    this.setResult(RESULT_OK, intent);
                } else {
                    this.getParent().setResult(RESULT_OK, intent);
                }
                this.finish();
            } else {
                // The message follows the same condition as the hasContent call, so the user
                // learns whether parts or actions, or a result or comment, are missing.
                String message;
                if (ComponentDetailsActivity.isCosting && this.isPartOrActionRequired())
                    message = getString(R.string.component_details_missing_resultpartaction);
                else
                    message = getString(R.string.component_details_missing_resultcomment);
                Toast.makeText(AutoCheck.getAppContext(), message, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }

    /**
     * Decides from the current status code whether a costing save must carry parts or actions. No
     * status, or a code that is not of fail type, gives false. Labels FW or FWT and code CFWNT
     * need them only when the inspection's company is charged for FWT. Codes COPTN and CNONC never
     * need them. Any other fail code needs them: FW was already taken by the first test, so the
     * last assignment yields true.
     */
    private boolean isPartOrActionRequired() throws AppException {
        boolean isRequired = false;
        Integer statusCodeId = AppSession.getInstance().resultDetails.status;
        if (statusCodeId != null) {
            TypeResultCode trc = TypeResultCode.getTypeResultCodes(statusCodeId);
            if (trc.isOfFailType()) {
                if (trc.getButtonLabel().equals("FW") || trc.getButtonLabel().equals("FWT") || trc.getResultCode().equals("CFWNT"))
                    isRequired = Companies.isCompanyChargedForFWT(AppSession.getInstance().inspectionId);
                else if (!(trc.getResultCode().equals("COPTN") || trc.getResultCode().equals("CNONC")))
                    isRequired = !trc.getButtonLabel().equals("FW");
            }
        }
        return isRequired;
    }

    private void initSaveMenuItem() {
        saveItem = optionsMenu.getItem(0);
        // Save is disabled rather than hidden for override sections and read-only sessions, and
        // stays visible but inert.
        if ((ComponentDetailsActivity.overrideSectionId != null) || (AppSession.getInstance().readOnly))
            saveItem.setEnabled(false);
    }

    /**
     * Reads the mandatory-photo flag of the current status code. No status, an unknown code or a
     * lookup failure all give false, and a failure is also reported, so an error here never blocks
     * saving.
     */
    private boolean isPhotoRequired(){
        boolean mandatoryPhotoRequired = false;

        try {
            Integer statusCodeId = AppSession.getInstance().resultDetails.status;
            if (statusCodeId != null) {
                TypeResultCode trc = TypeResultCode.getTypeResultCodes(statusCodeId);
                if(trc !=  null){
                    mandatoryPhotoRequired = trc.getMandatoryPhoto();
                }
            }
        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
        return mandatoryPhotoRequired;
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * The pager listener set in onCreate does the reverse mapping, so tab and page stay in step
     * whether the user taps a tab or swipes.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // When the given tab is selected, switch to the corresponding page in the ViewPager.
        viewPager.setCurrentItem(tab.getPosition());
    }

    /**
     * Outside dialog launches the press is consumed and nothing happens, so the screen is left
     * through Save or Clear. In dialog launches the base behaviour runs only after the positive
     * button of the confirmation.
     */
    @Override
    public void onBackPressed() {
        // Only when launched as a dialog: ask for confirmation before going back
        if (!ComponentDetailsActivity.launchedAsDialog)
            return;
        CharSequence msg = getText(R.string.component_details_back_message);
        AlertDialogs.showMessage(msg, this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // ComponentDetailsActivity.super reaches the base method from inside the
                    // anonymous listener; calling this class's onBackPressed would show the dialog
                    // again.
                    ComponentDetailsActivity.super.onBackPressed();
                }
            }
        });
    }

    /**
     * Adapter that returns a fragment corresponding to
     * one of the tabs.
     */
    public class TabPagerAdapter extends androidx.legacy.app.FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Two pages, details and photos, or three with costing in the middle. getPageTitle and
            // getItem must agree with this count.
            return ComponentDetailsActivity.isCosting ? 3 : 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased in the default locale. The positions here must stay in step
            // with the fragments chosen in getItem: details first, costing second only in costing mode,
            // and photos last.
            Locale l = Locale.getDefault();
            if (ComponentDetailsActivity.isCosting) {
                if (position == 0) {
                    return getString(R.string.component_damage_details).toUpperCase(l);
                } else if (position == 1) {
                    return getString(R.string.component_damage_costing).toUpperCase(l);
                } else if (position == 2) {
                    return getString(R.string.component_damage_photos).toUpperCase(l);
                }
            } else {
                if (position == 0) {
                    return getString(R.string.component_damage_details).toUpperCase(l);
                } else if (position == 1) {
                    return getString(R.string.component_damage_photos).toUpperCase(l);
                }
            }
            return null;
        }

        @Override
        public Fragment getItem(int position) {
            // Three layouts exist. Manual costing pairs CommentDetailsFragment with
            // ManualCostingFragment, and plain costing pairs DetailsFragment with CostingFragment.
            // Without costing there are only DetailsFragment and PhotoFragment, whatever
            // useManualCosting says.
            if (ComponentDetailsActivity.isCosting && ComponentDetailsActivity.useManualCosting) {
                if (position == 0) {
                    return CommentDetailsFragment.newInstance();
                } else if (position == 1) {
                    return ManualCostingFragment.newInstance();
                } else if (position == 2) {
                    return PhotoFragment.newInstance();
                }
            } else if (ComponentDetailsActivity.isCosting) {
                if (position == 0) {
                    return DetailsFragment.newInstance();
                } else if (position == 1) {
                    return CostingFragment.newInstance();
                } else if (position == 2) {
                    return PhotoFragment.newInstance();
                }
            } else {
                if (position == 0) {
                    return DetailsFragment.newInstance();
                } else if (position == 1) {
                    return PhotoFragment.newInstance();
                }
            }

            // A position outside the current layout yields null.
            return null;
        }
    }

    /**
     * Costing tab for manual costing. It groups the result's parts and actions into parts, labour,
     * paint and mets sections, each with a subtotal, followed by a grand total. Row keys are a
     * letter plus the row's index in the matching local list: Q for parts, and L, P and M for
     * labour, paint and mets actions. Those lists hold the same objects as resultDetails, so
     * editing a row's object edits the session result directly.
     */
    public static class ManualCostingFragment extends Fragment implements ListItem.ItemActionListener {

        private ListView costingList;
        private View rootView;
        ListItemAdapter adapter;
        List<ListItem> items;
        /**
         * The section titles start as Labour, Paint and Mets. onCreateView replaces them with the
         * PRDP lookups whose second value is L, P or M.
         */
        String labourTitle;
        String paintTitle;
        String metsTitle;
        /**
         * Filled by rebuildItems from resultDetails. The indexes in the row keys refer to these
         * lists, so a key is valid only until the next rebuild.
         */
        ArrayList<RefurbPart> selectedParts = new ArrayList<>();
        ArrayList<RefurbAction> labourActions = new ArrayList<>();
        ArrayList<RefurbAction> paintActions = new ArrayList<>();
        ArrayList<RefurbAction> metsActions = new ArrayList<>();
        /**
         * Recomputed from zero on every rebuild; they are only displayed, never written back to
         * the session result.
         */
        double partsTotal = 0.0;
        double paintTotal = 0.0;
        double labourTotal = 0.0;
        double metsTotal = 0.0;

        public static ManualCostingFragment newInstance() {
            ManualCostingFragment fragment = new ManualCostingFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        // Actions of the component whose department lookup has the given code
        private ArrayList<Actions> getActionsForDepartment(String department) {
            // An empty department gives an empty list. A lookup failure is swallowed, and the
            // method then returns whatever matched before the failure.
            ArrayList<Actions> result = new ArrayList<>();
            try {
                if (!StringUtils.isEmpty(department)) {
                    for (Actions action : Actions.getActionsForComponent(ComponentDetailsActivity.componentId, ComponentDetailsActivity.parentComponentId)) {
                        // Matching uses the department lookup's second value, ignoring case.
                        // Actions without a department are never offered as options.
                        if (action.getDepartmentID() != null && department.equalsIgnoreCase(Lookup.getLookupValues(action.getDepartmentID().intValue()).getLookupValue2())) {
                            result.add(action);
                        }
                    }
                }
            } catch (Exception e) {
            }
            return result;
        }

        /**
         * Opens ActionEditActivity for the pressed row. The row key travels as tag and comes back
         * in the result, which is how onActivityResult finds the row again. A null list, an index
         * past the list or an empty tag does nothing.
         */
        private void editAction(List<RefurbAction> actions, int index, String tag) {
            if (actions != null && actions.size() > index && !StringUtils.isEmpty(tag)) {
                RefurbAction action = actions.get(index);
                Intent intent = new Intent(this.rootView.getContext(), ActionEditActivity.class);
                intent.putExtra("tag", tag);
                intent.putExtra("ActionName", action.ActionName);
                intent.putExtra("Rate", action.Rate);
                intent.putExtra("Hours", action.Hours);
                intent.putExtra("FixedCost", action.Cost);
                // 8963 is the action-edit request code, handled in onActivityResult together with
                // the part edit 8960 and the multi-select add 8945.
                this.startActivityForResult(intent, 8963);
            }
        }

        /**
         * The stored price is sent as both the current and the new cost, so the editor starts from
         * the line's own price rather than a catalogue price.
         */
        private void editPart(List<RefurbPart> parts, int index, String tag) {
            if (parts != null && parts.size() > index && !StringUtils.isEmpty(tag)) {
                RefurbPart part = parts.get(index);
                Intent intent = new Intent(this.rootView.getContext(), PartEditActivity.class);
                intent.putExtra("tag", tag);
                intent.putExtra("PartName", part.PartDescription);
                intent.putExtra("CurrentCost", part.PartPrice);
                intent.putExtra("NewCost", part.PartPrice);
                this.startActivityForResult(intent, 8960);
            }
        }

        /**
         * Returns the highest numeric LineId among the result's actions, or 0 when there are none.
         * Empty ids are skipped, and a non-numeric one throws NumberFormatException. New lines
         * take the following numbers: LineIds 1 and 3 make the next two actions 4 and 5.
         */
        private int getMaxActionLineId() {
            List<RefurbAction> actions = AppSession.getInstance().resultDetails.actions;
            int max = 0;
            if (actions != null) {
                for (RefurbAction action : AppSession.getInstance().resultDetails.actions) {
                    if (!StringUtils.isEmpty(action.LineId)) {
                        max = Math.max(max, Integer.parseInt(action.LineId));
                    }
                }
            }
            return max;
        }

        /**
         * Same rule for parts. Part and action line ids are counted separately, so a part and an
         * action may share a LineId.
         */
        private int getMaxPartLineId() {
            List<RefurbPart> parts = AppSession.getInstance().resultDetails.parts;
            int max = 0;
            if (parts != null) {
                for (RefurbPart part : AppSession.getInstance().resultDetails.parts) {
                    if (!StringUtils.isEmpty(part.LineId)) {
                        max = Math.max(max, Integer.parseInt(part.LineId));
                    }
                }
            }
            return max;
        }

        /**
         * Rebuilds every row from the session result. First the totals and local lists are reset,
         * then parts are collected and actions sorted by department. Then each section that has
         * selected lines or available options is added with its rows, an add button when options
         * exist, and a footer subtotal. A section with nothing selected and nothing to add is left
         * out entirely.
         */
        private void rebuildItems() {
            try {
                // Totals and lists must be cleared first because everything is recomputed;
                // otherwise each rebuild would add to the previous sums and rows.
                partsTotal = 0.0;
                paintTotal = 0.0;
                labourTotal = 0.0;
                metsTotal = 0.0;
                selectedParts.clear();
                paintActions.clear();
                labourActions.clear();
                metsActions.clear();
                if (AppSession.getInstance().resultDetails.parts != null) {
                    for (RefurbPart part : AppSession.getInstance().resultDetails.parts) {
                        selectedParts.add(part);
                        // Prices are stored as strings. A non-numeric one throws, and the outer
                        // catch reports it, leaving the list as it was before the rebuild.
                        partsTotal += Double.parseDouble(part.PartPrice);
                    }
                }
                if (AppSession.getInstance().resultDetails.actions != null) {
                    for (RefurbAction action : AppSession.getInstance().resultDetails.actions) {
                        // An action's department comes from its catalogue entry, found by
                        // ActionId. Department P goes to paint and M to mets, compared exactly.
                        // Everything else, including actions without a department, lands in
                        // labour.
                        Actions source = Actions.getActions(Integer.parseInt(action.ActionId));
                        if (source.getDepartmentID() != null) {
                            Lookup lookup = Lookup.getLookupValues(source.getDepartmentID());
                            if (lookup != null) {
                                String department = lookup.getLookupValue2();
                                if (department.equals("P")) {
                                    paintActions.add(action);
                                    paintTotal += action.calculatePriceFromCostRateAndHours();
                                    continue;
                                }
                                if (department.equals("M")) {
                                    metsActions.add(action);
                                    metsTotal += action.calculatePriceFromCostRateAndHours();
                                    continue;
                                }
                            }
                        }
                        // Anything not paint or mets counts as labour
                        labourActions.add(action);
                        labourTotal = labourTotal + action.calculatePriceFromCostRateAndHours();
                    }
                }
                List<Parts> availableParts = new ArrayList<>();
                List<Actions> paintOptions = new ArrayList<>();
                List<Actions> labourOptions = new ArrayList<>();
                List<Actions> metsOptions = new ArrayList<>();
                // Option lookups may fail silently. The option lists then stay empty, and the add
                // buttons are simply not shown.
                try {
                    availableParts = Parts.getPartsForComponent(ComponentDetailsActivity.componentId, ComponentDetailsActivity.parentComponentId);
                    paintOptions = getActionsForDepartment("P");
                    labourOptions = getActionsForDepartment("L");
                    metsOptions = getActionsForDepartment("M");
                } catch (Exception e) {
                }
                items.clear();
                if (selectedParts.size() + availableParts.size() > 0) {
                    items.add(new HeaderItem(getText(R.string.component_parts_section_title).toString()));
                    int ndx = 0;
                    for (RefurbPart part : selectedParts) {
                        // The key is Q plus the index in selectedParts, which onListItemClick and
                        // onListItemLongClick parse back to find the part.
                        items.add(new DualLineItem(part.PartDescription, null, "Q" + String.valueOf(ndx), part.PartPrice));
                        ndx++;
                    }
                    if (availableParts.size() > 0) {
                        // The button row has an empty first label and the add text second. Its key
                        // addpart is what onItemAction checks.
                        items.add(new RealButtonsListItem(Arrays.asList("",
                                String.format("Add %s", getText(R.string.component_parts_section_title).toString())), "addpart", this));
                    }
                    items.add(new FooterItem(String.format("%s Total: %s",
                            getText(R.string.component_parts_section_title).toString(), DateUtils.formatCurrency(partsTotal))));
                }
                if (labourActions.size() + labourOptions.size() > 0) {
                    items.add(new HeaderItem(labourTitle));
                    int ndx = 0;
                    for (RefurbAction action : labourActions) {
                        // The detail shows fixed cost, hours and rate. For Cost 10, Hours 1.5 and
                        // Rate 40 it reads 10 + 1.50 hrs @ 40 p/hour. Hours are parsed to print
                        // two decimals, so non-numeric hours make the rebuild fail.
                        String detail = String.format("%s + %.2f hrs @ %s p/hour", action.Cost,
                                Double.valueOf(Double.parseDouble(action.Hours)), action.Rate);
                        items.add(new DualLineItem(action.ActionName, null, "L" + String.valueOf(ndx), detail));
                        ndx++;
                    }
                    if (labourOptions.size() > 0) {
                        items.add(new RealButtonsListItem(Arrays.asList("", String.format("Add %s", labourTitle)), "addlabour", this));
                    }
                    items.add(new FooterItem(String.format("%s Total: %s", labourTitle, DateUtils.formatCurrency(labourTotal))));
                }
                if (paintActions.size() + paintOptions.size() > 0) {
                    items.add(new HeaderItem(paintTitle));
                    int ndx = 0;
                    for (RefurbAction action : paintActions) {
                        String detail = String.format("%s + %.2f hrs @ %s p/hour", action.Cost,
                                Double.valueOf(Double.parseDouble(action.Hours)), action.Rate);
                        items.add(new DualLineItem(action.ActionName, null, "P" + String.valueOf(ndx), detail));
                        ndx++;
                    }
                    if (paintOptions.size() > 0) {
                        items.add(new RealButtonsListItem(Arrays.asList("", String.format("Add %s", paintTitle)), "addpaint", this));
                    }
                    items.add(new FooterItem(String.format("%s Total: %s", paintTitle, DateUtils.formatCurrency(paintTotal))));
                }
                if (metsActions.size() + metsOptions.size() > 0) {
                    items.add(new HeaderItem(metsTitle));
                    int ndx = 0;
                    for (RefurbAction action : metsActions) {
                        String detail = String.format("%s + %.2f hrs @ %s p/hour", action.Cost,
                                Double.valueOf(Double.parseDouble(action.Hours)), action.Rate);
                        items.add(new DualLineItem(action.ActionName, null, "M" + String.valueOf(ndx), detail));
                        ndx++;
                    }
                    if (metsOptions.size() > 0) {
                        items.add(new RealButtonsListItem(Arrays.asList("", String.format("Add %s", metsTitle)), "addmets", this));
                    }
                    items.add(new FooterItem(String.format("%s Total: %s", metsTitle, DateUtils.formatCurrency(metsTotal))));
                }
                // The grand total adds the four subtotals and uses the default locale's currency
                // format, while the section footers use DateUtils.formatCurrency.
                items.add(new TextListItem("Total:", NumberFormat.getCurrencyInstance().format(partsTotal + paintTotal + labourTotal + metsTotal), "tag"));
                // The adapter keeps a cache, which is dropped before the change notice so that
                // rows are built from the new items.
                adapter.invalidateCache();
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }

        /**
         * Copies the editor's answer into the action at index. An empty name keeps the old one,
         * while empty hours or an empty fixed cost become "0". The rate is not read back. A null
         * intent or an index out of range changes nothing.
         */
        private void applyActionEdit(List<RefurbAction> actions, int index, Intent data) {
            if (data != null && actions != null && index >= 0 && actions.size() > index) {
                RefurbAction action = actions.get(index);
                String actionName = data.getStringExtra("ActionName");
                String hours = data.getStringExtra("Hours");
                String fixedCost = data.getStringExtra("FixedCost");
                action.ActionName = StringUtils.isEmpty(actionName) ? action.ActionName : actionName;
                action.Hours = StringUtils.isEmpty(hours) ? "0" : hours;
                action.Cost = StringUtils.isEmpty(fixedCost) ? "0" : fixedCost;
            }
        }

        /**
         * An empty PartName keeps the old description, and an empty NewCost sets the price to "0".
         * Because the part object is shared with resultDetails.parts, the session changes at once.
         */
        private void applyPartEdit(List<RefurbPart> parts, int index, Intent data) {
            if (data != null && parts != null && index >= 0 && parts.size() > index) {
                RefurbPart part = parts.get(index);
                String partName = data.getStringExtra("PartName");
                String cost = data.getStringExtra("NewCost");
                part.PartDescription = StringUtils.isEmpty(partName) ? part.PartDescription : partName;
                part.PartPrice = StringUtils.isEmpty(cost) ? "0" : cost;
            }
        }

        /**
         * A single tap on a Q, L, P or M row opens the matching editor, and other keys are
         * ignored. A letter with no valid number after it is swallowed by the empty catch.
         */
        protected void onListItemClick(ListItem li) {
            String key = li.getKey();
            if (!StringUtils.isEmpty(key) && (key.startsWith("Q") || key.startsWith("L") || key.startsWith("P") || key.startsWith("M"))) {
                try {
                    int index = Integer.parseInt(key.substring(1));
                    if (key.startsWith("Q")) {
                        editPart(selectedParts, index, key);
                        return;
                    }
                    if (key.startsWith("L")) {
                        editAction(labourActions, index, key);
                        return;
                    }
                    if (key.startsWith("P")) {
                        editAction(paintActions, index, key);
                        return;
                    }
                    if (key.startsWith("M")) {
                        editAction(metsActions, index, key);
                    }
                } catch (Exception e) {
                }
            }
        }

        /**
         * A long press asks before deleting the pressed line from the session result, then
         * rebuilds. The index is captured at the press. The line is found in resultDetails by
         * PartId or ActionId, ignoring case, and the first match is removed. It returns true when
         * a dialog was shown, so the press is not also handled as a click.
         */
        protected boolean onListItemLongClick(ListItem li) {
            String key = li.getKey();
            if (StringUtils.isEmpty(key) || !(key.startsWith("Q") || key.startsWith("L") || key.startsWith("P") || key.startsWith("M")))
                return false;
            final int index = Integer.parseInt(key.substring(1));
            ArrayList<RefurbAction> list;
            if (key.startsWith("Q")) {
                final ArrayList<RefurbPart> partList = selectedParts;
                AlertDialogs.showMessage(getText(R.string.manual_costing_delete_message), this.rootView.getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            try {
                                RefurbPart part = partList.get(index);
                                for (int ndx = 0; ndx < AppSession.getInstance().resultDetails.parts.size(); ndx++) {
                                    if (AppSession.getInstance().resultDetails.parts.get(ndx).PartId.equalsIgnoreCase(part.PartId)) {
                                        AppSession.getInstance().resultDetails.parts.remove(ndx);
                                        break;
                                    }
                                }
                                rebuildItems();
                            } catch (Exception ex) {
                                ErrorNotifier.showError(ex);
                            }
                        }
                    }
                });
                return true;
            } else if (key.startsWith("L")) {
                list = labourActions;
            } else if (key.startsWith("P")) {
                list = paintActions;
            } else if (key.startsWith("M")) {
                list = metsActions;
            } else {
                list = null;
            }
            // Action rows are deletable only when the index still fits the section list; otherwise
            // false lets the press fall through.
            if (list != null && list.size() > index) {
                final ArrayList<RefurbAction> actionList = list;
                AlertDialogs.showMessage(getText(R.string.manual_costing_delete_message), this.rootView.getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            try {
                                RefurbAction action = actionList.get(index);
                                for (int ndx = 0; ndx < AppSession.getInstance().resultDetails.actions.size(); ndx++) {
                                    if (AppSession.getInstance().resultDetails.actions.get(ndx).ActionId.equalsIgnoreCase(action.ActionId)) {
                                        AppSession.getInstance().resultDetails.actions.remove(ndx);
                                        break;
                                    }
                                }
                                rebuildItems();
                            } catch (Exception ex) {
                                ErrorNotifier.showError(ex);
                            }
                        }
                    }
                });
                return true;
            }
            return false;
        }

        /**
         * Handles three answers: 8945 adds the lines chosen in the multi-select list, 8963 applies
         * an action edit, and 8960 applies a part edit. The list is rebuilt afterwards for every
         * request and result, including cancels.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 8945 && resultCode == Activity.RESULT_OK) {
                // The tag holds the key of the add button that opened the list: addpart,
                // addlabour, addpaint or addmets.
                String tag = data.getStringExtra("tag");
                try {
                    Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                    ArrayList<String> selectedItems = data.getStringArrayListExtra("SelectedItems");
                    // Both lists are created up front, so the add loops below can append without
                    // further null checks.
                    if (AppSession.getInstance().resultDetails.actions == null) {
                        AppSession.getInstance().resultDetails.actions = new ArrayList<>();
                    }
                    if (AppSession.getInstance().resultDetails.parts == null) {
                        AppSession.getInstance().resultDetails.parts = new ArrayList<>();
                    }
                    // Line ids continue from the current maximum, and each added line takes the
                    // next one. With a maximum of 2, three chosen parts get 3, 4 and 5.
                    int actionLineId = getMaxActionLineId();
                    int partLineId = getMaxPartLineId();
                    if ("addpart".equalsIgnoreCase(tag)) {
                        List<Parts> availableParts = Parts.getPartsForComponent(ComponentDetailsActivity.componentId,
                                ComponentDetailsActivity.parentComponentId);
                        // Selected names are matched back to the catalogue by description,
                        // ignoring case. The first match wins, so two parts with the same
                        // description both resolve to the first, and an unmatched name is skipped.
                        for (String name : selectedItems) {
                            if (!StringUtils.isEmpty(name)) {
                                for (Parts part : availableParts) {
                                    if (name.equalsIgnoreCase(part.getPartDescription())) {
                                        List<RefurbPart> parts = AppSession.getInstance().resultDetails.parts;
                                        partLineId++;
                                        parts.add(part.buildRefurbPart(partLineId));
                                        break;
                                    }
                                }
                            }
                        }
                    } else if ("addlabour".equalsIgnoreCase(tag)) {
                        ArrayList<Actions> options = getActionsForDepartment("L");
                        for (String name : selectedItems) {
                            if (!StringUtils.isEmpty(name)) {
                                for (Actions action : options) {
                                    if (name.equalsIgnoreCase(action.getActionName())) {
                                        new ActionPricing(action.getPricing());
                                        List<RefurbAction> actions = AppSession.getInstance().resultDetails.actions;
                                        actionLineId++;
                                        // buildRefurbAction receives the inspection and the new
                                        // line id, and the resulting line is appended to the
                                        // session's actions.
                                        actions.add(action.buildRefurbAction(inspection, actionLineId));
                                        break;
                                    }
                                }
                            }
                        }
                    } else if ("addPaint".equalsIgnoreCase(tag)) {
                        // The tag test above ignores case, so this branch serves the addpaint key
                        // set by rebuildItems and only offers department P actions.
                        ArrayList<Actions> options = getActionsForDepartment("P");
                        for (String name : selectedItems) {
                            if (!StringUtils.isEmpty(name)) {
                                for (Actions action : options) {
                                    if (name.equalsIgnoreCase(action.getActionName())) {
                                        new ActionPricing(action.getPricing());
                                        List<RefurbAction> actions = AppSession.getInstance().resultDetails.actions;
                                        actionLineId++;
                                        actions.add(action.buildRefurbAction(inspection, actionLineId));
                                        break;
                                    }
                                }
                            }
                        }
                    } else if ("addmets".equalsIgnoreCase(tag)) {
                        ArrayList<Actions> options = getActionsForDepartment("M");
                        for (String name : selectedItems) {
                            if (!StringUtils.isEmpty(name)) {
                                for (Actions action : options) {
                                    if (name.equalsIgnoreCase(action.getActionName())) {
                                        new ActionPricing(action.getPricing());
                                        List<RefurbAction> actions = AppSession.getInstance().resultDetails.actions;
                                        actionLineId++;
                                        actions.add(action.buildRefurbAction(inspection, actionLineId));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ErrorNotifier.showError(e);
                }
            } else if (requestCode == 8963 && resultCode == Activity.RESULT_OK) {
                try {
                    String tag = data.getStringExtra("tag");
                    if (!StringUtils.isEmpty(tag)) {
                        ArrayList<RefurbAction> list = null;
                        if (tag.startsWith("L")) {
                            list = labourActions;
                        } else if (tag.startsWith("P")) {
                            list = paintActions;
                        } else if (tag.startsWith("M")) {
                            list = metsActions;
                        }
                        if (list != null) {
                            // The tag is the row key sent by editAction. Its letter picks the
                            // section list, and the rest is the index into that list.
                            int index = Integer.parseInt(tag.substring(1));
                            applyActionEdit(list, index, data);
                        }
                    }
                } catch (Exception ex) {
                    ErrorNotifier.showError(ex);
                }
            } else if (requestCode == 8960 && resultCode == Activity.RESULT_OK) {
                try {
                    String tag = data.getStringExtra("tag");
                    if (!StringUtils.isEmpty(tag) && tag.startsWith("Q")) {
                        int index = Integer.parseInt(tag.substring(1));
                        applyPartEdit(selectedParts, index, data);
                    }
                } catch (Exception ex) {
                    ErrorNotifier.showError(ex);
                }
            }
            // Runs even for cancelled or unrelated results, so the rows always reflect the session
            // result when this returns.
            this.rebuildItems();
        }

        /**
         * Builds the list and its click and long-click handlers, reads the section titles from the
         * PRDP lookups, and fills the list once. Any failure is reported and null is returned,
         * leaving the tab without a view.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            try {
                rootView = inflater.inflate(
                        R.layout.fragment_component_costing, container, false);

                costingList = (ListView) this.rootView.findViewById(R.id.componentcosting_fragment_listview);
                costingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent,
                                            View view,
                                            int position,
                                            long id) {
                        onListItemClick((ListItem) parent.getItemAtPosition(position));
                    }
                });
                costingList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view,
                                                   int position,
                                                   long id) {
                        return onListItemLongClick((ListItem) parent.getItemAtPosition(position));
                    }
                });
                items = new ArrayList<ListItem>();
                adapter = new ListItemAdapter(this.rootView.getContext(), items);
                costingList.setAdapter(adapter);
                labourTitle = "Labour";
                paintTitle = "Paint";
                metsTitle = "Mets";
                // A later lookup with the same second value overwrites an earlier one, so the last
                // PRDP entry for each department decides its title.
                for (Lookup lookup : Lookup.getLookupsForCategory("PRDP")) {
                    if (lookup.getLookupValue2().equalsIgnoreCase("P")) {
                        paintTitle = lookup.getLookupValue();
                    } else if (lookup.getLookupValue2().equalsIgnoreCase("L")) {
                        labourTitle = lookup.getLookupValue();
                    } else if (lookup.getLookupValue2().equalsIgnoreCase("M")) {
                        metsTitle = lookup.getLookupValue();
                    }
                }
                rebuildItems();

                return rootView;
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
            return null;
        }

        /**
         * Called by the add buttons. In a read-only session it only rebuilds the list. Otherwise
         * it lists the available part descriptions, or the action names of the button's
         * department, and opens the multi-select list under 8945. The button key goes along as tag
         * so the answer knows what to add.
         */
        @Override
        public void onItemAction(int position, ListItem item) {
            if (AppSession.getInstance().readOnly) {
                this.rebuildItems();
                return;
            }
            try {
                if (item.getKey().equalsIgnoreCase("addpart")) {
                    ArrayList<String> names = new ArrayList<>();
                    for (Parts part : Parts.getPartsForComponent(ComponentDetailsActivity.componentId,
                            ComponentDetailsActivity.parentComponentId)) {
                        names.add(part.getPartDescription());
                    }
                    Intent intent = new Intent(this.rootView.getContext(), TextListMultiSelectActivity.class);
                    intent.putStringArrayListExtra("Strings", names);
                    intent.putExtra("tag", "addpart");
                    this.startActivityForResult(intent, 8945);
                } else if (item.getKey().equalsIgnoreCase("addlabour") || item.getKey().equalsIgnoreCase("addpaint") || item.getKey().equalsIgnoreCase("addmets")) {
                    // The department follows the button: labour L, paint P, mets M
                    String department = item.getKey().equalsIgnoreCase("addlabour") ? "L" : item.getKey().equalsIgnoreCase("addpaint") ? "P" : "M";
                    ArrayList<String> names = new ArrayList<>();
                    for (Actions action : getActionsForDepartment(department)) {
                        names.add(action.getActionName());
                    }
                    Intent intent = new Intent(this.rootView.getContext(), TextListMultiSelectActivity.class);
                    intent.putStringArrayListExtra("Strings", names);
                    intent.putExtra("tag", item.getKey());
                    this.startActivityForResult(intent, 8945);
                }
            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }
    }

    /**
     * Costing tab when manual costing is off. Every catalogue part and action of the component is
     * a checkbox row, checked when the session result has a line with the same id. A tap toggles
     * the line, and a long press opens an editor whose answer turns the line into an override,
     * shown with an asterisk. Keys are P or A plus the index in componentParts or
     * componentActions.
     */
    public static class CostingFragment extends Fragment {

        private View rootView;
        private ListView costingList;
        ListItemAdapter adapter;
        List<ListItem> items;


        public static CostingFragment newInstance() {
            CostingFragment fragment = new CostingFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Lists the parts section, then the actions section, then a total that counts checked rows
         * only.
         */
        private void rebuildItems() {
            try {
                items.clear();
                CharSequence msg;
                msg = getText(R.string.component_parts_section_title);
                items.add(new HeaderItem(msg.toString()));
                BigDecimal bigdecimal;
                double grandTotal = 0;
                int ndx = 0;
                for (Parts part : ComponentDetailsActivity.componentParts) {
                    boolean isOverride = false;
                    boolean isSelected = false;
                    bigdecimal = new BigDecimal(0);
                    if (AppSession.getInstance().resultDetails.parts != null) {
                        for (RefurbPart rp : AppSession.getInstance().resultDetails.parts) {
                            // Lines are matched by their numeric PartId. A non-numeric id throws,
                            // and the outer catch reports it, ending the rebuild.
                            if (Integer.parseInt(rp.PartId) == part.getPartId()) {
                                isSelected = true;
                                // IsOverride "1" means the stored price replaces the catalogue
                                // price; an empty or null stored price counts as 0.
                                if (rp.IsOverride != null && rp.IsOverride.equalsIgnoreCase("1")) {
                                    isOverride = true;
                                    String value = "0";
                                    if ((rp.PartPrice != null) && (rp.PartPrice.length() > 0))
                                        value = rp.PartPrice;
                                    bigdecimal = new BigDecimal(value);
                                }
                                break;
                            }
                        }
                    }
                    // Without an override the catalogue price is shown, or 0 when the part has no
                    // price.
                    if (!isOverride) {
                        if (part.getPrice() == null)
                            bigdecimal = new BigDecimal(0);
                        else
                            bigdecimal = part.getPrice();
                    }
                    if (isSelected)
                        grandTotal += bigdecimal.doubleValue();
                    // The title is the description, the price in the default currency format and
                    // an asterisk for overrides. A part D overridden at 25 shows as D ($25.00*) in
                    // a US locale.
                    String title = String.format("%s (%s%s)", part.getPartDescription(), NumberFormat.getCurrencyInstance().format(bigdecimal), isOverride ? "*" : "");
                    String key = "P" + String.valueOf(ndx);
                    CheckBoxListItem item = new CheckBoxListItem(title, isSelected, key, false);
                    items.add(item);
                    ndx++;
                }
                msg = getText(R.string.component_actions_section_title);
                items.add(new HeaderItem(msg.toString()));
                ndx = 0;
                for (Actions action : ComponentDetailsActivity.componentActions) {
                    boolean isOverride = false;
                    String title;
                    boolean isSelected = false;
                    bigdecimal = new BigDecimal(0);
                    title = action.getActionName();
                    if (AppSession.getInstance().resultDetails.actions != null) {
                        for (RefurbAction rp : AppSession.getInstance().resultDetails.actions) {
                            if (Integer.parseInt(rp.ActionId) == action.getActionId()) {
                                isSelected = true;
                                if (rp.IsOverride != null && rp.IsOverride.equalsIgnoreCase("1")) {
                                    isOverride = true;
                                    String value = "0";
                                    if ((rp.Hours != null) && (rp.Hours.length() > 0))
                                        value = rp.Hours;
                                    BigDecimal hours = new BigDecimal(value);
                                    value = "0";
                                    if ((rp.Rate != null) && (rp.Rate.length() > 0))
                                        value = rp.Rate;
                                    BigDecimal rate = new BigDecimal(value);
                                    value = "0";
                                    if ((rp.Cost != null) && (rp.Cost.length() > 0))
                                        value = rp.Cost;
                                    BigDecimal fixed = new BigDecimal(value);
                                    // An override action's price is rate times hours plus fixed
                                    // cost, with empty parts counted as 0. Rate 40, hours 1.5 and
                                    // fixed 10 give 40 × 1.5 + 10 = 70.
                                    bigdecimal = rate.multiply(hours).add(fixed);
                                    title = rp.ActionName;
                                }
                                break;
                            }
                        }
                    }
                    if (!isOverride) {
                        // A non-override action shows its catalogue price, even when a session
                        // line exists for it.
                        bigdecimal = action.getPrice();
                    }
                    if (isSelected)
                        grandTotal += bigdecimal.doubleValue();
                    title = String.format("%s (%s%s)", title, NumberFormat.getCurrencyInstance().format(bigdecimal), isOverride ? "*" : "");
                    String key = "A" + String.valueOf(ndx);
                    CheckBoxListItem item = new CheckBoxListItem(title, isSelected, key, false);
                    items.add(item);
                    ndx++;
                }
                // The total is shown as a header row, so the click handlers ignore it.
                String total = "Total: " + NumberFormat.getCurrencyInstance().format(grandTotal);
                items.add(new HeaderItem(total));
                adapter.invalidateCache();
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }

        /**
         * Only checkbox rows react. Tapping an A row removes the first session line with that
         * ActionId, or adds a line copied from the catalogue with IsOverride "0". P rows do the
         * same for parts. Removing a line also drops any override it carried.
         */
        protected void onListItemClick(ListItem li) {
            if (!(li instanceof CheckBoxListItem))
                return;
            String key = li.getKey();
            if (key.startsWith("A")) {
                int index = Integer.parseInt(key.substring(1));
                Actions action = ComponentDetailsActivity.componentActions.get(index);
                try {
                    RefurbAction refurbAction = null;
                    boolean isSelected = false;
                    if (AppSession.getInstance().resultDetails.actions != null) {
                        // Is this action already selected?
                        int seqIndex = -1;
                        int position = 0;
                        for (RefurbAction rp : AppSession.getInstance().resultDetails.actions) {
                            if (Integer.parseInt(rp.ActionId) == action.getActionId()) {
                                isSelected = true;
                                seqIndex = position;
                                break;
                            }
                            position++;
                        }
                        if (isSelected) {
                            AppSession.getInstance().resultDetails.actions.remove(seqIndex);
                        } else {
                            // The new line copies the catalogue fixed cost, rate and hours as
                            // text, or null where the catalogue has none. The allowance GUID
                            // becomes an empty string when the action has none.
                            refurbAction = new RefurbAction(null);
                            refurbAction.ActionId = String.valueOf(action.getActionId());
                            refurbAction.ActionName = action.getActionName();
                            refurbAction.IsOverride = "0";
                            refurbAction.InspectionResultRefurbAllowanceGuid = (action.getAllowanceGuid() == null ? "" : action.getAllowanceGuid().toString());
                            refurbAction.Cost = action.FixedCost == null ? null : String.valueOf(action.FixedCost.doubleValue());
                            refurbAction.Rate = action.Rate == null ? null : String.valueOf(action.Rate.doubleValue());
                            refurbAction.Hours = action.ActionHours == null ? null : String.valueOf(action.ActionHours.doubleValue());
                            AppSession.getInstance().resultDetails.actions.add(refurbAction);
                        }
                    } else {
                        // No actions yet, create the list first, then add
                        AppSession.getInstance().resultDetails.actions = new ArrayList<RefurbAction>();
                        refurbAction = new RefurbAction(null);
                        refurbAction.ActionId = String.valueOf(action.getActionId());
                        refurbAction.ActionName = action.getActionName();
                        refurbAction.IsOverride = "0";
                        refurbAction.InspectionResultRefurbAllowanceGuid = (action.getAllowanceGuid() == null ? "" : action.getAllowanceGuid().toString());
                        refurbAction.Cost = action.FixedCost == null ? null : String.valueOf(action.FixedCost.doubleValue());
                        refurbAction.Rate = action.Rate == null ? null : String.valueOf(action.Rate.doubleValue());
                        refurbAction.Hours = action.ActionHours == null ? null : String.valueOf(action.ActionHours.doubleValue());
                        AppSession.getInstance().resultDetails.actions.add(refurbAction);
                    }
                    this.rebuildItems();
                } catch (Exception e) {
                    ErrorNotifier.showError(e);
                }
            } else if (key.startsWith("P")) {
                int index = Integer.parseInt(key.substring(1));
                Parts part = ComponentDetailsActivity.componentParts.get(index);
                try {

                    RefurbPart refurbPart = null;
                    boolean isSelected = false;
                    if (AppSession.getInstance().resultDetails.parts != null) {
                        // Is this part already selected?
                        int seqIndex = -1;
                        int position = 0;
                        for (RefurbPart rp : AppSession.getInstance().resultDetails.parts) {
                            if (Integer.parseInt(rp.PartId) == part.getPartId()) {
                                isSelected = true;
                                seqIndex = position;
                                break;
                            }
                            position++;
                        }
                        if (isSelected) {
                            AppSession.getInstance().resultDetails.parts.remove(seqIndex);
                        } else {
                            refurbPart = new RefurbPart(null);
                            refurbPart.PartId = String.valueOf(part.getPartId());
                            refurbPart.PartDescription = part.getPartDescription();
                            // The part price is the catalogue price turned into text.
                            refurbPart.PartPrice = String.valueOf(part.getPrice());
                            AppSession.getInstance().resultDetails.parts.add(refurbPart);
                        }
                    } else {
                        // No parts yet, create the list first, then add
                        AppSession.getInstance().resultDetails.parts = new ArrayList<RefurbPart>();
                        refurbPart = new RefurbPart(null);
                        refurbPart.PartId = String.valueOf(part.getPartId());
                        refurbPart.PartDescription = part.getPartDescription();
                        refurbPart.PartPrice = String.valueOf(part.getPrice());
                        AppSession.getInstance().resultDetails.parts.add(refurbPart);
                    }
                    this.rebuildItems();
                } catch (Exception e) {
                    ErrorNotifier.showError(e);
                }
            }
        }

        /**
         * Opens the action or part editor for the pressed row without changing the session. A row
         * not yet selected is modelled by a throwaway copy of the catalogue entry, so the editor
         * starts from either the override values or the catalogue values. The catalogue id goes
         * along as ActionId or PartId, so the answer can find its row.
         */
        protected boolean onListItemLongClick(ListItem li) {
            if (!(li instanceof CheckBoxListItem))
                return false;
            String key = li.getKey();
            if (key.startsWith("A"))
            {
                int index = Integer.parseInt(key.substring(1));
                Actions action = ComponentDetailsActivity.componentActions.get(index);
                try {
                    boolean isSelected = false;
                    RefurbAction refurbAction = null;
                    if (AppSession.getInstance().resultDetails.actions != null) {
                        for (RefurbAction rp : AppSession.getInstance().resultDetails.actions) {
                            if (Integer.parseInt(rp.ActionId) == action.getActionId()) {
                                isSelected = true;
                                refurbAction = rp;
                                break;
                            }
                        }
                    }
                    BigDecimal actionPrice = action.getPrice();
                    if (!isSelected) {
                        //if no action selected...create a new one...
                        refurbAction = new RefurbAction(null);
                        refurbAction.ActionId = String.valueOf(action.getActionId());
                        refurbAction.ActionName = action.getActionName();
                        refurbAction.IsOverride = "0";
                        refurbAction.InspectionResultRefurbAllowanceGuid = (action.getAllowanceGuid() == null ? "" : action.getAllowanceGuid().toString());
                        refurbAction.Cost = action.FixedCost == null ? null : String.valueOf(action.FixedCost.doubleValue());
                        refurbAction.Rate = action.Rate == null ? null : String.valueOf(action.Rate.doubleValue());
                        refurbAction.Hours = action.ActionHours == null ? null : String.valueOf(action.ActionHours.doubleValue());
                    }
                    Intent intent = new Intent(this.rootView.getContext(), ActionEditActivity.class);
                    intent.putExtra("ActionId", action.getActionId());
                    intent.putExtra("ActionName", refurbAction.ActionName);
                    if (refurbAction.IsOverride != null && refurbAction.IsOverride.equalsIgnoreCase("1")) {
                        intent.putExtra("Rate", refurbAction.Rate);
                        intent.putExtra("Hours", refurbAction.Hours);
                        intent.putExtra("FixedCost", refurbAction.Cost);
                    } else {
                        actionPrice = action.getPrice();
                        intent.putExtra("Rate", action.Rate == null ? null : String.valueOf(action.Rate.doubleValue()));
                        intent.putExtra("Hours", action.ActionHours == null ? null : String.valueOf(action.ActionHours.doubleValue()));
                        intent.putExtra("FixedCost", action.FixedCost == null ? null : String.valueOf(action.FixedCost.doubleValue()));
                    }
                    this.startActivityForResult(intent, 8963);
                    return true;
                } catch (Exception e) {
                    ErrorNotifier.showError(e);
                }
            } else if (key.startsWith("P"))
            {
                int index = Integer.parseInt(key.substring(1));
                Parts part = ComponentDetailsActivity.componentParts.get(index);
                try {
                    boolean isSelected = false;
                    RefurbPart refurbPart = null;
                    if (AppSession.getInstance().resultDetails.parts != null) {
                        //Is part selected?
                        for (RefurbPart rp : AppSession.getInstance().resultDetails.parts) {
                            if (Integer.parseInt(rp.PartId) == part.getPartId()) {
                                isSelected = true;
                                refurbPart = rp;
                                break;
                            }
                        }
                    }
                    if (!isSelected) {
                        //if no part selected...create a new one...
                        refurbPart = new RefurbPart(null);
                        refurbPart.PartId = String.valueOf(part.getPartId());
                        refurbPart.PartDescription = part.getPartDescription();
                        refurbPart.PartPrice = String.valueOf(part.getPrice());
                    }
                    Intent intent = new Intent(this.rootView.getContext(), PartEditActivity.class);
                    intent.putExtra("PartId", part.getPartId());
                    intent.putExtra("PartName", refurbPart.PartDescription);
                    // CurrentCost always carries the catalogue price. NewCost carries the override
                    // price only for an override line and is null otherwise, leaving the editor
                    // without a new cost.
                    if (refurbPart.IsOverride != null && refurbPart.IsOverride.equalsIgnoreCase("1")) {
                        intent.putExtra("CurrentCost", String.valueOf(part.getPrice()));
                        intent.putExtra("NewCost", refurbPart.PartPrice);
                    } else {
                        intent.putExtra("CurrentCost", String.valueOf(part.getPrice()));
                        intent.putExtra("NewCost", (String) null);
                    }
                    this.startActivityForResult(intent, 8960);

                    return true;
                } catch (Exception e) {
                    ErrorNotifier.showError(e);
                }
            }
            // Headers, keys other than A or P, and reported failures leave the long press
            // unhandled.
            return false;
        }

        /**
         * Applies an editor's answer. The row is found by the returned id in the component's
         * catalogue, and an unknown id or a cancel changes nothing. The matching session line is
         * updated, or a new one added, and either way marked IsOverride "1", so editing an
         * unchecked row also checks it.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 8960)  // part edit result
            {
                if (resultCode != Activity.RESULT_OK)
                    return;
                try {
                    // A missing PartId reads as -1, which matches no catalogue part, so the method
                    // returns without changes.
                    Integer partId = data.getIntExtra("PartId", -1);
                    String partName = data.getStringExtra("PartName");
                    String cost = data.getStringExtra("NewCost");
                    Parts match = null;
                    for (Parts part : ComponentDetailsActivity.componentParts) {
                        if (part.getPartId().equals(partId)) {
                            match = part;
                            break;
                        }
                    }
                    if (match == null)
                        return;
                    RefurbPart refurbPart = null;
                    // Here isOverride means that a session line for this part already exists; the
                    // flag decides between updating that line and appending a new one.
                    boolean isOverride = false;
                    if (AppSession.getInstance().resultDetails.parts != null) {
                        for (RefurbPart rp : AppSession.getInstance().resultDetails.parts)
                            if (Integer.parseInt(rp.PartId) == partId) {
                                isOverride = true;
                                refurbPart = rp;
                                break;
                            }
                    }
                    if (!isOverride) {
                        refurbPart = new RefurbPart(null);
                        refurbPart.PartId = String.valueOf(match.getPartId());
                        refurbPart.PartDescription = match.getPartDescription();
                    }
                    refurbPart.IsOverride = "1";
                    // The new cost is stored as given, even when null or empty. rebuildItems then
                    // prices such an override as 0.
                    refurbPart.PartPrice = cost;
                    if (!isOverride) {
                        if (AppSession.getInstance().resultDetails.parts == null)
                            AppSession.getInstance().resultDetails.parts = new ArrayList<RefurbPart>();
                        AppSession.getInstance().resultDetails.parts.add(refurbPart);
                    }
                } catch (Exception ex) {
                    ErrorNotifier.showError(ex);
                }
            } else if (requestCode == 8963) { // action edit result
                if (resultCode != Activity.RESULT_OK)
                    return;
                try {
                    Integer actionId = data.getIntExtra("ActionId", -1);
                    String actionName = data.getStringExtra("ActionName");
                    String hours = data.getStringExtra("Hours");
                    String fixedCost = data.getStringExtra("FixedCost");
                    Actions match = null;
                    for (Actions action : ComponentDetailsActivity.componentActions) {
                        if (action.getActionId().equals(actionId)) {
                            match = action;
                            break;
                        }
                    }
                    if (match == null)
                        return;
                    boolean isOverride = false;
                    RefurbAction refurbAction = null;
                    if (AppSession.getInstance().resultDetails.actions != null) {
                        for (RefurbAction ra : AppSession.getInstance().resultDetails.actions)
                            if (Integer.parseInt(ra.ActionId) == actionId) {
                                isOverride = true;
                                refurbAction = ra;
                                break;
                            }
                    }
                    if (!isOverride) {
                        refurbAction = new RefurbAction(null);
                        refurbAction.ActionId = String.valueOf(match.getActionId());
                        refurbAction.InspectionResultRefurbAllowanceGuid = (match.getAllowanceGuid() == null ? "" : match.getAllowanceGuid().toString());
                    }
                    // Only the name, fixed cost and hours come from the editor. An existing line
                    // keeps the rate it had, and a new line gets no rate here; rebuildItems treats
                    // a missing rate as 0.
                    refurbAction.ActionName = actionName;
                    refurbAction.IsOverride = "1";
                    refurbAction.Cost = fixedCost;
                    refurbAction.Hours = hours;
                    if (!isOverride) {
                        if (AppSession.getInstance().resultDetails.actions == null)
                            AppSession.getInstance().resultDetails.actions = new ArrayList<RefurbAction>();
                        AppSession.getInstance().resultDetails.actions.add(refurbAction);
                    }
                } catch (Exception ex) {
                    ErrorNotifier.showError(ex);
                }
            } else {
                // Other request codes return early and skip the rebuild.
                return;
            }
            this.rebuildItems();
        }

        /**
         * Uses the same list setup as the other tabs, with click and long-click handlers. The list
         * is filled once here and again after each change.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            try {
                rootView = inflater.inflate(
                        R.layout.fragment_component_costing, container, false);

                costingList = (ListView) this.rootView.findViewById(R.id.componentcosting_fragment_listview);
                costingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent,
                                            View view,
                                            int position,
                                            long id) {
                        onListItemClick((ListItem) parent.getItemAtPosition(position));
                    }
                });
                costingList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view,
                                                   int position,
                                                   long id) {
                        return onListItemLongClick((ListItem) parent.getItemAtPosition(position));
                    }
                });
                items = new ArrayList<ListItem>();
                adapter = new ListItemAdapter(this.rootView.getContext(), items);
                costingList.setAdapter(adapter);
                rebuildItems();

                return rootView;
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
            return null;
        }
    }

    /**
     * Details tab when manual costing is off. It shows a heading, the result code selector, any
     * auxiliary data field, then the component's catalogue comments as checkboxes. When free-text
     * comments are enabled, a note row comes before the comments. Auxiliary data is kept as text
     * in resultDetails.remarks and the note in resultDetails.note.
     */
    public static class DetailsFragment extends Fragment implements ListItem.ItemActionListener {

        private View rootView;
        private ListView listView;
        ListItemAdapter adapter;
        List<ListItem> items;
        /**
         * True while reloadItems rebuilds the list. Result code callbacks that arrive meanwhile
         * are ignored, so recreating the selector does not count as a user choice.
         */
        boolean refreshing = false;

        public static DetailsFragment newInstance() {
            DetailsFragment fragment = new DetailsFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The heading is the override name only for a component whose external code is GENERIC,
         * and only when an override name was given; otherwise it is the component's report name.
         */
        private void reloadItems() {
            try {
                refreshing = true;
                items.clear();
                String heading;
                if(ComponentDetailsActivity.component.getExternalCode() != null && ComponentDetailsActivity.component.getExternalCode().equalsIgnoreCase("GENERIC")){
                    if(ComponentDetailsActivity.overrideName != null && ComponentDetailsActivity.overrideName.length() > 0) {
                        heading = ComponentDetailsActivity.overrideName;
                    } else {
                        heading = ComponentDetailsActivity.component.getReportName();
                    }
                } else {
                    heading = ComponentDetailsActivity.component.getReportName();
                }
                items.add(new HeaderItem(heading));

                addResultCodeSelector(AppSession.getInstance().resultDetails.status);

                this.addAuxDataItems();

                CharSequence headingText = getString(R.string.component_details_comments_heading);
                items.add(new HeaderItem(headingText.toString()));

                addFreeTextAndComments();

                adapter.invalidateCache();
                adapter.notifyDataSetChanged();
                refreshing = false;
            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }

        /**
         * With exactly one code no selector is shown, and that code becomes the status at once, so
         * the user never has to pick it. With no codes, or two or more, a selector row is added
         * with the current status preselected.
         */
        private void addResultCodeSelector(Integer selectedResultId) throws AppException{
            if (ComponentDetailsActivity.resultCodes.size() == 1) {
                ComponentDetailsActivity.selectedResultCodeId = ComponentDetailsActivity.resultCodes.get(0).getTypeResultCodeId();
                //set the status as it's only code, this eliminates having to select it each time the user opens the component
                AppSession.getInstance().resultDetails.status = ComponentDetailsActivity.selectedResultCodeId;
            } else {
                TypeResultCodeItem trci = new TypeResultCodeItem(ComponentDetailsActivity.resultCodes, selectedResultId == null ? null : selectedResultId, "");
                trci.addListener(new TypeResultCodeItem.ResultCodeListener() {
                    @Override
                    public void onSelectionChanged(TypeResultCodeItem.ResultCodeSelection item) {
                        onResultCodeSelected(item.item);
                    }
                });
                items.add(trci);
            }
        }

        /**
         * Adds a heading and one row for the component's auxiliary data, chosen by its type. A
         * checkbox is checked only for "1", and a combo holds a lookup id shown as its value.
         * Textbox and numeric rows show the text as it is, and a date holds a date-time string
         * shown as a short date. Text rows are highlighted when the data is mandatory and empty.
         */
        private void addAuxDataItems() throws ParseException, AppException{
            if(ComponentDetailsActivity.component.doesHaveAuxData()){
                CharSequence auxHeading = getText(R.string.item_aux_data_section_heading);
                items.add(new HeaderItem(auxHeading.toString()));
                String value = AppSession.getInstance().resultDetails.remarks;
                ListItem auxItem = null;
                TextListItem textItem;

                switch(ComponentDetailsActivity.component.getAuxDataType()){
                    case CHECKBOX: {
                        boolean isChecked = false;
                        if(!StringUtils.isEmpty(value) && value.equalsIgnoreCase("1")){
                            isChecked = true;
                        }
                        // Auxiliary keys start with AuxItem so the click handler can tell this row
                        // from the comment rows, whose keys are plain indexes.
                        String key = "AuxItem" + "CheckBox";
                        auxItem = new CheckBoxListItem(ComponentDetailsActivity.component.getAuxCaptionAsSpannableWithoutMandatoryMarker(), isChecked, key, false);
                        break;
                    }
                    case COMBO: {
                        String comboValue = "";
                        if(!StringUtils.isEmpty(value)){
                            // A non-numeric remark throws NumberFormatException, which reloadItems
                            // reports.
                            comboValue = Lookup.getValue(Integer.parseInt(value));
                        }
                        String key = "AuxItem" + "Combo";
                        textItem = new TextListItem(ComponentDetailsActivity.component.getAuxCaptionAsSpannableWithoutMandatoryMarker(), comboValue, key);
                        textItem.highlighted = ComponentDetailsActivity.component.getAuxMandatory() && (comboValue.length() == 0);
                        auxItem = textItem;
                        break;
                    }
                    case TEXTBOX: {
                        if(StringUtils.isEmpty(value)){
                            value = "";
                        }
                        String key = "AuxItem" + "Textbox";
                        textItem = new TextListItem(ComponentDetailsActivity.component.getAuxCaptionAsSpannableWithoutMandatoryMarker(), value, key);
                        textItem.highlighted = ComponentDetailsActivity.component.getAuxMandatory() && (value.length() == 0);
                        auxItem = textItem;
                        break;
                    }
                    case NUMERIC: {
                        String numVal = value;
                        if(StringUtils.isEmpty(value)){
                            numVal = "";
                        }
                        String dispVal = numVal;
                        String key = "AuxItem" + "Numeric";
                        textItem = new TextListItem(ComponentDetailsActivity.component.getAuxCaptionAsSpannableWithoutMandatoryMarker(), dispVal, key);
                        textItem.highlighted = ComponentDetailsActivity.component.getAuxMandatory() && (numVal.length() == 0);
                        auxItem = textItem;
                        break;
                    }
                    case DATE: {
                        String dateValue = "";
                        if(!StringUtils.isEmpty(value)){
                            // parseDateTime reads the format that onDateSelected writes through
                            // DateUtils.formatDateTime.
                            Date date = DateUtils.parseDateTime(value);
                            dateValue = DateUtils.formatShortDate(date);
                        }
                        String key = "AuxItem" + "Date";
                        textItem = new TextListItem(ComponentDetailsActivity.component.getAuxCaptionAsSpannableWithoutMandatoryMarker(), dateValue, key);
                        textItem.highlighted = ComponentDetailsActivity.component.getAuxMandatory() && (dateValue.length() == 0);
                        auxItem = textItem;
                        break;
                    }
                }
                items.add(auxItem);
            }
        }

        /**
         * With free-text comments on, an empty note shows an Add Free Text button and a present
         * note shows as a two-line row; both open the note editor. Each catalogue comment then
         * gets a checkbox keyed by its index in componentComments. It is checked when a session
         * comment has the same CommentId.
         */
        private void addFreeTextAndComments() throws AppException {
            if (ComponentDetailsActivity.freeTextDamageComments) {
                ListItem li;
                if (StringUtils.isEmpty(AppSession.getInstance().resultDetails.note)) {
                    li = new RealButtonsListItem(Arrays.asList(
                            "Add Free Text", ""), "freetext", this);
                } else {
                    li = new DualLineItem(getString(R.string.component_details_freetext_title), "", "", AppSession.getInstance().resultDetails.note);
                }
                items.add(li);
            }
            int ndx = 0;
            for (Comments comment : ComponentDetailsActivity.componentComments) {
                boolean isSelected = false;
                if (AppSession.getInstance().resultDetails.comments != null)
                {
                    for (ResultComment rc : AppSession.getInstance().resultDetails.comments) {
                        // CommentId is stored as text and compared numerically, so a non-numeric
                        // id throws and reloadItems reports it.
                        if (Integer.parseInt(rc.CommentId) == comment.getCommentID()) {
                            isSelected = true;
                            break;
                        }
                    }
                }
                CheckBoxListItem netItem = new CheckBoxListItem(comment.getComment(), isSelected, String.valueOf(ndx), false);
                items.add(netItem);
                ndx++;
            }
        }

        /**
         * The dialog position indexes the same lookup category that built the dialog, and the
         * chosen lookup's id, not its text, is stored as the remark.
         */
        private void onLookupSelected(int position) {
            try {
                List<Lookup> lookups = Lookup.getLookupsForCategory(ComponentDetailsActivity.component.getAuxDataConfig());
                Lookup value = lookups.get(position);
                AppSession.getInstance().resultDetails.remarks = String.valueOf(value.getLookupID());
                reloadItems();
            } catch (AppException e) {
                ErrorNotifier.showError(e);
            }
        }

        /**
         * DatePicker months start at 0, hence the +1. Month 0 and day 5 become 01 and 05. The
         * year-month-day text is parsed with DateUtils.dateFormat(), which must accept that
         * layout, and the date is stored with formatDateTime so addAuxDataItems can read it back.
         */
        private void onDateSelected(int year, int monthOfYear, int dayOfMonth){
            try{
                String yearStr = String.format("%d", year);
                String monthStr = String.format("%02d", monthOfYear + 1);
                String dayStr = String.format("%02d", dayOfMonth);
                Date date = DateUtils.dateFormat().parse(String.format("%s-%s-%s", yearStr, monthStr, dayStr));
                AppSession.getInstance().resultDetails.remarks = DateUtils.formatDateTime(date);
                reloadItems();
            } catch(ParseException e){
                ErrorNotifier.showError(e);
            }
        }

        /**
         * Checkbox rows are either the auxiliary checkbox or a catalogue comment, two-line rows
         * are the note, and text rows are the other auxiliary types.
         */
        protected void onListItemClick(ListItem li) {
            if (li instanceof CheckBoxListItem) {
                try {
                    String key = li.getKey();
                    if(key.startsWith("AuxItem")){
                        if(key.equalsIgnoreCase("AuxItem" + "CheckBox")){
                            // An empty remark becomes "1", "1" becomes "0", and any other value
                            // becomes "1".
                            if (StringUtils.isEmpty(AppSession.getInstance().resultDetails.remarks)) {
                                AppSession.getInstance().resultDetails.remarks = "1";
                            } else {
                                AppSession.getInstance().resultDetails.remarks = AppSession.getInstance().resultDetails.remarks.equalsIgnoreCase("1") ? "0" : "1";
                            }
                            reloadItems();
                            return;
                        }
                    }
                    // A comment row key is an index into componentComments. Tapping removes the
                    // first session comment with that comment's id, or adds one with the catalogue
                    // text.
                    int ndx = Integer.parseInt(li.getKey());
                    Comments comment = ComponentDetailsActivity.componentComments.get(ndx);
                    boolean isSelected = false;
                    ResultComment rc = null;
                    if (AppSession.getInstance().resultDetails.comments != null) {
                        int rcndx = -1;
                        int position = 0;
                        for (ResultComment rComment : AppSession.getInstance().resultDetails.comments) {
                            if (Integer.parseInt(rComment.CommentId) == comment.getCommentID()) {
                                isSelected = true;
                                rcndx = position;
                                break;
                            }
                            position++;
                        }
                        if (isSelected) {
                            AppSession.getInstance().resultDetails.comments.remove(rcndx);
                        } else {
                            rc = new ResultComment(null);
                            rc.CommentId = comment.getCommentID().toString();
                            rc.CommentText = comment.getComment();
                            AppSession.getInstance().resultDetails.comments.add(rc);
                        }
                    } else {
                        AppSession.getInstance().resultDetails.comments = new ArrayList<ResultComment>();
                        rc = new ResultComment(null);
                        rc.CommentId = comment.getCommentID().toString();
                        rc.CommentText = comment.getComment();
                        AppSession.getInstance().resultDetails.comments.add(rc);
                    }
                    reloadItems();
                } catch (Exception ex) {
                    ErrorNotifier.showError(ex);
                }
            } else if (li instanceof DualLineItem) {
                try {
                    ArrayList<String> comments = new ArrayList<>();
                    for (Comments comment : ComponentDetailsActivity.componentComments) {
                        comments.add(comment.getComment());
                    }
                    // The note editor gets the current note and the texts of the component's
                    // comments, and its answer returns under request code 8975.
                    Intent intent = FreeTextPopup.createTemplateIntent(AppSession.getInstance().resultDetails.note, false, 2000, comments, null, null, null, this.getActivity());
                    this.startActivityForResult(intent, 8975);
                } catch (Exception ex) {
                    ErrorNotifier.showError(ex);
                }
            } else if (li instanceof TextListItem) {
                try {
                    String key = li.getKey();
                    if(key.startsWith("AuxItem")){
                        if(key.equalsIgnoreCase("AuxItem" + "Combo")){
                            List<CharSequence> lookups = new ArrayList<>();
                            List<Lookup> lookupValues = Lookup.getLookupsForCategory(ComponentDetailsActivity.component.getAuxDataConfig());
                            for(Lookup value : lookupValues){
                                lookups.add(value.getLookupValue());
                            }
                            CharSequence locations[] = lookups.toArray(new CharSequence[lookups.size()]);
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    onLookupSelected(which);
                                }
                            };
                            String titleText = "";
                            DialogUtils.showStringItemDialog(titleText, this.getActivity(), locations, dialogClickListener);
                        } else if(key.equalsIgnoreCase("AuxItem" + "Date")){
                            // The picker opens on today, not on the stored date.
                            Date showDate = new Date();
                            DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                    onDateSelected(year, monthOfYear, dayOfMonth);
                                }
                            };
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(showDate);
                            DatePickerDialog d = new DatePickerDialog(this.getActivity(), onDateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                            d.show();
                        } else if(key.equalsIgnoreCase("AuxItem" + "Textbox")){
                            // Textbox and numeric edits both return under 8980, and
                            // onActivityResult stores NewValue as the remark whatever the
                            // auxiliary type.
                            Intent intent = FreeTextPopup.createIntent(AppSession.getInstance().resultDetails.remarks, false, 1000, null, null, null, this.getActivity());
                            this.startActivityForResult(intent, 8980);
                        } else if(key.equalsIgnoreCase("AuxItem" + "Numeric")){
                            Intent intent = FreeTextPopup.createNumericIntent(AppSession.getInstance().resultDetails.remarks, true, 10, null, null, null, this.getActivity());
                            this.startActivityForResult(intent, 8980);
                        }
                    }
                } catch (Exception ex) {
                    ErrorNotifier.showError(ex);
                }
            }
        }

        /**
         * Stores the chosen code as the session status, then shows a hint when the code recommends
         * a photo. The list is not rebuilt, because the selector already shows the choice.
         */
        protected void onResultCodeSelected(TypeResultCodeItem item) {
            if (refreshing)
                return;
            Integer codeId = item.selectedId;
            ComponentDetailsActivity.selectedResultCodeId = codeId;
            AppSession.getInstance().resultDetails.status = ComponentDetailsActivity.selectedResultCodeId;
            try {
                TypeResultCode trc = TypeResultCode.getTypeResultCodes(codeId);
                if ((trc != null) && (trc.getRecommendPhoto())) {
                    String recommendMessage = getString(R.string.component_detail_recommend_photo);
                    AlertDialogs.showOkDialog(recommendMessage, this.getActivity(), null);
                }
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
        }

        /**
         * 8975 replaces the note with the editor's NewValue, and 8980 replaces the remark. Applied
         * answers rebuild the list, while cancels and other codes leave it untouched.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 8975)  //Free TextEdit Popup
            {
                if (resultCode != Activity.RESULT_OK)
                    return;
                AppSession.getInstance().resultDetails.note = data.getStringExtra("NewValue");

            }else if(requestCode == 8980){
                if (resultCode != Activity.RESULT_OK)
                    return;
                String value = data.getStringExtra("NewValue");
                AppSession.getInstance().resultDetails.remarks = value;
            } else {
                return;
            }

            this.reloadItems();
        }

        /**
         * Only single taps are wired here, so this tab has no long-press actions.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            try {
                rootView = inflater.inflate(
                        R.layout.fragment_component_details, container, false);

                listView = (ListView) this.rootView.findViewById(R.id.componentdetails_fragment_listview);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent,
                                            View view,
                                            int position,
                                            long id) {
                        onListItemClick((ListItem) parent.getItemAtPosition(position));
                    }
                });
                items = new ArrayList<ListItem>();
                adapter = new ListItemAdapter(this.rootView.getContext(), items);
                listView.setAdapter(adapter);
                this.reloadItems();

                return rootView;
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
            return null;
        }

        /**
         * Called by the Add Free Text button, it opens the same note editor as tapping the note
         * row.
         */
        @Override
        public void onItemAction(int position, ListItem item) {
            try {
                ArrayList<String> comments = new ArrayList<String>();
                for (Comments comment : ComponentDetailsActivity.componentComments) {
                    comments.add(comment.getComment());
                }
                Intent intent = FreeTextPopup.createTemplateIntent(AppSession.getInstance().resultDetails.note, false, 2000, comments, null, null, null, this.getActivity());
                this.startActivityForResult(intent, 8975);
            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }
    }

    /**
     * Details tab in manual costing. It works like DetailsFragment, except that comments are free
     * text typed by the user rather than catalogue choices. Each session comment is a row keyed C
     * plus its index in resultDetails.comments. A tap edits the comment, a long press deletes it,
     * and an Add Comment button creates one. Edits are refused in a read-only session.
     */
    public static class CommentDetailsFragment extends Fragment implements ListItem.ItemActionListener {

        private View rootView;
        private ListView listView;
        ListItemAdapter adapter;
        List<ListItem> items;
        boolean refreshing = false;

        public static CommentDetailsFragment newInstance() {
            CommentDetailsFragment fragment = new CommentDetailsFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Same rule as in DetailsFragment: a single code is applied at once, and otherwise a
         * selector with the current status is shown.
         */
        private void addResultCodeSelector(Integer selectedResultId) throws AppException{
            if (ComponentDetailsActivity.resultCodes.size() == 1) {
                ComponentDetailsActivity.selectedResultCodeId = ComponentDetailsActivity.resultCodes.get(0).getTypeResultCodeId();
                //set the status as it's only code, this eliminates having to select it each time the user opens the component
                AppSession.getInstance().resultDetails.status = ComponentDetailsActivity.selectedResultCodeId;
            } else {
                TypeResultCodeItem trci = new TypeResultCodeItem(ComponentDetailsActivity.resultCodes, selectedResultId == null ? null : selectedResultId, "");
                trci.addListener(new TypeResultCodeItem.ResultCodeListener() {
                    @Override
                    public void onSelectionChanged(TypeResultCodeItem.ResultCodeSelection item) {
                        onResultCodeSelected(item.item);
                    }
                });
                items.add(trci);
            }
        }

        /**
         * Builds the auxiliary row exactly as DetailsFragment does, and its keys must match the
         * ones tested in onAuxItemClick.
         */
        private void addAuxDataItems() throws ParseException, AppException{
            if(ComponentDetailsActivity.component.doesHaveAuxData()){
                CharSequence auxHeading = getText(R.string.item_aux_data_section_heading);
                items.add(new HeaderItem(auxHeading.toString()));
                String value = AppSession.getInstance().resultDetails.remarks;
                ListItem auxItem = null;
                TextListItem textItem;

                switch(ComponentDetailsActivity.component.getAuxDataType()){
                    case CHECKBOX: {
                        boolean isChecked = false;
                        if(!StringUtils.isEmpty(value) && value.equalsIgnoreCase("1")){
                            isChecked = true;
                        }
                        String key = "AuxItem" + "CheckBox";
                        auxItem = new CheckBoxListItem(ComponentDetailsActivity.component.getAuxCaptionAsSpannableWithoutMandatoryMarker(), isChecked, key, false);
                        break;
                    }
                    case COMBO: {
                        String comboValue = "";
                        if(!StringUtils.isEmpty(value)){
                            comboValue = Lookup.getValue(Integer.parseInt(value));
                        }
                        String key = "AuxItem" + "Combo";
                        textItem = new TextListItem(ComponentDetailsActivity.component.getAuxCaptionAsSpannableWithoutMandatoryMarker(), comboValue, key);
                        textItem.highlighted = ComponentDetailsActivity.component.getAuxMandatory() && (comboValue.length() == 0);
                        auxItem = textItem;
                        break;
                    }
                    case TEXTBOX: {
                        if(StringUtils.isEmpty(value)){
                            value = "";
                        }
                        String key = "AuxItem" + "Textbox";
                        textItem = new TextListItem(ComponentDetailsActivity.component.getAuxCaptionAsSpannableWithoutMandatoryMarker(), value, key);
                        textItem.highlighted = ComponentDetailsActivity.component.getAuxMandatory() && (value.length() == 0);
                        auxItem = textItem;
                        break;
                    }
                    case NUMERIC: {
                        String numVal = value;
                        if(StringUtils.isEmpty(value)){
                            numVal = "";
                        }
                        String dispVal = numVal;
                        String key = "AuxItem" + "Numeric";
                        textItem = new TextListItem(ComponentDetailsActivity.component.getAuxCaptionAsSpannableWithoutMandatoryMarker(), dispVal, key);
                        textItem.highlighted = ComponentDetailsActivity.component.getAuxMandatory() && (numVal.length() == 0);
                        auxItem = textItem;
                        break;
                    }
                    case DATE: {
                        String dateValue = "";
                        if(!StringUtils.isEmpty(value)){
                            Date date = DateUtils.parseDateTime(value);
                            dateValue = DateUtils.formatShortDate(date);
                        }
                        String key = "AuxItem" + "Date";
                        textItem = new TextListItem(ComponentDetailsActivity.component.getAuxCaptionAsSpannableWithoutMandatoryMarker(), dateValue, key);
                        textItem.highlighted = ComponentDetailsActivity.component.getAuxMandatory() && (dateValue.length() == 0);
                        auxItem = textItem;
                        break;
                    }
                }
                items.add(auxItem);
            }
        }

        /**
         * Rows show the stored comment text in list order, so the index in each C key matches the
         * position in resultDetails.comments. The Add Comment button is left out in read-only
         * sessions.
         */
        private void addCommentItems() {
            if (AppSession.getInstance().resultDetails.comments != null) {
                int ndx = 0;
                for (ResultComment rc : AppSession.getInstance().resultDetails.comments) {
                    items.add(new SingleValueItem(rc.CommentText, "C" + String.valueOf(ndx)));
                    ndx++;
                }
            }
            if (!AppSession.getInstance().readOnly) {
                RealButtonsListItem addButton = new RealButtonsListItem(Arrays.asList("", "Add Comment"), "addcomment", this);
                items.add(addButton);
            }
        }

        /**
         * Uses the same heading rule as DetailsFragment, but the comments come from the session
         * instead of the catalogue.
         */
        private void reloadItems() {
            try {
                refreshing = true;
                items.clear();
                String heading;
                if(ComponentDetailsActivity.component.getExternalCode() != null && ComponentDetailsActivity.component.getExternalCode().equalsIgnoreCase("GENERIC")){
                    if(ComponentDetailsActivity.overrideName != null && ComponentDetailsActivity.overrideName.length() > 0) {
                        heading = ComponentDetailsActivity.overrideName;
                    } else {
                        heading = ComponentDetailsActivity.component.getReportName();
                    }
                } else {
                    heading = ComponentDetailsActivity.component.getReportName();
                }
                items.add(new HeaderItem(heading));
                addResultCodeSelector(AppSession.getInstance().resultDetails.status);
                this.addAuxDataItems();

                CharSequence headingText = getString(R.string.component_details_comments_heading);
                items.add(new HeaderItem(headingText.toString()));
                addCommentItems();

                adapter.invalidateCache();
                adapter.notifyDataSetChanged();
                refreshing = false;
            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }

        /**
         * Taps do nothing in a read-only session. Auxiliary rows go to onAuxItemClick. A C row
         * whose index is still in range opens the text editor, with the row key as tag so the
         * answer updates that comment. A key whose remainder is not a number throws and is
         * reported.
         */
        protected void onListItemClick(ListItem li) {
            if (AppSession.getInstance().readOnly)
                return;
            String key = li.getKey();
            if (StringUtils.isEmpty(key))
                return;
            try {
                if (key.startsWith("AuxItem")) {
                    onAuxItemClick(key);
                    return;
                }
                int ndx = Integer.parseInt(key.substring(1));
                if (key.startsWith("C") && (AppSession.getInstance().resultDetails.comments != null) &&
                        (AppSession.getInstance().resultDetails.comments.size() > ndx)) {
                    String text = AppSession.getInstance().resultDetails.comments.get(ndx).CommentText;
                    Intent intent = FreeTextPopup.createTemplateIntent(text, false, 2000, null, null, null, null, this.getActivity());
                    intent.putExtra("tag", key);
                    this.startActivityForResult(intent, 8975);
                }
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
        }

        /**
         * The checkbox turns "1" into "0" and anything else, including empty, into "1". The combo
         * dialog keeps the lookup list it was built from, so the chosen position maps to the same
         * lookup. Text and numeric edits return under 8980.
         */
        private void onAuxItemClick(String key) throws Exception {
            if (key.equalsIgnoreCase("AuxItem" + "CheckBox")) {
                String remarks = AppSession.getInstance().resultDetails.remarks;
                AppSession.getInstance().resultDetails.remarks = "1".equalsIgnoreCase(remarks) ? "0" : "1";
                reloadItems();
            } else if (key.equalsIgnoreCase("AuxItem" + "Combo")) {
                final List<Lookup> lookupValues = Lookup.getLookupsForCategory(ComponentDetailsActivity.component.getAuxDataConfig());
                List<CharSequence> lookups = new ArrayList<>();
                for (Lookup value : lookupValues) {
                    lookups.add(value.getLookupValue());
                }
                DialogUtils.showStringItemDialog("", this.getActivity(), lookups.toArray(new CharSequence[lookups.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            AppSession.getInstance().resultDetails.remarks = String.valueOf(lookupValues.get(which).getLookupID());
                            reloadItems();
                        } catch (AppException e) {
                            ErrorNotifier.showError(e);
                        }
                    }
                });
            } else if (key.equalsIgnoreCase("AuxItem" + "Date")) {
                Calendar cal = Calendar.getInstance();
                new DatePickerDialog(this.getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        try {
                            // The picker's month is zero-based, so it is raised by one before the
                            // date text is parsed.
                            Date date = DateUtils.dateFormat().parse(String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
                            AppSession.getInstance().resultDetails.remarks = DateUtils.formatDateTime(date);
                            reloadItems();
                        } catch (ParseException e) {
                            ErrorNotifier.showError(e);
                        }
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
            } else if (key.equalsIgnoreCase("AuxItem" + "Textbox")) {
                this.startActivityForResult(FreeTextPopup.createIntent(AppSession.getInstance().resultDetails.remarks, false, 1000, null, null, null, this.getActivity()), 8980);
            } else if (key.equalsIgnoreCase("AuxItem" + "Numeric")) {
                this.startActivityForResult(FreeTextPopup.createNumericIntent(AppSession.getInstance().resultDetails.remarks, true, 10, null, null, null, this.getActivity()), 8980);
            }
        }

        /**
         * A long press on a C row asks for confirmation, then removes that comment if the index
         * still fits. For any non-empty key outside read-only mode the method returns true, so the
         * long press is consumed here.
         */
        protected boolean onListItemLongClick(ListItem li) {
            if (AppSession.getInstance().readOnly)
                return false;
            String key = li.getKey();
            if (StringUtils.isEmpty(key))
                return false;
            try {
                final int index = Integer.parseInt(key.substring(1));
                if (key.startsWith("C")) {
                    CharSequence msg = getText(R.string.manual_costing_delete_message);
                    AlertDialogs.showMessage(msg, this.rootView.getContext(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                try {
                                    if ((AppSession.getInstance().resultDetails.comments != null) && (AppSession.getInstance().resultDetails.comments.size() > index)) {
                                        AppSession.getInstance().resultDetails.comments.remove(index);
                                    }
                                    reloadItems();
                                } catch (Exception ex) {
                                    ErrorNotifier.showError(ex);
                                }
                            }
                        }
                    });
                    return true;
                }
            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }

            return true;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Without a C tag the answer is a new comment, added only when it is not empty. With a
            // C tag it updates that comment, and an empty answer deletes it. The list is rebuilt
            // for any 8975 answer, even a cancel.
            if (requestCode == 8975)  //Free TextEdit Popup
            {
                if (resultCode == Activity.RESULT_OK) {
                    String ctext = data.getStringExtra("NewValue");
                    String tag = data.getStringExtra("tag");
                    if (StringUtils.isEmpty(tag) || !tag.startsWith("C")) {
                        if (!StringUtils.isEmpty(ctext)) {
                            //Compute the next available ID
                            int next = 0;
                            // Each pass sets next to one more than the larger of the current id
                            // and next, so the final value is above every existing id. Ids 0 and 1
                            // give 1, then 2. Ids 5 and 2 give 6, then 7. Ids end up unique but
                            // not always consecutive.
                            if ((AppSession.getInstance().resultDetails != null) && (AppSession.getInstance().resultDetails.comments != null))
                                for (ResultComment rc : AppSession.getInstance().resultDetails.comments) {
                                    next = Math.max(Integer.parseInt(rc.CommentId), next) + 1;
                                }
                            // next stays 0 only when no comment was seen, so the list is created
                            // here when it is still null.
                            if (next == 0 && (AppSession.getInstance().resultDetails.comments == null)) {
                                AppSession.getInstance().resultDetails.comments = new ArrayList<ResultComment>();
                            }
                            ResultComment resultComment = new ResultComment(null);
                            resultComment.CommentId = String.valueOf(next);
                            resultComment.CommentText = ctext;
                            AppSession.getInstance().resultDetails.comments.add(resultComment);
                        }
                    } else {
                        int index = Integer.parseInt(tag.substring(1));
                        if ((AppSession.getInstance().resultDetails.comments != null) && (AppSession.getInstance().resultDetails.comments.size() > index)) {
                            if (StringUtils.isEmpty(ctext)) {
                                AppSession.getInstance().resultDetails.comments.remove(index);
                            } else {
                                AppSession.getInstance().resultDetails.comments.get(index).CommentText = ctext;
                            }
                        }
                    }
                }
                this.reloadItems();
            } else if (requestCode == 8980 && resultCode == Activity.RESULT_OK) {
                // The returned text replaces the remark as it is, and for numeric data no range
                // check is made here.
                AppSession.getInstance().resultDetails.remarks = data.getStringExtra("NewValue");
                this.reloadItems();
            }
        }

        /**
         * Wires both tap and long press, unlike DetailsFragment, because comments here can be
         * edited and deleted.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            try {
                rootView = inflater.inflate(
                        R.layout.fragment_component_details, container, false);

                listView = (ListView) this.rootView.findViewById(R.id.componentdetails_fragment_listview);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent,
                                            View view,
                                            int position,
                                            long id) {
                        onListItemClick((ListItem) parent.getItemAtPosition(position));
                    }
                });
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view,
                                                   int position,
                                                   long id) {
                        return onListItemLongClick((ListItem) parent.getItemAtPosition(position));
                    }
                });
                items = new ArrayList<ListItem>();
                adapter = new ListItemAdapter(this.rootView.getContext(), items);
                listView.setAdapter(adapter);
                this.reloadItems();

                return rootView;
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
            return null;
        }

        /**
         * The Add Comment button opens an empty text editor without a tag, so onActivityResult
         * treats the answer as a new comment.
         */
        @Override
        public void onItemAction(int position, ListItem item) {

            if (AppSession.getInstance().readOnly) {
                this.reloadItems();
                return;
            }
            try {
                if (item.getKey().equalsIgnoreCase("addcomment")) {
                    try {
                        Intent intent = FreeTextPopup.createTemplateIntent("", false, 2000, null, null, null, null, this.getActivity());
                        this.startActivityForResult(intent, 8975);
                    } catch (Exception ex) {
                        ErrorNotifier.showError(ex);
                    }
                }
            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }


        /**
         * Same as in DetailsFragment: the status is updated unless a rebuild is running, and a
         * hint is shown for codes that recommend a photo.
         */
        protected void onResultCodeSelected(TypeResultCodeItem item) {
            if (refreshing)
                return;
            Integer codeId = item.selectedId;
            ComponentDetailsActivity.selectedResultCodeId = codeId;
            AppSession.getInstance().resultDetails.status = ComponentDetailsActivity.selectedResultCodeId;
            try {
                TypeResultCode trc = TypeResultCode.getTypeResultCodes(codeId);
                if ((trc != null) && (trc.getRecommendPhoto())) {
                    String recommendMessage = getString(R.string.component_detail_recommend_photo);
                    AlertDialogs.showOkDialog(recommendMessage, this.getActivity(), null);
                }
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
        }
    }

    /**
     * Photos tab. It lists the result's photos from the comma-separated GUIDs in
     * resultDetails.description and adds new ones from the camera or the gallery. Each new photo
     * is written as <guid>.jpg with a <guid>.thumb.jpg thumbnail in the app's external files
     * directory. It is then saved as an InspectionMedia record for the inspection and result, and
     * its GUID is appended to description. Photo rows offer details, drawing, cropping and
     * deletion.
     */
    public static class PhotoFragment extends Fragment implements PhotoListItem.PhotoActionListener {

        private View rootView;
        private ListView photoList;
        ListItemAdapter adapter;
        List<ListItem> items;
        /**
         * GUID of the photo being taken or imported. Together with outputUri it is kept through
         * onSaveInstanceState, in case the fragment is recreated while the camera is open.
         */
        private UUID mediaGuid;
        private Uri outputUri;

        /**
         * The caption is the override name for GENERIC components when one is given. Otherwise it
         * is the parent and component report names joined by " - ", or just the component's report
         * name. The record is written only when a GUID is set, and both callers write the JPEG
         * before calling this.
         */
        private void saveMediaRecord() throws AppException {
            String text = null;
            if (ComponentDetailsActivity.component.getExternalCode() != null && ComponentDetailsActivity.component.getExternalCode().equalsIgnoreCase("GENERIC")) {
                if (ComponentDetailsActivity.overrideName != null && ComponentDetailsActivity.overrideName.length() > 0) {
                    text = ComponentDetailsActivity.overrideName;
                } else {
                    text = ComponentDetailsActivity.component.getReportName();
                }
            } else if (ComponentDetailsActivity.parentComponent != null) {
                text = ComponentDetailsActivity.parentComponent.getReportName() + " - " + ComponentDetailsActivity.component.getReportName();
            } else {
                text = ComponentDetailsActivity.component.getReportName();
            }
            if (mediaGuid != null) {
                InspectionMedia photo = new InspectionMedia(true);
                photo.setInspectionMediaGUID(mediaGuid);
                photo.setCaption(text);
                // A new record starts with nothing sent, active, not on the first page, included
                // in the report, and with an empty full file name.
                photo.setBytesIndexSentTo(0);
                photo.setCreatedOn(new Date());
                photo.setDisplayOnFirstPage(false);
                photo.setExcludeFromReport(false);
                photo.setFullFileName("");
                photo.setInactive(false);
                photo.setInspectionGUID(AppSession.getInstance().inspectionId);
                photo.setInspectionResultId(ComponentDetailsActivity.resultId);
                photo.setMediaType("PHOTO");
                photo.setMD5(photo.calculateMD5HashOfFile());
                photo.Save();
            }
        }

        public static PhotoFragment newInstance() {
            PhotoFragment fragment = new PhotoFragment();
            Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The two action rows always come first, then one row per GUID. The thumbnail is preferred
         * because it is smaller to decode, with the full image as fallback; with neither file the
         * row gets a null bitmap.
         */
        private void reloadPhotos() {
            items.clear();
            items.add(new SingleValueItem("Take Photo...", "TakePhoto"));
            items.add(new SingleValueItem("Add Image...", "AddImage"));
            String desc = AppSession.getInstance().resultDetails.description;
            if (desc != null && desc.length() > 0) {
                // The GUIDs are split on commas, matching how onActivityResult joins them.
                String[] guids = desc.split("\\,");
                for (String guid : guids) {
                    //does thumbnail exist? use it to speed things up
                    File thumbnail = new File(AutoCheck.getAppContext().getExternalFilesDir(null), guid + ".thumb.jpg");
                    File full = new File(AutoCheck.getAppContext().getExternalFilesDir(null), guid + ".jpg");
                    Bitmap bitmap = null;
                    Uri thumbNailUri = Uri.fromFile(thumbnail);
                    Uri uri = Uri.fromFile(full);
                    if (thumbnail.exists()) {
                        String path = thumbnail.getPath();
                        bitmap = BitmapFactory.decodeFile(path);
                    } else {
                        if (full.exists()) {
                            String path = full.getPath();
                            bitmap = BitmapFactory.decodeFile(path);
                        }
                    }
                    PhotoListItem pli = new PhotoListItem(bitmap, guid);
                    items.add(pli);
                    pli.addListener(this);
                }
            }
            adapter.invalidateCache();
            adapter.notifyDataSetChanged();
        }

        /**
         * Returns ORIENTATION_NORMAL when the file has no orientation tag.
         */
        private int readExifOrientation(File imageFile) throws IOException {
            final ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }

        /**
         * The picker's answer comes back under 8987.
         */
        private void pickFromGallery() {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            this.startActivityForResult(photoPickerIntent, 8987);
        }

        /**
         * The GUID is created before the camera opens, so the output file already has its final
         * name. outputUri is the plain file URI used later to read the file back, while the camera
         * receives a FileProvider content URI for the same file.
         */
        private void capturePhoto() {
            this.mediaGuid = DateUtils.createTimeUuid();
            File path = AutoCheck.getAppContext().getExternalFilesDir(null);
            File file = new File(path, this.mediaGuid.toString() + ".jpg");
            this.outputUri = Uri.fromFile(file);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The file provider gives the camera app access to the output file
            Uri uri = FileProvider.getUriForFile(AutoCheck.getAppContext(), "com.pelsabex.autocheck.fileprovider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.startActivityForResult(intent, 8986);
        }

        /**
         * Only the two fixed rows react to taps; photo rows act through onAction.
         */
        protected void onListItemClick(ListItem li) {
            String key = li.getKey();
            if (key.equals("TakePhoto")) {
                capturePhoto();
            } else if (key.equals("AddImage")) {
                pickFromGallery();
            }
        }

        /**
         * Handles the gallery (8987) and camera (8986) answers by writing the image, recording it
         * and appending its GUID. Results from the details, drawing and crop screens (8976, 8992,
         * 8978) only reload the list.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            FileOutputStream out = null;
            if (requestCode == 8987) //pick picture from gallery
            {
                if (resultCode != Activity.RESULT_OK || data == null)
                    return;

                // getPickedImagePath resolves the picked URI to a file path. A null path abandons
                // the import with a reported error.
                String path = InspectionMedia.getPickedImagePath(this.rootView.getContext().getContentResolver(), data.getData());
                try {
                    if (path == null)
                        throw new IOException("No file path for the picked image");
                    this.mediaGuid = DateUtils.createTimeUuid();
                    String newPath = AutoCheck.getAppContext().getExternalFilesDir(null) + "/" + this.mediaGuid.toString() + ".jpg";
                    File from = new File(path);
                    File to = new File(newPath);
                    // JPEG quality comes from the inspection's settings, with 50 passed as the
                    // fallback. The image is downsampled to the inspection's maximum dimension
                    // before it is written.
                    int qFactor = InspectionMedia.getJpegQFactorForInspection(AppSession.getInstance().inspectionId, false, 50);
                    int maxDimension = InspectionMedia.getMaxImageDimensionForInspection(AppSession.getInstance().inspectionId);
                    Bitmap bmp = InspectionMedia.decodeSampledBitmap(from, maxDimension);
                    if (bmp == null)
                        throw new IOException("The picked image could not be decoded");
                    out = new FileOutputStream(to);
                    // The picked file itself is not changed; a re-encoded copy is written under
                    // the new GUID.
                    bmp.compress(Bitmap.CompressFormat.JPEG, qFactor, out);
                    out.close();
                    // The record is saved only after the file is closed, then the GUID joins
                    // description. A description of a,b becomes a,b,c for new GUID c, and an empty
                    // one becomes just c.
                    this.saveMediaRecord();
                    StringBuilder guidBuilder = new StringBuilder();
                    if (AppSession.getInstance().resultDetails.description != null && AppSession.getInstance().resultDetails.description.length() > 0) {
                        guidBuilder.append(AppSession.getInstance().resultDetails.description);
                        guidBuilder.append(",");
                    }
                    guidBuilder.append(this.mediaGuid.toString());
                    AppSession.getInstance().resultDetails.description = guidBuilder.toString();
                    //create a thumbnail
                    Bitmap thumb = InspectionMedia.createThumbnailFromImage(newPath);
                    InspectionMedia.writeThumbNail(thumb, this.mediaGuid);
                    this.reloadPhotos();
                } catch (AppException | IOException e) {
                    ErrorNotifier.showError(e);
                } finally {
                    try {
                        out.close();
                    } catch (Exception e) {
                        ;
                    }
                }
            } else if (requestCode == 8986) //photo from camera
            {
                try {
                    // A cancel, or a missing GUID or output URI, ends here without recording
                    // anything.
                    if (resultCode != Activity.RESULT_OK || this.mediaGuid == null || this.outputUri == null)
                        return;
                    File file = new File(this.outputUri.getPath());
                    // The EXIF orientation is read before the file is overwritten below.
                    // Bitmap.compress writes no EXIF data, so a non-normal value is passed to
                    // applyOrientation on the bitmap instead.
                    int orientation = this.readExifOrientation(file);
                    int maxDimension = InspectionMedia.getMaxImageDimensionForInspection(AppSession.getInstance().inspectionId);
                    Bitmap bitmap = InspectionMedia.decodeSampledBitmap(file, maxDimension);
                    // If the image cannot be decoded nothing is recorded, but the list is still
                    // reloaded.
                    if (bitmap != null) {
                        if (orientation != ExifInterface.ORIENTATION_NORMAL)
                            bitmap = InspectionMedia.applyOrientation(bitmap, orientation);
                        String path = file.getAbsolutePath();
                        // The camera's file is overwritten in place with the downsampled,
                        // re-oriented and re-encoded image, so the file keeps the name the GUID
                        // gave it.
                        out = new FileOutputStream(path);

                        int qFactor = InspectionMedia.getJpegQFactorForInspection(AppSession.getInstance().inspectionId, false, 50);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, qFactor, out);
                        out.close();

                        this.saveMediaRecord();
                        StringBuilder guidBuilder = new StringBuilder();
                        if (AppSession.getInstance().resultDetails.description != null && AppSession.getInstance().resultDetails.description.length() > 0) {
                            guidBuilder.append(AppSession.getInstance().resultDetails.description);
                            guidBuilder.append(",");
                        }
                        guidBuilder.append(this.mediaGuid.toString());
                        AppSession.getInstance().resultDetails.description = guidBuilder.toString();
                        path = this.outputUri.getPath();
                        Bitmap thumb = null;
                        // A small bitmap returned in the data extra is used as the thumbnail when
                        // present; otherwise one is made from the saved file.
                        if (data != null && data.hasExtra("data")) {
                            thumb = (Bitmap) data.getParcelableExtra("data");
                        } else {
                            thumb = InspectionMedia.createThumbnailFromImage(path);
                        }
                        InspectionMedia.writeThumbNail(thumb, this.mediaGuid);
                    }
                    this.reloadPhotos();
                } catch (AppException | IOException e) {
                    ErrorNotifier.showError(e);
                } finally {
                    try {
                        out.close();
                    } catch (Exception e) {
                        ;
                    }
                }
            } else if (requestCode == 8963)   //Action Edit
            {

            } else if ((requestCode == 8992) || (requestCode == 8978) || (requestCode == 8976)) {
                this.reloadPhotos();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // The pending GUID and output URI are restored first, so a camera answer delivered
            // after recreation still finds them.
            try {
                if (savedInstanceState != null) {
                    this.mediaGuid = savedInstanceState.containsKey("myInspectionMediaGuid") ?
                            (UUID) savedInstanceState.getSerializable("myInspectionMediaGuid") : null;
                    this.outputUri = savedInstanceState.containsKey("myOutputFileUri") ?
                            Uri.parse(savedInstanceState.getString("myOutputFileUri")) : null;
                }
                super.onCreateView(inflater, container, savedInstanceState);
                rootView = inflater.inflate(
                        R.layout.fragment_component_photo, container, false);

                photoList = (ListView) this.rootView.findViewById(R.id.componentphoto_fragment_listview);
                photoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent,
                                            View view,
                                            int position,
                                            long id) {
                        onListItemClick((ListItem) parent.getItemAtPosition(position));
                    }
                });
                items = new ArrayList<ListItem>();
                adapter = new ListItemAdapter(this.rootView.getContext(), items);
                photoList.setAdapter(adapter);
                reloadPhotos();

                return rootView;
            } catch (Exception e) {
                ErrorNotifier.showError(e);
            }
            return null;
        }

        /**
         * Keys are removed when their value is null, so a restored fragment does not pick up a
         * stale GUID or URI.
         */
        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            if (savedInstanceState != null) {
                if (this.mediaGuid == null) {
                    savedInstanceState.remove("myInspectionMediaGuid");
                } else {
                    savedInstanceState.putSerializable("myInspectionMediaGuid", this.mediaGuid);
                }
                if (this.outputUri == null) {
                    savedInstanceState.remove("myOutputFileUri");
                } else {
                    savedInstanceState.putString("myOutputFileUri", this.outputUri.toString());
                }
            }
            super.onSaveInstanceState(savedInstanceState);
        }

        /**
         * Each photo row's key is its GUID. Details, Draw and Crop open their screens under 8976,
         * 8992 and 8978, whose results reload the list.
         */
        @Override
        public void onAction(final PhotoListItem.PhotoActionEvent event) {
            if (event.action.equals("Details")) {
                Intent intent = PhotoDetailsActivity.createIntent(event.source.getKey(), this.rootView.getContext());
                this.startActivityForResult(intent, 8976);
            } else if (event.action.equals("Draw")) {
                Intent intent = new Intent(this.rootView.getContext(), PhotoDrawingActivityActivity.class);
                intent.putExtra("InspectionMediaGuid", event.source.getKey());
                this.startActivityForResult(intent, 8992);
            } else if (event.action.equals("Crop")) {
                Intent intent = new Intent(this.rootView.getContext(), ImageCropActivity.class);
                intent.putExtra("InspectionMediaGuid", event.source.getKey());
                this.startActivityForResult(intent, 8978);
            } else if (event.action.equals("Delete")) {
                // After confirmation the media record is marked inactive and saved, and the photo
                // is removed through deletePhoto. The GUID is then dropped from description by
                // rebuilding the list without it, compared ignoring case, so a,b,c minus b gives
                // a,c.
                final String guid = event.source.getKey();
                CharSequence msg = getText(R.string.delete_photo_confirmation);
                AlertDialogs.showMessage(msg, this.rootView.getContext(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            try {
                                UUID deletedImageGuid = java.util.UUID.fromString(guid);
                                InspectionMedia media = InspectionMedia.getInspectionMedia(deletedImageGuid);
                                media.setInactive(true);
                                media.Save();
                                media.deletePhoto();

                                StringBuilder guidBuilder = new StringBuilder();
                                String[] guids = AppSession.getInstance().resultDetails.description.split("\\,");
                                for (String iterGuid : guids) {
                                    if (!iterGuid.equalsIgnoreCase(guid)) {
                                        if (guidBuilder.length() > 0)
                                            guidBuilder.append(",");
                                        guidBuilder.append(iterGuid);
                                    }
                                }
                                AppSession.getInstance().resultDetails.description = guidBuilder.toString();
                                reloadPhotos();
                            } catch (Exception ex) {
                                ErrorNotifier.showError(ex);
                            }
                        }
                    }
                });
            }
        }
    }
}
