/*
 * Lets the user pick a vehicle make, model and variant as a chained choice stored on the current
 * inspection. onShow loads the three ids from the inspection. onHide writes them back, saves, and
 * asks listener to reload the form. getView2 builds three title/value rows and sends taps to
 * handleTouch, which maps the tap height to a row and opens a list dialog through showChoices.
 * applySelection then stores the chosen level, clears the levels below it, refreshes the texts and
 * notifies listener.
 */
package app.dynamic.form;

import android.content.DialogInterface;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.VehicleTypes;
import com.pelsabex.autocheck.model.transactional.Inspection;

import dialogs.DialogUtils;
import session.AppSession;
import app.util.ErrorNotifier;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class VehicleTypeCell extends DynamicControl {

    View rootView;

    public String makeLabel;

    private String key;

    private TextView makeTitleView;
    private TextView modelTitleView;
    private TextView variantTitleView;


    private TextView makeView;
    private TextView modelView;
    private TextView variantView;

    /**
     * Ids of the chosen VehicleTypes entries, where null means not chosen; applySelection clears
     * the lower ids whenever a higher level changes.
     */
    Integer makeId = null;
    Integer modelId = null;
    Integer variantId = null;


    /**
     * Each row title falls back to a fixed word when its configured label text is empty.
     */
    private String getMakeTitle() {

        if (StringUtils.isEmpty(labelText)) {
            return "Make";
        }
        return labelText;
    }

    private String getModelTitle() {

        if (StringUtils.isEmpty(labelText2)) {
            return "Model";
        }
        return labelText2;
    }

    private String getVariantTitle() {

        if (StringUtils.isEmpty(labelText3)) {
            return "Variant";
        }
        return labelText3;
    }

    public void onCellReady() {

    }

    /**
     * Example: viewH 300 gives ypart 100. A tap at y 50 opens Make; y 150 opens Model only once a
     * make is set; y 250 opens Variant only once make and model are set. ypart uses integer
     * division, so with viewH 301 a tap below y 300 matches no row.
     */
    private void handleTouch(float x, float y, int viewH) {

        //nothing can be changed while the session is read-only
        if (AppSession.getInstance().readOnly) {
            return;
        }

        String whichOne = null;

        // the cell is split into three equal rows: make, model, variant
        int ypart = viewH / 3;

        if (y >= 0 && y <= (ypart)) {
            whichOne = "Make";
        } else if (y > ypart && y <= (ypart * 2)) {
            if (makeId != null) {
                whichOne = "Model";
            }

        } else if (y > (ypart * 2) && y <= (ypart * 3)) {
            if (makeId != null && modelId != null) {
                whichOne = "Variant";
            }

        }

        if (whichOne != null) {
            showChoices(whichOne);
        }


    }

    /**
     * Texts are written only when all three value views exist, so onShow can call this before
     * getView2 has bound them.
     */
    private void updateTexts() {

        applyBackground(rootView);

        if(makeView != null && modelView != null && variantView != null) {

            if (makeId != null) {
                // Descriptions are looked up by id on every refresh, so the texts always follow
                // the stored ids.
                makeView.setText(VehicleTypes.getDescriptionForId(makeId));
            } else {
                makeView.setText("");
            }

            if (modelId != null) {
                modelView.setText(VehicleTypes.getDescriptionForId(modelId));
            } else {
                modelView.setText("");
            }

            if (variantId != null) {
                variantView.setText(VehicleTypes.getDescriptionForId(variantId));
            } else {
                variantView.setText("");
            }
        }
    }


    /**
     * Choosing a make clears model and variant, and choosing a model clears variant, so no lower
     * choice stays under a new parent. whichOne is matched ignoring case; any other word changes
     * no id but still refreshes and notifies.
     */
    private void applySelection( final VehicleTypes selectedModel, final String whichOne) {

        try {

            if (whichOne.equalsIgnoreCase("make")) {
                makeId = selectedModel.getVehicleTypeID();
                modelId = null;
                variantId = null;
            } else {

                if (whichOne.equalsIgnoreCase("model")) {
                    modelId = selectedModel.getVehicleTypeID();
                    variantId = null;
                } else {

                    if (whichOne.equalsIgnoreCase("variant")) {
                        variantId = selectedModel.getVehicleTypeID();
                    }
                }
            }

            updateTexts();
            listener.onValueChanged(this);

        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }

    }

    /**
     * Makes come from the full list; models are the children of makeId, and variants are the
     * children of modelId. The dialog is titled with labelText, and items are built in the order
     * of choices, so the tapped index maps straight back to its entry.
     */
    public void showChoices(final String whichOne) {

        try {


            final List<VehicleTypes> choices;

            if (whichOne.equalsIgnoreCase("make")) {
                choices = VehicleTypes.getAllMakes();
            } else {

                Integer parentId = null;

                if (whichOne.equalsIgnoreCase("model")) {
                    parentId = makeId;
                } else {

                    //choose for variant
                    parentId = modelId;
                }

                choices = VehicleTypes.getAllForParentId(parentId);

            }

            List<CharSequence> items = new ArrayList<>();

            for (VehicleTypes vt : choices) {
                items.add(vt.getVehicleDescription());
            }

            DialogUtils.showStringItemDialog(
                    labelText,
                    fragment.getView().getContext(),

                    items.toArray(new CharSequence[items.size()]),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int item) {

                            VehicleTypes vt = choices.get(item);

                            applySelection(vt, whichOne);

                        }
                    });

        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }


    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public int getViewType() {
        return ControlType.DYNAMIC_COMBOBOX.ordinal();
    }

    @Override
    public View getView2(LayoutInflater inflater, View convertView) {

        rootView = inflater.inflate(R.layout.dynamic_make_model_variant_item, null);

        makeView = (TextView) rootView.findViewById(R.id.dynamic_cell_mmv_make);
        modelView = (TextView) rootView.findViewById(R.id.dynamic_cell_mmv_model);
        variantView = (TextView) rootView.findViewById(R.id.dynamic_cell_mmv_variant);

        makeTitleView = (TextView) rootView.findViewById(R.id.dynamic_cell_mmv_make_label);
        modelTitleView = (TextView) rootView.findViewById(R.id.dynamic_cell_mmv_model_label);
        variantTitleView = (TextView) rootView.findViewById(R.id.dynamic_cell_mmv_variant_label);


        makeLabel = getMakeTitle();

        String modelLabel = getModelTitle();
        String variantLabel = getVariantTitle();

        SpannableString spanString1 = new SpannableString(makeLabel);
        SpannableString spanString2 = new SpannableString(modelLabel);

        spanString1.setSpan(new ForegroundColorSpan(Color.BLACK), 0, makeLabel.length(), 0);
        spanString2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, modelLabel.length(), 0);
        SpannableString spanString3 = new SpannableString(getVariantTitle());
        spanString3.setSpan(new ForegroundColorSpan(Color.BLACK), 0, variantLabel.length(), 0);

        makeTitleView.setText(spanString1, TextView.BufferType.SPANNABLE);
        modelTitleView.setText(spanString2, TextView.BufferType.SPANNABLE);
        variantTitleView.setText(spanString3, TextView.BufferType.SPANNABLE);

        updateTexts();

        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

                    int[] location = new int[2];

                    view.getLocationOnScreen(location);

                    // Raw screen coordinates minus the view's screen position give the tap point
                    // inside the cell.
                    float x = motionEvent.getRawX() - location[0];
                    float y = motionEvent.getRawY() - location[1];

                    handleTouch(x, y, view.getHeight());
                    // Only ACTION_DOWN is consumed; every other event returns false and is left to
                    // other handlers.
                    return true;
                }

                return false;
            }
        });

        // Empty hook called once the view is built, for subclasses to override.
        onCellReady();

        return rootView;
    }

    @Override
    public boolean isDisplayOnly() {

        // A hidden cell returns true; a visible one returns true only when a make with a non-zero
        // id is set.
        if(!isVisible()) return true;

        if (makeId != null && makeId != 0) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    public void onShow() {

        try {

            // Each show reloads the ids from the inspection, replacing any choice held only in
            // memory.
            Inspection inspect = Inspection.getInspection(AppSession.getInstance().inspectionId);

            makeId = inspect.getMakeId();
            modelId = inspect.getModelId();
            variantId = inspect.getVariantId();

            updateTexts();

        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }

    }

    @Override
    public void onHide() {

        try {

            // Choices are persisted only here: the ids are written and saved before listener is
            // asked to reload the form. If any step throws, the error is reported and the reload
            // is skipped.
            Inspection inspect = Inspection.getInspection(AppSession.getInstance().inspectionId);
            inspect.setMakeId(makeId);
            inspect.setModelId(modelId);
            inspect.setVariantId(variantId);
            inspect.Save();

            listener.reloadForm(this);

        } catch (Exception ex) {
            ErrorNotifier.showError(ex);
        }
    }
}
