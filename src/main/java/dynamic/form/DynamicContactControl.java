/*
 * Form cell that shows a contact chosen by contactType: the session appointment's primary contact,
 * the inspection's lead, or otherwise the appointment's location contact. onShow and isDisplayOnly
 * re-resolve and cache the contact, and read the comma-separated FieldSpec entries in
 * captionSource to build the summary and check required fields. getView2 builds the cell and
 * refreshSummaryView draws it. A click opens an editor, first creating and linking a default
 * contact when none exists (except for leads), and onActivityResult then notifies the listener and
 * redraws.
 */
package dynamic.form;

import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dynamic.form.DynamicControl;
import app.util.AppException;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.referential.Product;
import com.pelsabex.autocheck.model.transactional.Appointment;
import com.pelsabex.autocheck.model.transactional.Contact;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.ui.appointmentlist.LeadSearchCreateEditActivity;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.FragmentDynamicForm;
import com.pelsabex.autocheck.ui.inspection.tabs.dynamic.controls.contactcontrol.ContactEditActivity;
import session.AppSession;

import java.util.List;
import java.util.UUID;

public class DynamicContactControl extends DynamicControl {

    /**
     * These views and cellView are set only by getView2, so setValue, setupViews and
     * refreshSummaryView need it to have run first.
     */
    private TextView    valueView;
    private TextView    summaryView;

    /**
     * Cached by resolveContact calls in onShow, isDisplayOnly and onCellClicked; onCellClicked
     * treats null as nothing linked yet.
     */
    private Contact     contact = null;
    private View        cellView;

    private String      value;
    private String      summary;
    private String      title;


    /**
     * Picks the GUID by contactType, ignoring case: primary and any unmatched type read the
     * appointment, while lead reads the inspection. Returns null when no GUID is found, and needs
     * a non-null appointment for every type except lead.
     */
    private Contact resolveContact(Appointment appointment, Inspection inspection) throws AppException {

        UUID guid = null;
        if (contactType.equalsIgnoreCase("primary"))
        {
            guid = appointment.getPrimaryContactGUID();

        }
        else if (contactType.equalsIgnoreCase("lead"))
        {

             // Leads never come from the appointment; a missing inspection or contact GUID means
             // there is no lead.
             if (inspection == null || inspection.getContactGUID() == null) return null;

             // The inspection stores the GUID as text, so a malformed value makes UUID.fromString
             // throw IllegalArgumentException, which the AppException handlers in onShow and
             // isDisplayOnly do not catch.
             guid = UUID.fromString(inspection.getContactGUID());

        } else if (appointment.getLocationContactGUID() != null)
        {
            guid = appointment.getLocationContactGUID();
        }

        if (guid == null) return null;

        return Contact.getContact(guid);

    }

    /**
     * Any failure while building or starting the intent is reported through ErrorNotifier rather
     * than thrown.
     */
    private void openLeadEditor(Contact contact) {

        try {

             Intent intent = LeadSearchCreateEditActivity.createIntent(cellView.getContext());
             // Defaults to true and is replaced by the product's tempUsesNewLicenceStorageMode
             // result only when the appointment's product is found; any exception in that lookup
             // keeps the default.
             boolean useOldLicenceDb = true;
             try {
                 Product product = Product.getProduct(
                     Appointment.getAppointment(AppSession.getInstance().appointmentId).getProductID());
                 if(product != null)
                 {
                     useOldLicenceDb = product.tempUsesNewLicenceStorageMode();
                 }

             }catch (Exception e){

             }
             intent.putExtra("useoldlicencedb", useOldLicenceDb);
             intent.putExtra("leadContactGuid", contact.getContactGUID());
             ((FragmentDynamicForm) fragment).startActivity(this, intent);

        } catch (Exception ex)
        {
            ErrorNotifier.showError(ex);
        }

    }

    private void refreshSummaryView()
    {
        applyBackground(cellView);
        summaryView.setText(summary);
    }


    /**
     * Concept therefore is for a new contact a default contact needs to be created.
     *
     * @param appointmentGuid
     * @throws AppException
     */
    UUID createDefaultContact(UUID appointmentGuid) throws AppException
    {
        // default member status for the new contact
        List<Lookup> memberStatus = Lookup.getLookupForCategory("MBST", "NMEM");
        // An empty lookup gives null, which onCellClicked reports as a missing default member
        // status.
        if (memberStatus.size() == 0) return null;
        // The contact is saved here, but it is linked to the appointment only by the caller.
        UUID  newContactUUID = DateUtils.createTimeUuid();
        Contact newContact = new Contact(true);
        newContact.setContactGUID(newContactUUID);
        newContact.setAppointmentGuid(appointmentGuid);
        newContact.setIsApprovedDebtor(false);
        newContact.setMemberStatusId(memberStatus.get(0).getLookupID());
        newContact.Save();
        return  newContactUUID;
    }


    public void onCellClicked()
    {

        if (AppSession.getInstance().readOnly) return;

        try {

            if (contact == null) {
                // Leads are never created here; if no lead resolved, the click does nothing.
                if (contactType.equalsIgnoreCase("lead")) {
                    return;
                }
                Appointment appointment = Appointment.getAppointment(AppSession.getInstance().appointmentId);
                UUID contactID = createDefaultContact(appointment.getAppointmentGuid());
                if (contactID == null)
                {
                    AlertDialogs.showOkDialog("Unable to find a default member status.", ((FragmentDynamicForm) fragment).getView().getContext(), null);
                    return;
                }
                // Any type other than primary, including unrecognised ones, is linked as the
                // location contact, which matches resolveContact.
                if (contactType.equalsIgnoreCase("primary")) {
                    appointment.setPrimaryContactGUID(contactID);
                } else {
                    appointment.setLocationContactGUID(contactID);
                }
                // Re-reads the contact through the new link, passing no inspection because leads
                // were handled above; the appointment is saved only once this succeeds.
                if ((contact = resolveContact(appointment, null)) == null) {
                    return;
                }
                appointment.Save();
            }

            if (contactType.equalsIgnoreCase("lead")) {
                openLeadEditor(contact);
            } else {
                Intent intent = ContactEditActivity.newIntent(contact.getContactGUID(), captionSource, cellView.getContext());
                ((FragmentDynamicForm) fragment).startActivity(this, intent);
            }

        } catch (Exception e)
        {
            ErrorNotifier.showError(e);
        }
    }

    /**
     * Shows labelText as the value line; both views share one params object with full width and
     * content height.
     */
    public void setupViews() {

        setValue(labelText);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        valueView.setLayoutParams(params);
        summaryView.setLayoutParams(params);
        valueView.setGravity(Gravity.START);
        summaryView.setGravity(Gravity.START);

        refreshSummaryView();

    }

    public void setValue(String value) {
        SpannableString spannableString;
        this.value = value;
        // Input that StringUtils.isEmpty accepts becomes an empty string, which gives a
        // zero-length span.
        if (StringUtils.isEmpty(this.value))
        {
            this.value = "";
        }

        spannableString = new SpannableString(this.value);
        spannableString.setSpan(new ForegroundColorSpan(
                Color.BLACK),
                0,
                this.value.length(),
                0);

        valueView.setText(spannableString, TextView.BufferType.SPANNABLE);

    }

    ////////////////////////////////////////////////////////////////
    // Public ..

    @Override
    public String getKey() {
        return title;
    }

    @Override
    public int getViewType() {
        // Based on the ordinal, so reordering the ControlType constants changes this value.
        return ControlType.DYNAMIC_CONTACT_CONTROL.ordinal();
    }

    @Override
    public View getView2(LayoutInflater layoutInflater, View view) {

        // A fresh layout is inflated on every call and the view fields are replaced, so views from
        // earlier calls stop being updated.
        cellView = layoutInflater.inflate(R.layout.dynamic_cell_name_value_dual, null);

        valueView = cellView.findViewById(R.id.dynamic_cell_name_value_text1);
        summaryView = cellView.findViewById(R.id.dynamic_cell_name_value_text2);
        summaryView.setTextColor(Color.BLACK);

        cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCellClicked();
            }
        });

        setupViews();
        refreshSummaryView();
        return cellView;

    }

    /**
     * Returns false only for a non-lead contact with a required field left empty. Returns true
     * when no contact resolves or on AppException, and refreshes the cached contact as a side
     * effect.
     */
    @Override
    public boolean isDisplayOnly()
    {
        try {
            boolean result = true;
            String[] captions = captionSource.split(",");
            Appointment appointment =  Appointment.getAppointment(AppSession.getInstance().appointmentId);
            Inspection  inspection  = Inspection.getInspection(AppSession.getInstance().inspectionId);
            contact = resolveContact(appointment, inspection);
            if (contact == null) {
                return  true;
            }

            // required fields are not checked for lead contacts
            if (!contactType.equalsIgnoreCase("lead")) {
                // Example: the entry name|Name|1|1 with an empty name field makes the result
                // false; entries with fewer than four parts never count as required.
                for (String caption : captions) {
                    FieldSpec fieldSpec = new FieldSpec(caption);
                    if (fieldSpec.required && StringUtils.isEmpty(contact.getValueForField(fieldSpec.fieldName))) {
                        result = false;
                        break;
                    }
                }
            }
            return result;

        } catch (AppException ex)
        {
            ErrorNotifier.showError(ex);
            return true;
        }
    }

    @Override
    public boolean isOptional()
    {
        return super.isOptional();
    }


    /**
     * Builds the summary from fields marked for it, one non-empty value per line. With no contact
     * or on AppException it returns early, leaving the summary unchanged and skipping
     * super.onShow.
     */
    @Override
    public void onShow()
    {
        try {
            String[] captions = captionSource.split(",");
            Appointment appointment = Appointment.getAppointment(AppSession.getInstance().appointmentId);
            Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
            contact = resolveContact(appointment, inspection);
            if (contact == null) {
                return;
            }

            StringBuilder stringBuilder = new StringBuilder();
           for (String caption : captions) {
                FieldSpec fieldSpec = new FieldSpec(caption);
                if (fieldSpec.inSummary) {
                    String value = contact.getValueForField(fieldSpec.fieldName);
                    if (!StringUtils.isEmpty(value)) {
                        // A newline goes only between values; e.g. the values Ann, empty and 555
                        // give Ann and 555 on two lines.
                        if (stringBuilder.length() > 0) {
                            stringBuilder.append("\n");
                        }
                        stringBuilder.append(value);
                    }
                }
            }
            summary = stringBuilder.toString();
            super.onShow();

        } catch (AppException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Ignores the request and result codes: any return from the editor commits the value to the
     * listener first, then reloads the contact and summary and redraws.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        listener.onValueCommitted(this);
        onShow();
        refreshSummaryView();
    }

    @Override
    public void onHide()
    {
        super.onHide();
    }

}
