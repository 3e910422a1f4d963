/*
 * Maps an inspection form name to a new fragment instance, picking the concrete subclass through a
 * chain of name tests and setting a few flags or a comment code along the way. Every path ends by
 * stamping the name and the navigator onto the result. Callers therefore always get a non-null
 * InspectionFormFragment, wired to the listener that its notify methods call back.
 */
package app.forms;

import com.pelsabex.autocheck.ui.inspection.Inspection_main;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.FragmentDynamicForm;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamiclist.DynamicListActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.generictabs.CheckListTabActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.generictabs.FreeHandVehicleImageActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.generictabs.GeneralCommentsActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.generictabs.RefurbishmentChargesActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.generictabs.RefurbishmentItemsActivity;
import com.pelsabex.autocheck.ui.inspection.tabs.generictabs.TyreConditionView;
import com.pelsabex.autocheck.ui.inspection.tabs.generictabs.featuresandoptions.FeaturesAndOptionsNonTabbed;
import com.pelsabex.autocheck.ui.inspection.tabs.generictabs.featuresandoptions.FeaturesAndOptionsTabbed;

import photo.PhotoFragment;
import app.ui.tabs.PersonalEffectsTab;
import app.ui.tabs.UnknownFormTab;
import app.ui.vehicleimage.VehicleImageFragment;

public class FormFragmentFactory {

    /**
     * Tests run top to bottom and the first match wins, so the order of the branches decides
     * overlaps. formName must be non-null, since the first test calls startsWith on it.
     */
    public static InspectionFormFragment createFragment(String formName, Inspection_main.TabActionListener navigator) {
        InspectionFormFragment fragment = null;
        // Prefix tests are case-sensitive, while the exact-name tests use equalsIgnoreCase. For
        // example, "DynamicListForm" is handled here, but "dynamicListForm" fails every branch and
        // ends up as a placeholder tab.
        if (formName.startsWith("Dynamic")) {
            fragment = new FragmentDynamicForm();

        } else if (formName.equalsIgnoreCase("BodyConditionForItemsNoCostForm")) {
            // Several names share VehicleImageFragment and differ only in which flag is set
            // afterwards: no flag, itemMode, or coloursMode.
            VehicleImageFragment f = new VehicleImageFragment();
            fragment = f;
        } else if (formName.equalsIgnoreCase("BodyConditionForItemsForm")) {
            VehicleImageFragment f = new VehicleImageFragment();
            fragment = f;
            f.itemMode = true;
        } else if (formName.equalsIgnoreCase("BodyConditionForm")) {
            VehicleImageFragment f = new VehicleImageFragment();
            fragment = f;
            f.coloursMode = true;
        } else if (formName.equalsIgnoreCase("InteriorConditionForm") || formName.equalsIgnoreCase("InteriorConditionFormCosting")) {

            VehicleImageFragment f = new VehicleImageFragment();
            fragment = f;
            f.itemMode = true;

        } else if (formName.equalsIgnoreCase("UndersideConditionForItemsNoCostForm")) {
          // The underside and interior no-cost names get a plain VehicleImageFragment with neither
          // flag set.
          fragment=  new VehicleImageFragment();

        }
        else if (formName.equalsIgnoreCase("UndersideConditionForm")) {
            VehicleImageFragment f = new VehicleImageFragment();
            fragment = f;
            f.itemMode = true;

        } else if (formName.equalsIgnoreCase("InteriorConditionForItemsNoCostForm") || formName.equalsIgnoreCase("InteriorConditionForItemsForm")) {

            fragment =  new VehicleImageFragment();

        }
        else if (formName.equalsIgnoreCase("FeaturesAndOptionsForm")) {
            fragment = new FeaturesAndOptionsNonTabbed();
        } else if (formName.equalsIgnoreCase("PicklesRefurbishmentForm") || formName.equalsIgnoreCase("RefurbishmentForm") || formName.equalsIgnoreCase("RefurbishmentItemsForm")) {
            fragment = new RefurbishmentItemsActivity();
        } else if (formName.equalsIgnoreCase("RefurbishmentChargesForm")) {
            fragment = new RefurbishmentChargesActivity();
        } else if (formName.equalsIgnoreCase("GeneralCommentsForm")) {
            // Each comment form reuses GeneralCommentsActivity and is told apart only by the
            // four-letter commentType code assigned right after construction.
            fragment = new GeneralCommentsActivity();
            ((GeneralCommentsActivity) fragment).commentType = "GCON";
        } else if (formName.equalsIgnoreCase("ConditionCommentsForm")) {
            fragment = new GeneralCommentsActivity();
            ((GeneralCommentsActivity) fragment).commentType = "CCON";
        } else if (formName.equalsIgnoreCase("ExtraCommentsForm")) {
            fragment = new GeneralCommentsActivity();
            ((GeneralCommentsActivity) fragment).commentType = "XTRA";
        } else if (formName.equalsIgnoreCase("AuctioneerCommentsForm")) {
            fragment = new GeneralCommentsActivity();
            ((GeneralCommentsActivity) fragment).commentType = "AUCC";
        }
        else if(formName.equalsIgnoreCase("TreadDepthForm") || formName.equalsIgnoreCase("PicklesTreadDepthForm")  || formName.equalsIgnoreCase("TreadDepthFormLinkedToItems")){
            // Three tread-depth names share one TyreConditionView with no further setup.
            fragment = new TyreConditionView();
        }
        else if(formName.equalsIgnoreCase("PersonalEffectsForm")) {
            fragment = new PersonalEffectsTab();
        }
        else if(formName.equalsIgnoreCase("InteriorConditionFormComments")) {
            VehicleImageFragment f = new VehicleImageFragment();
            fragment = f;
            f.coloursMode = true;
        } else if(formName.equalsIgnoreCase("TabbedFeaturesForm")) {
            fragment = new FeaturesAndOptionsTabbed();
        }
         else if (formName.startsWith("ConfigurableListForm")){
            fragment = new DynamicListActivity();
        }
        else if(formName.startsWith("CheckListForm")) {
            fragment = new CheckListTabActivity();
        }
        else if(formName.startsWith("FreeHandVehicleImage0")) {
            fragment = new FreeHandVehicleImageActivity();
        }
         else if(!formName.equalsIgnoreCase("PhotosForm") && formName.startsWith("Photo")) {
           fragment = new PhotoFragment();

         }


        // Unrecognised form names get a placeholder tab
        if (fragment == null) {
            fragment = new UnknownFormTab();
        }
        // These are set after the fallback so that the placeholder also carries the requested name
        // and navigator.
        fragment.formName = formName;
        fragment.navigator = navigator;
        return fragment;
    }


}
