/*
 * Shows the current inspection's vehicle standard features, options and features as three
 * swipeable pages tied to action-bar tabs. The outer fragment switches the host activity's action
 * bar into tab mode and adds one tab per pager page. It keeps tab and page selection in step in
 * both directions, and onDestroy undoes that mode. Each page fragment rebuilds its list from the
 * inspection found through the session's inspection id, and the option and feature pages open edit
 * and add activities and reload whenever a result comes back.
 */
package com.pelsabex.autocheck.ui.inspection.tabs.generictabs.featuresandoptions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.forms.InspectionFormFragment;
import app.list.CheckBoxListItem;
import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.SingleValueItem;
import session.AppSession;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.referential.VehicleDescription;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.VehicleFeature;
import com.pelsabex.autocheck.model.xml.VehicleFeatureList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Registers itself as the listener of every tab it adds, so tab clicks drive the pager.
 */
public class FeaturesAndOptionsTabbed extends InspectionFormFragment implements ActionBar.TabListener {

    private View rootView = null;
    /**
     * Both are assigned in onCreateView before any tab is added, because adding a tab can select
     * it and onTabSelected then moves the pager.
     */
    SectionsPagerAdapter pagerAdapter;
    ViewPager viewPager;

    @Override
    public void reset() {
        // Nothing is cleared on reset; the method only calls notifyAccepted from the base form
        // class.
        notifyAccepted();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Tab positions equal pager page indexes because onCreateView adds tabs in page order.
        viewPager.setCurrentItem(tab.getPosition());
    }

    /**
     * All switching happens in onTabSelected, so unselect and reselect need no work.
     */
    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_features_and_options_tabbed, container, false);
        // Requires the host to be an AppCompatActivity that has a support action bar.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Tab navigation mode is set before any tab is added; onDestroy switches back to standard
        // mode.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // The child fragment manager ties the page fragments to this fragment rather than to the
        // activity.
        pagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Swiping to a page selects the matching tab, which calls onTabSelected; the pager is
        // already on that page, so the round trip settles there.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
        // Adds one tab per page in page order, titled with the adapter's upper-cased titles, so
        // three pages give three tabs.
        for (int i=0; i<pagerAdapter.getCount(); ++i) {
            actionBar.addTab(actionBar.newTab()
                    .setText(pagerAdapter.getPageTitle(i))
                    .setTabListener(this));
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Removes this screen's tabs and leaves standard navigation before the base class's
        // onDestroy runs, so the activity's shared action bar no longer shows them.
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.removeAllTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without doing anything; every other item goes to the base
        // class.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Maps page 0 to standard features, 1 to options and 2 to features; getItem and getPageTitle
     * must keep that order and stay within getCount.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called to instantiate the fragment for the given page.
            switch (position) {
                case 0:
                    return StandardFeaturesFragment.newInstance();
                case 1:
                    return OptionsFragment.newInstance();
                case 2:
                    return FeaturesFragment.newInstance();
            }
            // Positions outside 0 to 2 give null; getCount keeps the pager inside that range.
            return null;
        }

        @Override
        public int getCount() {
            // Show 3 total pages.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Upper-casing uses the default locale, so title casing follows the device language
            // settings.
            java.util.Locale l = java.util.Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.features_title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.features_title_section2).toUpperCase(l);
                case 2:
                    return getString(R.string.features_title_section3).toUpperCase(l);
            }
            return null;
        }
    }

    /**
     * Lists the standard features of the vehicle description linked to the inspection, with no add
     * or edit actions.
     */
    public static class StandardFeaturesFragment extends Fragment {
        /**
         * Loaders clear and refill this same list object in place and then notify the adapter
         * built over it.
         */
        List<ListItem> items;
        ListItemAdapter adapter;
        private View rootView;
        private ListView listView;

        /**
         * The arguments bundle is empty; the pager adapter asks for a new instance for its page.
         */
        public static StandardFeaturesFragment newInstance() {
            final StandardFeaturesFragment fragment = new StandardFeaturesFragment();
            final Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            try {
                rootView = inflater.inflate(R.layout.fragment_options_standard_features, container, false);
                listView = (ListView) rootView.findViewById(R.id.fragment_features_standard_listview);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        onItemClicked((ListItem) adapterView.getItemAtPosition(position));

                    }
                });

                // The list and adapter must exist before loadStandardFeatures, which clears and
                // fills them.
                items = new ArrayList<>();
                adapter = new ListItemAdapter(rootView.getContext(), items);
                listView.setAdapter(adapter);

                loadStandardFeatures();
                return rootView;
            } catch (Exception ex) {
                // On any failure the error is shown and no view is returned.
                ErrorNotifier.showError(ex);
                return null;
            }
        }

        protected void onItemClicked(ListItem item) {
            // Clicks do nothing in a read-only session or on rows that are not check-box items;
            // otherwise the whole list is rebuilt from stored data.
            if (AppSession.getInstance().readOnly) {
                return;
            }
            if (!(item instanceof CheckBoxListItem)) {
                return;
            }
            try {
               loadStandardFeatures();
            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }

        private void loadStandardFeatures() {
            Lookup lookup;
            String featureCode;

            try {
                // The list is emptied and the adapter refreshed first, so an early return below
                // leaves an empty list rather than stale rows.
                items.clear();
                adapter.invalidateCache();
                adapter.notifyDataSetChanged();
                Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                // A missing vehicle data code, no matching description or an empty standard
                // features string each end with an empty list.
                if (StringUtils.isEmpty(inspection.getVehicleDataCode())) {
                    return;
                }
                VehicleDescription vehicleDescription = VehicleDescription.getVehicleDescriptions(inspection.getVehicleDataCode());
                if (vehicleDescription == null) {
                    return;
                }

                final String standardFeatures = vehicleDescription.getStandardFeatures();
                if (StringUtils.isEmpty(standardFeatures)) {
                    return;
                }
                // Example: "12,,40" gives tokens 12 and 40, as the tokenizer skips empty tokens;
                // each is parsed as a lookup id and becomes a row with the lookup's value and the
                // code. Codes with no lookup are skipped, and a non-numeric token throws into the
                // catch below with only earlier rows added.
                StringTokenizer st = new StringTokenizer(standardFeatures, ",");
                while (st.hasMoreTokens()) {
                    featureCode = st.nextToken();
                    lookup = Lookup.getLookupValues(Integer.parseInt(featureCode));
                    if (lookup == null) {
                        continue;
                    }
                    items.add(new SingleValueItem(lookup.getLookupValue(), featureCode));
                }

                // Invalidating and notifying again makes the adapter draw the refilled list.
                adapter.invalidateCache();
                adapter.notifyDataSetChanged();

            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }
    }

    /**
     * Lists the inspection's features whose lookup category is FTOP and lets the user edit one or
     * add more.
     */
    public static class OptionsFragment extends Fragment {
        List<ListItem> items;
        ListItemAdapter adapter;
        private View rootView;
        private ListView listView;

        public static OptionsFragment newInstance() {
            final OptionsFragment fragment = new OptionsFragment();
            final Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            try {

                rootView = inflater.inflate(R.layout.fragment_options_optional_features, container, false);
                listView = (ListView) rootView.findViewById(R.id.fragment_features_optional_listview);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        openEditor((ListItem) adapterView.getItemAtPosition(position));

                    }
                });

                // The add button opens the add activity; launchAddActivity itself checks for
                // read-only sessions.
                final Button button = (Button) rootView.findViewById(R.id.fragment_features_optional_addbutton);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        launchAddActivity();
                    }
                });

                // Created before loadFeatures, which clears and fills them.
                items = new ArrayList<>();
                adapter = new ListItemAdapter(rootView.getContext(), items);
                listView.setAdapter(adapter);

                loadFeatures();
                return rootView;

            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
            return null;
        }

        protected void openEditor(ListItem item) {

            try {
                // In a read-only session nothing opens; otherwise the editor gets the FTOP key and
                // the row's index in items, which is -1 if the item is not found.
                if (AppSession.getInstance().readOnly) {
                    return;
                }
                Intent intent = new Intent(getActivity(), FeaturesAndOptionsEditActivity.class);
                intent.putExtra("FeatureKey", "FTOP");
                intent.putExtra("FeatureOrdinal", items.indexOf(item));
                // Edits use request code 8983 and adds use 8984, but onActivityResult reloads for
                // any code.
                startActivityForResult(intent, 8983);
            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)  {
            // Reloads for every result, whatever the request or result code, so a cancelled edit
            // also rebuilds the list.
            this.loadFeatures();
            super.onActivityResult(requestCode, resultCode, data);
        }

        private void loadFeatures() {
            Lookup lookup;
            VehicleFeatureList featureList;
            String value;

            try {
                // Clearing first means a failure while reading the inspection or parsing leaves an
                // empty list.
                items.clear();
                adapter.invalidateCache();
                adapter.notifyDataSetChanged();

                Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                String xml = inspection.getVehicleFeatures();
                // Parses the inspection's stored feature XML; each FeatureId is parsed as an
                // integer to find its lookup, and a non-numeric one throws into the catch.
                featureList = new VehicleFeatureList(xml);
                for (VehicleFeature feature : featureList.features) {
                    lookup = Lookup.getLookupValues(Integer.parseInt(feature.FeatureId));
                    if (lookup == null) {
                        continue;
                    }
                    // Only FTOP-category features appear here; FEAT ones go to the features page,
                    // and other categories appear on neither list.
                    if (lookup.getCategoryCode().equals("FTOP")) {
                        // Example: Description "Sunroof" with AdditionalDescription "tinted" shows
                        // "Sunroof - tinted"; with an empty additional description only "Sunroof"
                        // is shown.
                        value = StringUtils.isEmpty(feature.AdditionalDescription) ? feature.Description: String.format("%s - %s", feature.Description, feature.AdditionalDescription);
                        items.add(new SingleValueItem(value, feature.FeatureId));
                    }
                }

                adapter.invalidateCache();
                adapter.notifyDataSetChanged();

            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }


        private void launchAddActivity() {
            // Read-only sessions cannot add options.
            if (AppSession.getInstance().readOnly) {
                return;
            }
            Intent intent = new Intent(getActivity(), FeaturesAndOptionsAddActivity.class);
            // The add activity gets the FTOP override key and the inspection's vehicle data code;
            // a null code is sent as a single space.
            intent.putExtra("OverrideKey", "FTOP");

            try {
                Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                String source = inspection.getVehicleDataCode();
                if (source == null)
                    source = " ";
                intent.putExtra("VehicleSource", source);
            } catch (Exception ex) {
                // If reading the inspection fails the error is shown, but the add activity still
                // starts, without the VehicleSource extra.
                ErrorNotifier.showError(ex);
            }

            startActivityForResult(intent, 8984);
        }
    }

    /**
     * Works like the options page but lists FEAT-category features, reusing the optional-features
     * layout and its view ids.
     */
    public static class FeaturesFragment extends Fragment {
        /**
         * Filled in place by loadFeatures and read through the adapter built over it.
         */
        List<ListItem> items;
        ListItemAdapter adapter;
        private View rootView;
        private ListView listView;

        public static FeaturesFragment newInstance() {
            final FeaturesFragment fragment = new FeaturesFragment();
            final Bundle args = new Bundle();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            try {

                rootView = inflater.inflate(R.layout.fragment_options_optional_features, container, false);
                listView = (ListView) rootView.findViewById(R.id.fragment_features_optional_listview);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        openEditor((ListItem) adapterView.getItemAtPosition(position));

                    }
                });

                final Button button = (Button) rootView.findViewById(R.id.fragment_features_optional_addbutton);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        launchAddActivity();
                    }
                });

                // Created before loadFeatures, which clears and fills them.
                items = new ArrayList<>();
                adapter = new ListItemAdapter(rootView.getContext(), items);
                listView.setAdapter(adapter);

                loadFeatures();
                return rootView;

            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
            return null;
        }

        protected void openEditor(ListItem item) {

            try {
                // In a read-only session nothing opens; otherwise the editor gets the FEAT key and
                // the row's index in items, -1 if not found.
                if (AppSession.getInstance().readOnly) {
                    return;
                }
                Intent intent = new Intent(getActivity(), FeaturesAndOptionsEditActivity.class);
                intent.putExtra("FeatureKey", "FEAT");
                intent.putExtra("FeatureOrdinal", items.indexOf(item));
                startActivityForResult(intent, 8983);
            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)  {
            // Reloads for every result, including cancelled ones, so the list matches the stored
            // XML.
            this.loadFeatures();
            super.onActivityResult(requestCode, resultCode, data);
        }

        private void loadFeatures() {
            Lookup lookup;
            VehicleFeatureList featureList;
            String value;

            try {
                // Clearing first means a failure while reading the inspection or parsing leaves an
                // empty list.
                items.clear();
                adapter.invalidateCache();
                adapter.notifyDataSetChanged();

                Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
                String xml = inspection.getVehicleFeatures();
                // Reads the same feature XML as the options page; only the category filter below
                // differs.
                featureList = new VehicleFeatureList(xml);
                for (VehicleFeature feature : featureList.features) {
                    lookup = Lookup.getLookupValues(Integer.parseInt(feature.FeatureId));
                    if (lookup == null) {
                        continue;
                    }
                    // Only FEAT-category features appear here; features whose id has no lookup are
                    // skipped.
                    if (lookup.getCategoryCode().equals("FEAT")) {
                        // The row text joins Description and AdditionalDescription with " - "
                        // unless the additional description is empty.
                        value = StringUtils.isEmpty(feature.AdditionalDescription) ? feature.Description: String.format("%s - %s", feature.Description, feature.AdditionalDescription);
                        items.add(new SingleValueItem(value, feature.FeatureId));
                    }
                }

                adapter.invalidateCache();
                adapter.notifyDataSetChanged();

            } catch (Exception ex) {
                ErrorNotifier.showError(ex);
            }
        }

        private void launchAddActivity() {
            // Read-only sessions cannot add features.
            if (AppSession.getInstance().readOnly) {
                return;
            }
            // Unlike the options page, the add activity is started with no override key and no
            // vehicle source extras.
            Intent intent = new Intent(getActivity(), FeaturesAndOptionsAddActivity.class);
            startActivityForResult(intent, 8984);
        }
    }
}
