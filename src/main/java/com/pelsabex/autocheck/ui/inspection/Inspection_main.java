/*
 * Runs the vehicle inspection screen. On creation it loads the inspection for the session's
 * appointment, or creates one, seeds its results and form data, and builds a navigation model of
 * tabs and item sections that is stored in the shared AppSession singleton. A left menu fragment
 * lists the navigation nodes, and a right container shows the fragment for the current node. Menu
 * toggling, Next/Previous and menu selection all move the session's current node and then call
 * showCurrentItem. Tab fragments report accept, reject and finish through NavigationListener,
 * which writes flags back into the inspection's form XML. Sync runs as an async task after a
 * permission request, and leaving sets inspection and appointment status from completeness.
 */
package com.pelsabex.autocheck.ui.inspection;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.pelsabex.autocheck.AutoCheck;
import com.pelsabex.autocheck.R;
import com.pelsabex.autocheck.model.referential.Items;
import com.pelsabex.autocheck.model.referential.Sections;
import com.pelsabex.autocheck.model.referential.Tabs;
import com.pelsabex.autocheck.model.referential.TypeResultCode;
import com.pelsabex.autocheck.model.referential.Types;
import com.pelsabex.autocheck.model.referential.Users;
import com.pelsabex.autocheck.model.referential.VehicleDescription;
import com.pelsabex.autocheck.model.referential.VehicleTypes;
import com.pelsabex.autocheck.model.transactional.Appointment;
import com.pelsabex.autocheck.model.transactional.ContactLicence;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.transactional.InspectionImages;
import com.pelsabex.autocheck.model.transactional.Vehicle;
import com.pelsabex.autocheck.model.xml.FormData;
import com.pelsabex.autocheck.model.xml.InspectionForm;
import com.pelsabex.autocheck.model.xml.InspectionFormXml;
import com.pelsabex.autocheck.model.xml.InspectionResult;
import com.pelsabex.autocheck.model.xml.InspectionResultXml;
import com.pelsabex.autocheck.model.xml.TypeForm;
import com.pelsabex.autocheck.model.xml.TypeFormList;
import com.pelsabex.autocheck.model.xml.TypeSection;
import com.pelsabex.autocheck.model.xml.TypeSectionList;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import com.pelsabex.autocheck.ui.inspection.tabs.damagetabs.ItemListViewController;
import com.pelsabex.autocheck.ui.inspection.tabs.damagetabs.ItemListViewV2Controller;
import com.pelsabex.autocheck.ui.inspection.tabs.photos.InspectionPhotoList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import app.list.ListItem;
import app.list.ListItemAdapter;
import app.list.MenuItem2;

import app.base.PermissionIdleActivity;
import app.forms.FormFragmentFactory;
import app.forms.InspectionFormFragment;
import app.sync.FormControl;
import app.sync.SyncResult;
import app.sync.SyncTask;
import app.xml.tree.AttributedTagNode;
import app.xml.tree.AttributeList;
import app.xml.tree.XmlAttribute;
import app.xml.tree.XmlTreeParser;

import dialogs.ProgressDialogFragment;

import navigation.FormField;
import navigation.NavigationModel;
import navigation.SectionNode;
import navigation.TreeNode;

import session.AppSession;
import session.AppSettings;

import app.util.AppException;
import app.util.DateUtils;
import app.util.ErrorNotifier;
import app.util.StringUtils;

/**
 * Activity hosting the inspection. Most state lives in AppSession, so the session's inspectionId,
 * appointmentId and navigation must stay set for the activity's whole life.
 */
public class Inspection_main extends PermissionIdleActivity {
	TextView titleView;
	InspectionDetailFragment detailFragment;
	/**
	 * Fragment currently shown in the right container. Only showCurrentItem sets it, and it stays
	 * null until the first node is shown.
	 */
	InspectionFormFragment currentTab = null;
	boolean stateFlag = false;
	/**
	 * True while the left menu panel is expanded. toggleMenuPanel sets it and showCurrentItem
	 * clears it.
	 */
	boolean menuOpen = false;
	/**
	 * Set true by runSyncTask when a sync task starts and false in the task's onPostExecute.
	 */
	boolean syncing = false;
	
	private ArrayList<ContactLicence> contactLicences = null;
	
	/**
	 * Decides AutoCheck.sendPhotos and then starts the sync. The global always-send flag wins over
	 * the setting. After that, "prompt" asks the user, "never" turns photos off, and any other
	 * setting value sends them. Every branch ends in runSyncTask, so a sync always starts.
	 */
	private void confirmSendPhotos(final FormControl callback) {
		if (AutoCheck.alwaysSendPhotos()) {
			AutoCheck.sendPhotos = true;
			runSyncTask(callback);
		} else if (AppSettings.getSyncPhotos().equals("prompt")) {
			// askYesNo's answer is used directly as a boolean, so the user's choice is known
			// before runSyncTask starts the task.
			AutoCheck.sendPhotos = AlertDialogs.askYesNo(getText(R.string.sync_send_photos_question), this);
			runSyncTask(callback);			
		} else if (AppSettings.getSyncPhotos().equals("never")) {
			AutoCheck.sendPhotos = false;
			runSyncTask(callback);						
		} else { 
			AutoCheck.sendPhotos = true;
			runSyncTask(callback);
		}
	}
	
	private void openPhotoList() {
        Intent intent = new Intent(this, InspectionPhotoList.class);
        startActivity(intent);		
	}
	
	/**
	 * Returns whether navigation may leave the current node. Only non-inspection nodes with exit
	 * text prompt. exitText takes precedence, and exitText2 is asked only when exitText is empty,
	 * so a single call asks at most one question. A "no" answer blocks the move. A null node or an
	 * inspection node always allows it.
	 */
	private boolean confirmEntryExit() {
		TreeNode node = AppSession.getInstance().navigation.currentNode();
		
		if (node != null  &&  !node.isInspection) {
		
			if (node.exitText!=null  &&  node.exitText.length() > 0) {

				if (AlertDialogs.askYesNo(node.exitText, this)) {

					// save the time of exit for this node
					node.exitTextConfirmed = new Date(); 
					return true;
				} else {
					return false;
				}
			} else if (node.exitText2!=null  &&  node.exitText2.length() > 0) {

				if (AlertDialogs.askYesNo(node.exitText2, this)) {
					// The confirmation time is kept on the node so saveNavigationState can write
					// it into the form XML.
					node.exitText2Confirmed = new Date();
					return true;
				} else {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Walks every navigation node. An inspection node needs each of its sections marked complete.
	 * Any other node must itself be complete, and every item in each of its child sections must be
	 * complete. loadInspection adds children only to inspection nodes, so for the other nodes
	 * node.complete decides. For example, one form node with complete false makes the result false
	 * at once.
	 */
	private boolean isInspectionComplete() {
		NavigationModel navigation = AppSession.getInstance().navigation;

		for (TreeNode node : navigation.nodes) {
			if (node.isInspection) {
				for (TreeNode snode : node.children) {
					SectionNode sectionNode = (SectionNode) snode;
					if (!sectionNode.complete) return false;
				}
			} else {
				if (node.complete) {
					for (TreeNode snode : node.children) {
						SectionNode sectionNode = (SectionNode) snode;
						boolean hasFalse = false;
						for (TreeNode inode : sectionNode.items) 
							if (!inode.complete) hasFalse = true;
						if (hasFalse) return false;
					}
				} else {
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Read-only sessions skip all saving and just finish. An incomplete inspection is saved as
	 * incomplete and its appointment as "PNDG" before the optional enforce-completion question. A
	 * "no" answer returns without finishing, and the status is already saved by then. Any
	 * exception is shown and the activity stays open.
	 */
	private void leaveInspection() {
		try {
			if (!AppSession.getInstance().readOnly) {
				if (!isInspectionComplete()) {
					Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
					inspection.setInspectionStatus(Inspection.STATUS_INCOMPLETE);
					inspection.Save();
					Appointment appointment = Appointment.getAppointment(AppSession.getInstance().appointmentId);
					appointment.setAppointmentStatusCode("PNDG");
					appointment.Save();
					
					if (AppSettings.isEnforceCompletion()) {
						String mustComplete = "This inspection is not complete, do you still want to leave the inspection?";
						if (!AlertDialogs.askYesNo(mustComplete, this)) return;
					} 
					
				} else {
					// A complete inspection keeps an existing end time and inspector, and fills
					// them only when they are missing.
					Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
					inspection.setInspectionStatus(Inspection.STATUS_COMPLETE);
					if (inspection.getInspectionEnd() == null) inspection.setInspectionEnd(new Date());
					if (inspection.getInspectorID() == null)
						inspection.setInspectorID(Users.getUserByName(AppSettings.getUserName()).getUserID());
					inspection.Save();
					Appointment appointment = Appointment.getAppointment(AppSession.getInstance().appointmentId);
					// The appointment is marked "CMPL" only when it covers at most one vehicle.
					// Otherwise its status is left unchanged here.
					if (appointment.getNumberOfVehicles() <= 1) {
						appointment.setAppointmentStatusCode("CMPL");
						appointment.Save();												
					}
				}
				
				// Images are renumbered only after the status has been saved, and only in an
				// editable session.
				InspectionImages.renumberImagesForInspection(AppSession.getInstance().inspectionId);
			}
			
			finish();
			
		} catch (Exception ex) {
			ErrorNotifier.showError(ex);
		}		
	}
	
	
	/**
	 * Shows the node's first entry text. On confirm it records the time and either chains the
	 * second entry text or reveals the content. The view is made visible here because
	 * showCurrentItem returns before its own setVisibility call whenever an entry text is shown.
	 * Cancelling does nothing, so the right container keeps its current visibility.
	 */
	private void confirmEntry(final TreeNode node, final View view) {
		AlertDialogs.showOkDialog(node.entryText, this, new AlertDialogs.ImageDialogListener() {
			@Override
			public void onConfirm() {
				node.entryTextConfirmed = new Date();
				
				if (!StringUtils.isEmpty(node.entryText2)) {
					confirmSecondEntry(node, view);
				} else {
					showTitle(node.caption);
					view.setVisibility(View.VISIBLE);
					invalidateOptionsMenu();
				}
			}

			@Override
			public void onCancel() {
			}				
		});
	}
	
	/**
	 * Same flow as confirmEntry for entryText2, with no further dialog to chain.
	 */
	private void confirmSecondEntry(final TreeNode node, final View view) {
		AlertDialogs.showOkDialog(node.entryText2, this, new AlertDialogs.ImageDialogListener() {
			@Override
			public void onConfirm() {
				node.entryText2Confirmed = new Date();
				showTitle(node.caption);
				view.setVisibility(View.VISIBLE);
				invalidateOptionsMenu();
			}

			@Override
			public void onCancel() {
			}				
		});
	}
	
	
	/**
	 * Runs a sync in the background behind a non-cancelable progress dialog. It suspends the idle
	 * lock and keeps the screen on for the duration. The callback runs only when the result
	 * reports no error.
	 */
	private class InspectionSyncTask extends SyncTask {
		ProgressDialogFragment progressDialog;
		FragmentTransaction ft;
		FormControl callback;

		public InspectionSyncTask(FormControl callback) {
			this.callback = callback;
		}

		@Override
		protected void onPreExecute() {
			// The idle lock is cancelled before anything else so a long sync cannot lock the app
			// mid-transfer.
			PermissionIdleActivity.cancelIdleLock();

			super.onPreExecute();
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// Any existing fragment tagged "dialog" is removed in the same transaction, so at most
			// one progress dialog is on screen.
			ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("dialog");
			
			if (prev != null) {
				ft.remove(prev);
			}
			
			ft.addToBackStack(null);

			progressDialog = ProgressDialogFragment.newInstance();
			progressDialog.setCancelable(false);			
			progressDialog.show(ft, "dialog");
		}

		@Override
		protected void onProgressUpdate(SyncResult... values) {
			super.onProgressUpdate(values);
			
			// Only the first progress value is used. Its text and detail are shown on two lines.
			SyncResult result = values[0];
			progressDialog.setMessage(String.format("%s\n%s", result.text, result.detail));
		}

		@Override
		protected void onPostExecute(SyncResult result) {
			super.onPostExecute(result);

			// Screen and idle-lock state are restored before the result is checked, so an error
			// does not leave the screen pinned on.
			syncing = false;
			progressDialog.dismiss();
			
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			PermissionIdleActivity.startIdleLock();
			PermissionIdleActivity.onUserActivity();

			// On error the message is shown as a toast and the callback is skipped.
			if (result.error) {
				Toast.makeText(getApplicationContext(), result.errorMessage, Toast.LENGTH_LONG).show();
			} else {
				if (callback != null) {
					callback.execute();
				}
			}
		}
	}
	
	
	/**
	 * Marks syncing and starts the task with the single parameter "Sync".
	 */
	private void runSyncTask(FormControl callback) {
		syncing = true;
		InspectionSyncTask transmitTask = new InspectionSyncTask(callback);
		String[] params = new String[1];
		params[0] = "Sync";
		transmitTask.execute(params);		
	}
	
	
	/**
	 * For each form stored on the inspection, reads its tab's field-configuration XML and parses
	 * it. It then walks the root's first child and its siblings, turning each node's attributes
	 * into a FormField. Null fields and tabs without configuration are skipped. Any exception is
	 * shown, and the fields collected so far are still returned. A null inspection id gives an
	 * empty list.
	 */
	private List<FormField> loadFormFields() {
		ArrayList<FormField> result = new ArrayList<FormField>();
		
		try {
			Inspection inspection = AppSession.getInstance().inspectionId != null ?
					Inspection.getInspection(AppSession.getInstance().inspectionId) : null;
					
			if (inspection != null) {
				InspectionFormXml inspectionForms = new InspectionFormXml(inspection.getInspectionForms());
				
				for (InspectionForm inspectionForm : inspectionForms.forms) {
					Tabs tabs = Tabs.getTabs(Integer.parseInt(inspectionForm.FormId));
					
					String formCfgXml = tabs != null ? tabs.getFields() : null;
					
					if (tabs != null  &&  formCfgXml != null  &&  !formCfgXml.isEmpty()) {
						// parse the field configuration of the tab
						XmlTreeParser parser = new XmlTreeParser();
						// The configuration string is parsed from its bytes. The first child of
						// the parsed document is the first field node, and later fields are
						// reached through getNextSibling.
						AttributedTagNode node = (AttributedTagNode) parser.parse(new ByteArrayInputStream(formCfgXml.getBytes())).getFirstChild();
						
						do {
							FormField field = parseFormField(node.getAttributes());
							if (field != null) {
								result.add(field);
							}
							node = (AttributedTagNode) node.getNextSibling();
						} while (node != null);
					}
				}			
			}
		}
		catch(Exception ex) {
			ErrorNotifier.showError(ex);
		}

		return result;		
	}

	
	/**
	 * Ignored while the current tab reports itself unavailable. The node changes only when
	 * navigation allows a next node and any exit question is confirmed. The tab is reset before
	 * the node changes, except in read-only sessions.
	 */
	private void moveNext() {
		if (currentTab != null && !currentTab.isAvailable()) return;
		
		if (AppSession.getInstance().navigation.canMoveNext()) {
			if (confirmEntryExit()) {
				if (!AppSession.getInstance().readOnly) {
					currentTab.reset();
				}

				AppSession.getInstance().navigation.moveNextNode();
				showCurrentItem();
			}
		}
	}
	
	/**
	 * The exit question is asked before checking whether a previous node exists. At the first
	 * node, confirming opens the menu panel instead of moving.
	 */
	private void movePrevious() {
		if (currentTab != null && !currentTab.isAvailable()) return;
		
		if (confirmEntryExit()) {
			if (!AppSession.getInstance().readOnly) {
				currentTab.reset();
			}
			
			if (AppSession.getInstance().navigation.canMovePrev()) {
				AppSession.getInstance().navigation.movePrevNode();
				showCurrentItem();
			} else {
				// toggleMenuPanel asks the exit question again when it opens the panel.
				toggleMenuPanel();
			}
		}
	}
	
	private void showStorageRationale() {
		String message = "We require permission to access External Storage to store and retrieve images and photographs. We cannot connect to the server without these permissions.";
		AlertDialogs.showOkDialog(message, this, null);
	}
	
	
	/**
	 * Loads or creates the session's inspection and rebuilds AppSession.navigation from it.
	 * runStartup is true for a newly created inspection or one that had no start time. Only in
	 * that case are the configured default field values applied. Results are seeded once when the
	 * stored XML is empty, and each helper saves its own copy. That is why the record is reloaded
	 * afterwards.
	 */
	private void loadInspection() {
		try {
			Inspection inspection = null;

			boolean runStartup = false;
			if (AppSession.getInstance().inspectionId == null) {
				createInspection();
				inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
				runStartup = true;
			} else {
				inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);

				if (inspection.getInspectionStart() == null) {
					inspection.markAsStarted();
					runStartup = true;
				}
			}
			
			if (inspection == null) throw new AppException();
			
			if (inspection.getResults() == null || inspection.getResults().length() == 0) {
				createResultsFromTypes();
				applyDefaultResultCodes();
				// Reloaded because createResultsFromTypes and applyDefaultResultCodes save
				// separate copies of the record.
				inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
			}

			if (runStartup) {
				applyFormFields(inspection, loadFormFields());

				// reload the inspection and keep the populated form data
				String formsData = inspection.getFormData();
				inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
				inspection.setFormData(formsData);
				inspection.Save();				
			}
			
			// Every contact licence listed in the session is linked to this inspection's GUID. Ids
			// with no stored licence are skipped.
			if (AppSession.getInstance().contactIds != null) {
				// update any contact documentation with the inspection guid
				UUID inspectionGUID = AppSession.getInstance().inspectionId;
				for (UUID contactID : AppSession.getInstance().contactIds) {
					ContactLicence licence = ContactLicence.getContactLicence(contactID);
					if (licence != null) {
						licence.setInspectionGUID(inspectionGUID);
						licence.Save();
					}
				}
			}
			
			// Pending fields and contact ids are cleared so they are applied to one inspection
			// only.
			clearSessionRefs();
			
			InspectionFormXml inspectionForms = new InspectionFormXml(inspection.getInspectionForms());
			
			Types types = Types.getTypes(AppSession.getInstance().vehicleTypeId);
			TypeFormList typeForms = new TypeFormList(types.getForms());
			
			String userRole = Users.getUserByName(AppSettings.getUserName()).getRoleCode();
			
			NavigationModel navigation = new NavigationModel();
			
			// One top-level node is built per stored form. Forms are skipped when the tab is
			// unknown, when it is the photos or compression-test tab, when the vehicle type lacks
			// the form, or when the user's role may not see it.
			for (InspectionForm inspectionForm : inspectionForms.forms) {
				
				Tabs tabs = Tabs.getTabs(Integer.parseInt(inspectionForm.FormId));
				
				if (tabs == null) continue;
				
				if (tabs.getTabKey().equalsIgnoreCase("PhotosForm")) continue;
				if (tabs.getTabKey().equalsIgnoreCase("CompressionTestForm")) continue;
				
				Integer tabID = tabs.getTabID();
				
				TypeForm typeForm = null;

				for (TypeForm form : typeForms.forms) 
					if (Integer.parseInt(form.FormId) == tabID.intValue()) {
						typeForm = form;
						break;
					}
						
				if (typeForm == null || !typeForm.canBeSeenByRole(userRole)) continue;
				
				TreeNode treeNode = new TreeNode();
				treeNode.key = tabs.getTabKey();
				treeNode.tabId = tabs.getTabID();
				treeNode.caption = tabs.getTabCaption();
				
				treeNode.entryText = typeForm.EntryText;
				treeNode.entryText2 = typeForm.EntryText2;
				treeNode.exitText = typeForm.ExitText;
				treeNode.exitText2 = typeForm.ExitText2;
				
				boolean isComplete = false;
				// Only the string "1" counts as true. Null, empty or any other value gives false,
				// and the same holds for WasViewed.
				if (inspectionForm.IsCompleted != null && !inspectionForm.IsCompleted.isEmpty()) {
					isComplete = inspectionForm.IsCompleted.equals("1");
				} else {
					isComplete = false;
				}
				
				boolean wasViewed = false;
				if (inspectionForm.WasViewed != null && !inspectionForm.WasViewed.isEmpty()) {
					wasViewed = inspectionForm.WasViewed.equals("1");
				} else {
					wasViewed = false;
				}

				treeNode.complete = isComplete;
				treeNode.viewed = wasViewed;
				
				// The inspection tab gets one child section per distinct SectionId in the results,
				// in first-seen order. Each result becomes an item under its section.
				if (tabs.getIsInspection()) {
					// add sections from results metadata
					
					treeNode.isInspection = true;
					
					InspectionResultXml results = new InspectionResultXml(inspection.getResults());

					for (InspectionResult result : results.results) {
						// add section if not exists
						SectionNode sectionNode = null;
						for (TreeNode snode : treeNode.children) {
							SectionNode section = (SectionNode) snode;
							if (section.sectionId == Integer.parseInt(result.SectionId)) {
								sectionNode = section;
								break;
							}
						}

						// if section does not exist, add it
						if (sectionNode == null) {
							sectionNode = new SectionNode();
							
							Sections section = Sections.getSections(Integer.parseInt(result.SectionId));
							
							sectionNode.sectionId = section.getSectionID();
							sectionNode.sectionName = section.getSectionName();
							sectionNode.doNotDisplay = section.getDoNotDisplay();
							
							// hasCost depends on whether the tab key contains "NoCost". The
							// session-wide AppSession.hasCost ends up holding the value set for
							// the last section created.
							if(tabs.getTabKey().indexOf("NoCost")>-1)
							{
								sectionNode.hasCost = false;
								AppSession.getInstance().hasCost=false;
							}
							else
							{
								sectionNode.hasCost = true;
								AppSession.getInstance().hasCost=true;	
							}
							
							// A tab key containing "V2" makes showCurrentItem use
							// ItemListViewV2Controller for the section.
							if(tabs.getTabKey().indexOf("V2")>-1)
							{sectionNode.isV2 = true;}
							else {sectionNode.isV2 = false;}

							treeNode.children.add(sectionNode);
						}

						// add item to section
						Items items = Items.getItems(Integer.parseInt(result.ItemId));

						TreeNode itemNode = new TreeNode();
						itemNode.itemId = items.getItemID();
						itemNode.caption = items.getReportName();
						itemNode.auxDataTypeCode = items.getAuxDataTypeCode();
						itemNode.auxMandatory = items.getAuxMandatory();
						itemNode.auxCaption = items.getAuxCaption();
						itemNode.auxDataConfig = items.getAuxDataConfig();
						itemNode.viewed = result.WasViewedBool();
						itemNode.complete = result.IsCompleteBool();
						itemNode.resultId = Integer.parseInt(result.ResultId);
						// A blank or missing result code becomes null rather than being parsed.
						if (result.TypeResultCodeId == null || result.TypeResultCodeId.isEmpty())
							itemNode.typeResultCodeId = null;
						else
							itemNode.typeResultCodeId = Integer.parseInt(result.TypeResultCodeId);
	
						sectionNode.items.add(itemNode);
					}					

					// A section is complete only when every item in it is complete. A section with
					// no items counts as complete.
					for(TreeNode m : treeNode.children)
					{
						SectionNode sectionNode = null;
						sectionNode = (SectionNode)m;
						sectionNode.complete = true;
						for(TreeNode t : sectionNode.items)
						{
							if(!t.complete)
							{sectionNode.complete = false;break;}
						}
					}
				}
				
				navigation.nodes.add(treeNode);
			}
			
			// The session model is replaced only after the whole build succeeds. An AppException
			// leaves an empty model, and other exceptions propagate to the caller.
			AppSession.getInstance().navigation = navigation;
		
		} catch (AppException ex) {
			AppSession.getInstance().navigation = new NavigationModel();
		}
	}
	
	

	/**
	 * Maps configuration attributes by case-insensitive name: "iCS" to columnName, "xmK" and
	 * "xmK2" to the two XML keys, and "defVal1" and "defVal2" to the two defaults. "cTyp" and
	 * unknown names are ignored. A repeated attribute keeps its last value. The FormField.of
	 * result is null-checked by loadFormFields.
	 */
	private FormField parseFormField(AttributeList attributes) {
		String columnName = null;
		String xmlKey = null;
		String xmlKey2 = null;
		String defValue1 = null;
		String defValue2 = null;
		
		Iterator im = attributes.iterator();
		
		while (im.hasNext()) {
			XmlAttribute xa = (XmlAttribute) im.next();
			
			String aName = xa.getName();
			String aValue = xa.getValue();
			
			if (aName.equalsIgnoreCase("iCS")) {
				columnName = aValue;
			}
			else if (aName.equalsIgnoreCase("xmK")) {
				xmlKey = aValue;
			}
			else if (aName.equalsIgnoreCase("xmK2")) {
				xmlKey2 = aValue;
			}
			else if (aName.equalsIgnoreCase("defVal1")) {
				defValue1 = aValue;
			}
			else if (aName.equalsIgnoreCase("defVal2")) {
				defValue2 = aValue;
			}
			else if (aName.equalsIgnoreCase("cTyp")) {
			}
		}
		
		return FormField.of(xmlKey, xmlKey2, columnName, defValue1, defValue2);
	}
	
	/**
	 * Static so other screens can clear the session values, which are handed to this activity and
	 * consumed once by loadInspection.
	 */
	public static void clearSessionRefs() {
		AppSession.getInstance().pendingFields = null;
		AppSession.getInstance().contactIds = null;
	}
	
	
	/**
	 * Builds a fresh form list from the vehicle type's forms and overwrites the stored forms XML.
	 * It then creates one result per item of each type section. ResultId counts from 1 across all
	 * sections, and SectionOrdinal advances for every type section, even one with no items. For
	 * example, sections with 3 and 2 items give ResultIds 1–5 and ordinals 1 and 2.
	 */
	private void createResultsFromTypes() {
		try {
			Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
			Types types = Types.getTypes(AppSession.getInstance().vehicleTypeId);

			TypeFormList typeForms = new TypeFormList(types.getForms());
			InspectionFormXml inspectionForms = new InspectionFormXml(null);
			
			for (TypeForm typeForm : typeForms.forms) {
				InspectionForm inspectionForm = new InspectionForm(null);
				inspectionForm.FormId = typeForm.FormId;
				
				inspectionForms.forms.add(inspectionForm);
			}				

			inspection.setInspectionForms(inspectionForms.toXml());
			
			InspectionResultXml inspectionResults = new InspectionResultXml(null);
			
			TypeSectionList typeSections = new TypeSectionList(types.getSections());
			
			int resultNumber = 1;
			int sectionOrdinal = 1;
			
			for (TypeSection typeSection : typeSections.sections) {
				Sections section = Sections.getSections(Integer.parseInt(typeSection.SectionId));
				
				// An unknown section contributes no items, but it still uses up a section ordinal.
				List<Items> items = section != null ? 
						Items.getItemsForSection(section.getSectionID()) : 
						new ArrayList<Items>();
					
				for (Items item : items) {
					InspectionResult result = new InspectionResult(null);
					
					result.ItemId = String.valueOf(item.getItemID().intValue());
					result.ItemName = item.getReportName();
					result.ItemOrdinal = String.valueOf(item.getOrdinal().intValue());
					result.ResultId = String.valueOf(resultNumber);
					result.SectionId = String.valueOf(section.getSectionID().intValue());
					result.SectionName = section.getSectionName();
					result.SectionOrdinal = String.valueOf(sectionOrdinal);
					
					inspectionResults.results.add(result);
																		
					resultNumber++;
				}
				
				sectionOrdinal++;
			}
			
			// Results are written only when none are stored yet. The forms XML above is written
			// either way.
			if (inspection.getResults() == null || inspection.getResults().length() == 0)
				inspection.setResults(inspectionResults.toXml());
			
			inspection.Save();
			
		} catch (AppException ex) {
			ErrorNotifier.showError(ex);
		}
	}
	
	/**
	 * Creates and saves a new inspection for the session's appointment. The time-based id is
	 * stored in the session first, so loadInspection can load the record right after this returns.
	 * When the appointment names a vehicle, the vehicle's details are copied onto the inspection.
	 * Vehicle state, EOT date and vehicle description values are then written into a fresh
	 * form-data XML and saved a second time.
	 */
	private void createInspection() {
		try {
			Appointment appointment = Appointment.getAppointment(AppSession.getInstance().appointmentId);
			UUID basedOn = appointment.getGoodGUID();
			
			UUID inspectionID = DateUtils.createTimeUuid();
			AppSession.getInstance().inspectionId = inspectionID;
			
			int refNumber = Inspection.getNextInspectionRefForAppointment(appointment.getAppointmentGuid());
			
			Inspection inspection = new Inspection(true);
			inspection.setInspectionGUID(inspectionID);
			inspection.setAppointmentGUID(appointment.getAppointmentGuid());
			inspection.setInspectionRef(refNumber);
			inspection.setInspectionRefrevision(0);
			inspection.setInspectionStatus(Inspection.STATUS_INCOMPLETE);
			inspection.setInspectionStart(new Date());
			inspection.setHasBookInspection(false);
			inspection.setIsCurrent(true);
			inspection.setIsPrimary(true);
			inspection.setUneditable(false);
			inspection.setIsRecheck(false);
			inspection.setDiscount(false);
			inspection.setProductID(appointment.getProductID());
			inspection.setInspectorID(Users.getUserByName(AppSettings.getUserName()).getUserID());
			
			inspection.setCompanyGuid(appointment.getCompanyGuid());
			inspection.setContactGUID(
					AppSession.getInstance().contactId != null ?
							AppSession.getInstance().contactId.toString() :
							null
					);
			
			Date eotDate = null;
			String state = null;
			if (basedOn != null) {
				Vehicle vehicle = Vehicle.getVehicle(basedOn);				
				// The VIN falls back to the chassis number when the VIN is null or empty.
				inspection.setVIN(vehicle.getVINNumber() != null && vehicle.getVINNumber().length() > 0 ? 
						vehicle.getVINNumber() : vehicle.getChassisNumber());
				inspection.setVehicleGuid(vehicle.getVehicleGUID());
				// The vehicle's company overrides the appointment's company that was set above.
				inspection.setCompanyGuid(vehicle.getCompanyGUID());
				inspection.setYearId(vehicle.getYearOfManufactureID());
				inspection.setRegistration(vehicle.getRegistration());
				inspection.setBodyTypeId(vehicle.getBodyTypeID());
				inspection.setVehicleDataCode(vehicle.getRedBookCode());
				inspection.setVendorRef(vehicle.getVendorRef());
				
				inspection.setMakeId(vehicle.getMakeID());
				inspection.setModelId(vehicle.getModelID());
				inspection.setVariantId(vehicle.getVariantID());
				
				inspection.setUneditable(false);
				inspection.setIsRecheck(false);
				inspection.setDiscount(false);

				state = vehicle.getStateID() != null ? String.valueOf(vehicle.getStateID()) : null;
				
				eotDate = vehicle.getEOTDate();
			}
			
			inspection.Save();
			
			// The second save happens only when at least one form value source exists. Otherwise
			// the form data stays as first saved.
			if (eotDate != null  ||  !StringUtils.isEmpty(state)  ||  !StringUtils.isEmpty(inspection.getVehicleDataCode()) ) {
				FormData formData = new FormData(null);
				
				if (!StringUtils.isEmpty(state)) {
					formData.setValueForKey("Stat", state);
				}
				
				if (eotDate != null) {
					formData.setValueForKey("EOfL", DateUtils.formatDateTime(eotDate));			
				}

				if (!StringUtils.isEmpty(inspection.getVehicleDataCode())) {
					VehicleDescription vehicleDesc = VehicleDescription.getVehicleDescriptions(inspection.getVehicleDataCode());
					
					if (vehicleDesc.getEngineSizeID() != null) formData.setValueForKey("EgCp", String.valueOf(vehicleDesc.getEngineSizeID()));					
					if (vehicleDesc.getEnCylindersID() != null) formData.setValueForKey("Cyln", String.valueOf(vehicleDesc.getEnCylindersID()));
					if (vehicleDesc.getFuelMainID() != null) formData.setValueForKey("FulT", String.valueOf(vehicleDesc.getFuelMainID()));
					if (vehicleDesc.getFuelSystemID() != null) formData.setValueForKey("FulS", String.valueOf(vehicleDesc.getFuelSystemID()));
					if (vehicleDesc.getNumDoorsID() != null) formData.setValueForKey("Door", String.valueOf(vehicleDesc.getNumDoorsID()));
					if (vehicleDesc.getTransGearsID() != null) formData.setValueForKey("Gear", String.valueOf(vehicleDesc.getTransGearsID()));
					if (vehicleDesc.getBuildYearID() != null) formData.setValueForKey("BdYr", String.valueOf(vehicleDesc.getBuildYearID()));
					if (vehicleDesc.getBuildMonthID() != null) formData.setValueForKey("BdMn", String.valueOf(vehicleDesc.getBuildMonthID()));
					if (vehicleDesc.getTypeTransID() != null) formData.setValueForKey("Trns", String.valueOf(vehicleDesc.getTypeTransID()));					
					if (vehicleDesc.getSeatsID() != null) formData.setValueForKey("Seat", String.valueOf(vehicleDesc.getSeatsID()));					
				
					String make = VehicleTypes.getDescriptionForId(vehicleDesc.getMakeID());
					String model = VehicleTypes.getDescriptionForId(vehicleDesc.getModelID());
					String variant = VehicleTypes.getDescriptionForId(vehicleDesc.getVariantID());
					
					// Joins make, model and variant, adding a space after each part once the text
					// is non-empty. For example "A", "B", "C" gives "A B C", and "A", "B", null
					// gives "A B " with a trailing space.
					StringBuilder vehicleDescribed = new StringBuilder();
					vehicleDescribed.append(make != null ? make : ""); 
					if (vehicleDescribed.length() > 0) vehicleDescribed.append(" ");					
					vehicleDescribed.append(model != null ? model : "");
					if (vehicleDescribed.length() > 0) vehicleDescribed.append(" ");
					vehicleDescribed.append(variant != null ? variant : "");
					
					formData.setValueForKey("vd", vehicleDescribed.toString());
				}				
				
				inspection.setFormData(formData.getXML());
				inspection.Save();
			}
			
		} catch (Exception ex) {
			ErrorNotifier.showError(ex);
		}
	}
	
	
	/**
	 * Closing the panel shows the current node again. Opening it refreshes the menu and asks the
	 * exit question, and a "no" answer leaves the panel closed. It then resets the tab, unless the
	 * session is read-only, and refreshes again so the list is rebuilt after the reset. The left
	 * side gets the menu width, and the right side gets the rest of the window width and is
	 * hidden.
	 */
	private void toggleMenuPanel() {
		
		if (menuOpen) {

			menuOpen = false;
			showCurrentItem();
			
		} else {

			detailFragment.refreshItems();

			if (!confirmEntryExit()) return;
			menuOpen = true;
			if (!AppSession.getInstance().readOnly) {
				currentTab.reset();
			}
			
			detailFragment.refreshItems();
			
			// hide current content
			View leftView = findViewById(R.id.fragment_inspection_main_leftContainer);
			View rightView = findViewById(R.id.fragment_inspection_main_rightContainer);
			
	        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
	        		(int) getResources().getDimension(R.dimen.inspection_menu_width),
	        		LinearLayout.LayoutParams.MATCH_PARENT);

	        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
	        		getWindow().getDecorView().getWidth() - (int) getResources().getDimension(R.dimen.inspection_menu_width),
	        		LinearLayout.LayoutParams.MATCH_PARENT);

	        leftView.setLayoutParams(leftParams);
	        leftView.requestLayout();

	        rightView.setLayoutParams(rightParams);
	        rightView.requestLayout();

	        // INVISIBLE keeps the right container's space, so the layout widths set above stay in
	        // effect.
	        rightView.setVisibility(View.INVISIBLE);
		}		
	}
	
	
	/**
	 * Loads the inspection's default result code and applies it to every result outside the
	 * sections listed as not-to-default. If there is no default code, nothing changes. Every code
	 * is written, but results are marked complete only for a pass-type code.
	 */
	private void applyDefaultResultCodes() {
		try {
			Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
			
			InspectionResultXml resultForms = new InspectionResultXml(inspection.getResults());		
			
			TypeResultCode defaultCode =
					TypeResultCode.getDefaultCodeForInspection(inspection.getInspectionGUID());
			
			if (defaultCode == null) return;
			
			boolean pass = defaultCode.isOfPassType();
			
			List<Integer> excluded = Sections.getListOfSectionsNotToDefault();
			
			for (InspectionResult result : resultForms.results) {
				if (excluded.contains(Integer.parseInt(result.SectionId))) continue;
				
				result.TypeResultCodeId = defaultCode.getTypeResultCodeId().toString();
				if (pass) {
					// && binds tighter than ||, so an item is complete when it has no mandatory
					// aux data, or when its aux data is non-empty.
					if (!Items.doesItemContainMandatoryAux(Integer.parseInt(result.ItemId))  ||
							result.ResultAuxData != null  &&  result.ResultAuxData.length() > 0) {
						result.IsCompleteBoolSet(true);
					}
				}
			}
						
			inspection.setResults(resultForms.toXml());
			inspection.Save();
			
		} catch (AppException ex) {
			ErrorNotifier.showError(ex);
		}
	}
	
	
	/**
	 * For each field, the first default goes to the named database column when columnName is set,
	 * and otherwise to the form-XML key. The second default goes only to xmlKey2. The new form XML
	 * is set on the passed inspection but not saved here, and loadInspection saves it. A null list
	 * does nothing.
	 */
	private void applyFormFields(Inspection inspection, List<FormField> pendingFields) {
		if (pendingFields == null) return;
		
		try {
			FormData formData = new FormData(inspection.getFormData());
			
			for (FormField pendingField : pendingFields) {
				String value = pendingField.defaultValue;
				if (value != null) {
					if (pendingField.columnName != null) {
						inspection.updateColumnWithValue(pendingField.columnName, value);
					} else if (pendingField.xmlKey!= null) {
						formData.setValueForKey(pendingField.xmlKey, value);
					}
				}
				value = pendingField.defaultValue2;
				if (value != null) 
					if (pendingField.xmlKey2!= null) {
						formData.setValueForKey(pendingField.xmlKey2, value);
					}
			}
			
			inspection.setFormData(formData.getXML());
			
		} catch (Exception ex) {
			ErrorNotifier.showError(ex);
		}
	}
	
	/**
	 * Copies each navigation node's complete and viewed flags and its four confirmation times into
	 * the stored form with the same id, then saves. Forms with no matching node, such as the
	 * skipped photo tabs, keep their stored values.
	 */
	private void saveNavigationState() {
		try {
			Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
			
			InspectionFormXml inspectionForms = new InspectionFormXml(inspection.getInspectionForms());
			
			for (TreeNode node : AppSession.getInstance().navigation.nodes) {
				
				int tabId = node.tabId;
				
				for (InspectionForm form : inspectionForms.forms) {
					if (Integer.parseInt(form.FormId) == tabId) {
						form.IsCompleted = node.complete ? "1" : "0";
						form.WasViewed = node.viewed ? "1" : "0";
						
						form.EntryText1Confirmation = DateUtils.formatDateTime(node.entryTextConfirmed);
						form.EntryText2Confirmation = DateUtils.formatDateTime(node.entryText2Confirmed);
						form.ExitText1Confirmation = DateUtils.formatDateTime(node.exitTextConfirmed);
						form.ExitText2Confirmation = DateUtils.formatDateTime(node.exitText2Confirmed);
						
						break;
					}
				}
			}
			
			inspection.setInspectionForms(inspectionForms.toXml());
			inspection.Save();
		} catch (Exception ex) {
			ErrorNotifier.showError(ex);
		}
	}
	
	
	/**
	 * Asks for the permissions from buildPermissionList under request code 1. The photo choice and
	 * the sync run only when they are granted. A denial shows the storage rationale and no sync
	 * starts.
	 */
	public void syncWithPermission(final FormControl callback) {
		ArrayList<String> permissions = buildPermissionList(null);
		
		requestPermissionsFromList(permissions, 1, new PermissionCallback() {
			@Override
			public void onPermissionsGranted(int requestCode) {
				// Got the needed permission, so just use the confirmSendPhotos function
				confirmSendPhotos(callback);
			}

			@Override
			public void onPermissionsDenied(int requestCode) {
				// User denied the read storage permissions, so show our rationale and give up
				showStorageRationale();
			}
		});
	}

	public void showTitle(String title) {
		titleView.setText(title);
	}
	
	/**
	 * Callbacks a tab fragment uses to report that the user accepted, rejected or finished the
	 * current tab.
	 */
	public interface TabActionListener {
		void onAccept(InspectionFormFragment tab);
		void onReject(InspectionFormFragment tab);
		void onFinish(InspectionFormFragment tab);
	}
	
	/**
	 * Accept and reject both mark the current node viewed. They differ only in the complete flag,
	 * and both persist at once through saveNavigationState. Read-only sessions ignore them. Finish
	 * leaves the inspection.
	 */
	public class NavigationListener implements TabActionListener {
		@Override
		public void onAccept(InspectionFormFragment tab) {
			if (AppSession.getInstance().readOnly) return;
			
			TreeNode node = AppSession.getInstance().navigation.currentNode();
			if (node != null) {
				node.complete = true;
				node.viewed = true;
			}

			saveNavigationState();
		}

		@Override
		public void onReject(InspectionFormFragment tab) {
			if (AppSession.getInstance().readOnly) return;
			
			TreeNode node = AppSession.getInstance().navigation.currentNode();
			if (node != null) {
				node.complete = false;
				node.viewed = true;
			}
			
			saveNavigationState();			
		}

		@Override
		public void onFinish(InspectionFormFragment tab) {
			leaveInspection();
		}		
	}
    

	/**
	 * On recreation with saved state, the activity finishes at once if the session has lost its
	 * inspection, appointment or navigation. Otherwise loadInspection rebuilds the navigation on
	 * every create. The detail fragment is added only on a first create, and after recreation the
	 * restored instance is looked up instead.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			boolean lostData = 
					AppSession.getInstance().inspectionId == null ||
					AppSession.getInstance().appointmentId == null ||
					AppSession.getInstance().navigation == null;
			
			if (lostData) {
				finish();
				return;
			}		
		}
		
		loadInspection();
		
		// Failure to find the user is shown but does not stop the screen from being built.
		try {
			// ensure that the inspector id is populated in the session
			AppSession.getInstance().setInspectorId(
					Users.getUserByName(AppSettings.getUserName()).getUserID());
		} catch (Exception ex) {
			ErrorNotifier.showError(ex);
		}
		
		setContentView(R.layout.activity_inspection_main);
		
		if (savedInstanceState == null) {
			detailFragment = new InspectionDetailFragment();
			this.getFragmentManager().beginTransaction()
				.add(R.id.fragment_inspection_main_leftContainer, detailFragment)
				.commit();
		} else {
			detailFragment = (InspectionDetailFragment) getFragmentManager()
				.findFragmentById(R.id.fragment_inspection_main_leftContainer);
		}
		
		ActionBar actionBar = this.getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		
		View customNav = getLayoutInflater().inflate(R.layout.inspection_actionbar, null);
		actionBar.setCustomView(customNav);		
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		
		ImageButton slideButton = (ImageButton) customNav.findViewById(R.id.inspection_actionbar_btn_slide);
		titleView = (TextView) customNav.findViewById(R.id.inspection_actionbar_txt_title);
		
		// The slide button is ignored while the current tab reports itself unavailable, the same
		// rule as Next and Previous.
		slideButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (currentTab != null && !currentTab.isAvailable()) return;
				
				toggleMenuPanel();
			}
		});
		
		showCurrentItem();		
	}

	
	/**
	 * Dialog id 0 creates a spinner progress dialog with a "Starting Sync" message. Any other id
	 * gives null.
	 */
	private ProgressDialog syncDialog;
    @Override
    protected Dialog onCreateDialog(int id) {
    switch(id) {
    case 0:
        if (syncDialog != null) {
            syncDialog = null;
        }

        syncDialog = new ProgressDialog(this);
        syncDialog.setMessage("Starting Sync");
        syncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        syncDialog.setCancelable(false);
        syncDialog.show();
        return syncDialog;
    default:
        return null;
    }
    }	


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.inspection_main, menu);
		return true;
	}

	

	/**
	 * The back key is consumed and does nothing. In this class the screen is left through the
	 * detail fragment's close button or a tab's finish action.
	 */
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event)  {  
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);  
		}
	}  	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		} else if (id == R.id.action_moveleft) {
			movePrevious();
			return true;
		} else if (id == R.id.action_movenext) {
			moveNext();
			return true;
		} else if (id == R.id.action_camera) {
			openPhotoList();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Next is enabled only while navigation allows a next node. Its icon is removed when it is
	 * disabled.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_movenext);
        boolean canMove = AppSession.getInstance().navigation.canMoveNext();
        menuItem.setEnabled(canMove);
        if (canMove) menuItem.setIcon(R.drawable.ic_action_forward); else menuItem.setIcon(null);
        
        return super.onPrepareOptionsMenu(menu);
	}	
	
	/**
	 * Left-hand menu listing the navigation entries: one row per displayable section for
	 * inspection nodes, and one row per node otherwise. A tapped row's position is passed as is to
	 * navigation.selectNode.
	 */
	public static class InspectionDetailFragment extends Fragment {
		View rootView = null;				
		ListView listView = null;
		List<ListItem> items;
		ListItemAdapter adapter;
		
		public InspectionDetailFragment() {
		}
		
		private void selectItem(int position) {
			Inspection_main inspection_main = (Inspection_main) getActivity();			
			AppSession.getInstance().navigation.selectNode(position);
			inspection_main.showCurrentItem();
		}
		
		/**
		 * Rebuilds the rows in place and needs onCreateView to have created items and adapter.
		 * Section rows show incomplete over total items, so 2 incomplete items out of 5 reads "
		 * (2/5)". Sections flagged doNotDisplay are left out.
		 */
		public void refreshItems() {
			items.clear();
			
			for (TreeNode node : AppSession.getInstance().navigation.nodes) {
				if (node.isInspection) {
					
					for (TreeNode snode : node.children) {

						SectionNode sectionNode = (SectionNode) snode;
						if (sectionNode.doNotDisplay) continue;
						
						int uncomplete = 0;
						for (TreeNode inode : sectionNode.items) 
							if (!inode.complete) uncomplete++;
						
						items.add(new MenuItem2(
								sectionNode.sectionName + String.format(" (%d/%d)", uncomplete, sectionNode.items.size()),
								sectionNode.sectionId.toString(),
								sectionNode.complete
								));
					}
					
				} else {
					items.add(
							new MenuItem2(node.caption, node.key, node.complete)							
							);
				}
			}

			// The adapter's cache is invalidated before notifying it, so rebuilt rows are not
			// served from stale cached views.
			adapter.invalidateCache();
			adapter.notifyDataSetChanged();			
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			rootView = inflater.inflate(R.layout.fragment_inspection_detail, container, false);
			listView = (ListView) rootView.findViewById(R.id.fragment_inspection_detail_listview);
			
			Button closeButton = (Button) rootView.findViewById(R.id.fragment_inspection_detail_close_button);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Activity activity = InspectionDetailFragment.this.getActivity();
					Inspection_main inspection_main = (Inspection_main) activity;
					
					inspection_main.leaveInspection();
				}
			});
			
			// The first build labels sections with their item count only, for example " (5)". The
			// incomplete counts appear only after refreshItems.
			items = new ArrayList<ListItem>();
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectItem(position);
				}
			});

			for (TreeNode node : AppSession.getInstance().navigation.nodes) {
				if (node.isInspection) {
					
					for (TreeNode snode : node.children) {
						SectionNode sectionNode = (SectionNode) snode;
						if (sectionNode.doNotDisplay) continue;
						
						items.add(new MenuItem2(
								sectionNode.sectionName + String.format(" (%d)", sectionNode.items.size()),
								sectionNode.sectionId.toString(),
								sectionNode.complete
								));
					}
					
				} else {
					items.add(
							new MenuItem2(node.caption, node.key, node.complete)							
							);
				}
			}
			
			
			// The adapter is built on the application context rather than the activity.
			adapter = new ListItemAdapter(AutoCheck.getAppContext(), items);
			listView.setAdapter(adapter);
			return rootView;
		}
	}

	/**
	 * Shows the fragment for the session's current node in the right container and gives it the
	 * full width. Section nodes get an item list controller keyed by sectionId, the V2 one when
	 * isV2 is set. Other nodes get a fragment from FormFragmentFactory by key, and an unknown key
	 * only shows a toast. A null model or node shows a toast and changes nothing.
	 */
	public void showCurrentItem() {
		menuOpen = false;
		 
		if (AppSession.getInstance().navigation == null) {
			Toast.makeText(this, "UI Error - No navigation model", Toast.LENGTH_SHORT).show();
			return;
		}
				
		TreeNode node = AppSession.getInstance().navigation.currentNode();
		
		View leftView = findViewById(R.id.fragment_inspection_main_leftContainer);
		View rightView = findViewById(R.id.fragment_inspection_main_rightContainer);
		
		if (node != null  &&  node instanceof SectionNode) {
			InspectionFormFragment fragment = null;
			SectionNode currentNode = (SectionNode) node;
			if (currentNode.isV2) {
				ItemListViewV2Controller controller = new ItemListViewV2Controller();
				fragment = controller;
				fragment.formName = "Inspection";
				fragment.navigator = new NavigationListener();
				currentTab = fragment;
				controller.primaryId = currentNode.sectionId;
			} else {
				ItemListViewController controller = new ItemListViewController();
				fragment = controller;
				fragment.formName = "Inspection";
				fragment.navigator = new NavigationListener();
				currentTab = fragment;
				controller.primaryId = currentNode.sectionId;
			}
		
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction trans = fragmentManager.beginTransaction();		
			// replace drops the previous tab fragment, so only one tab is in the right container
			// at a time.
			trans.replace(R.id.fragment_inspection_main_rightContainer, fragment).commit();
			
			LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
	        		0, LinearLayout.LayoutParams.MATCH_PARENT);
	        
			LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
	        		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

	        leftView.setLayoutParams(leftParams);
	        leftView.requestLayout();

	        rightView.setLayoutParams(rightParams);	
	        rightView.requestLayout();
		
			showTitle(currentNode.sectionName);
		} else {
			if (node == null) {
				Toast.makeText(this, "UI Error - No navigation item", Toast.LENGTH_SHORT).show();
				return;
			} else {
				InspectionFormFragment fragment = null;
				
				fragment = 
					FormFragmentFactory.createFragment(node.key, new NavigationListener());
				
				if (fragment == null) {
					Toast.makeText(this, R.string.unknown_tab_warning, Toast.LENGTH_SHORT).show();
			    	return;
				}
				
				// currentTab is set only after the factory returned a fragment, so an unknown key
				// leaves the previous tab current.
				currentTab = fragment;						

				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction trans = fragmentManager.beginTransaction();
				
				trans.replace(R.id.fragment_inspection_main_rightContainer, fragment).commit();
				
				LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
		        		0, LinearLayout.LayoutParams.MATCH_PARENT);
		        
				LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
		        		LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		        leftView.setLayoutParams(leftParams);
		        leftView.requestLayout();

		        rightView.setLayoutParams(rightParams);	
		        rightView.requestLayout();
			
				// For non-inspection nodes with entry text, the method returns early. Visibility,
				// title and menu refresh then happen only when the user confirms the dialog.
				if (!node.isInspection) {
					if (!StringUtils.isEmpty(node.entryText)) {
						confirmEntry(node, rightView);
						return;
					}
					if (!StringUtils.isEmpty(node.entryText2)) {
						confirmSecondEntry(node, rightView);
						return;
					}
				}
				showTitle(node.caption);
			}
		}
		
        // Reached only when no entry dialog was shown. The view is revealed again after
        // toggleMenuPanel hid it, and the menu is invalidated so Next's state is re-evaluated.
        rightView.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();
	}
}
