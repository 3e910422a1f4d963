/*
 * Edits three linked values, a plate, a month and a year. Each is held as a lookup id and stored
 * in the inspection's form data under CmPl, CmMt and CmYr. A touch listener records which area of
 * the cell was hit, and the click that follows opens a picker for that part. Picking an option
 * saves straight to the stored inspection; then onShow reloads the three ids, the labels are
 * redrawn and the listener reloads the form. The plate's second lookup value decides which other
 * parts apply: "Y" enables month and year, "C" enables only year, and any other value enables
 * neither.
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
import com.pelsabex.autocheck.model.referential.Lookup;
import com.pelsabex.autocheck.model.transactional.Inspection;
import com.pelsabex.autocheck.model.xml.FormData;

import java.util.ArrayList;
import java.util.List;

import dialogs.DialogUtils;
import dialogs.LookupOption;
import session.AppSession;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class CompliancePlateCell extends DynamicControl
{


	private String fieldName;
	
    View rootView;
	
    private TextView plateLabel;
	private TextView monthLabel;
	
	private TextView plateValue;
	private TextView monthValue;
	private TextView yearValue;
	
	/**
	 * Lookup ids, or null when unset. onShow is the only place that assigns monthId and yearId, so
	 * they always reflect what was last read from storage.
	 */
	public Integer plateId;
	public Integer monthId;
	public Integer yearId;
	
	/**
	 * Set by the touch listener to "Plate", "Month" or "Year", and null until the cell is first
	 * touched.
	 */
	private String selectedPart;
	
	
	/**
	 * Each list is filled once by loadLookups and then reused, and its positions match the
	 * picker's labels.
	 */
	final List<LookupOption> plateOptions = new ArrayList<LookupOption> ();
	final List<LookupOption> monthOptions = new ArrayList<LookupOption> ();
	final List<LookupOption> yearOptions = new ArrayList<LookupOption> ();
	
	private void refreshLabels ()
		{
		
		try {
			applyBackground (rootView);
			
			
			if (this.plateId == null)
				{
				// An unset part shows a single space.
				plateValue.setText(" ");
				}
			else
				{
				plateValue.setText(Lookup.getValue(plateId));
				}
			
			if (this.monthId == null)
				{
				monthValue.setText(" ");
				}
			else
				{
				monthValue.setText(Lookup.getValue(monthId));
				}
			
			if (this.yearId == null)
				{
				yearValue.setText(" ");
				}
			else
				{
				yearValue.setText(Lookup.getValue(yearId));
				}
			
			SpannableString spanString;
			
			// The star marks the plate only while the cell is visible. The spans cover the whole
			// text: for "*Comp Plate:" that is 1 red character plus 11 black.
			if (isVisible ())
				{
				// * Compliance Plate label - red star
				spanString= new SpannableString("*Comp Plate:");
				spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);
				spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 1, 12, 0);
				}
			else
				{
				// Compliance Plate label
				spanString= new SpannableString("Comp Plate:");
				spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 11, 0);
				}
			
			// The month label gets its star when the plate's second value is "Y" or "C", ignoring
			// case.
			boolean plateSelected = false;
			
			if (this.plateId != null)
				{
				Lookup plateSelection = Lookup.getLookupValues(this.plateId);
				
				if (!StringUtils.isEmpty(plateSelection.getLookupValue2()))
					{
					if (plateSelection.getLookupValue2().equalsIgnoreCase ("Y"))
						{
						plateSelected = true;
						}
					
					if (plateSelection.getLookupValue2().equalsIgnoreCase ("C"))
						{
						plateSelected = true;
						}
					}
				}
			
			SpannableString spanString2;
			
			if (plateSelected)
				{
				// * Compliance Month label - red star
				spanString2= new SpannableString("*Comp Month:");
				spanString2.setSpan(new ForegroundColorSpan(Color.RED), 0, 1, 0);
				spanString2.setSpan(new ForegroundColorSpan(Color.BLACK), 1, 12, 0);
				}
			else
				{
				// Compliance Month label
				spanString2= new SpannableString("Comp Month:");
				spanString2.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 11, 0);
				}
			
			
			
			monthLabel.setText(spanString2,TextView.BufferType.SPANNABLE);
			plateLabel.setText(spanString,TextView.BufferType.SPANNABLE);
			
			}
		catch (Exception er)
			{
			ErrorNotifier.showError(er);
			}

		}
	

	private void loadLookups ()
		{
		try {
			// Each list loads only while it is empty, so repeated getView2 calls do not duplicate
			// options. Option values are lookup ids as strings.
			if (plateOptions.size() == 0)
				{
				List<Lookup> plateLookups = Lookup.getLookupsForCategory("CMPS");
				
				for (Lookup l2 : plateLookups)
					{
					plateOptions.add(new LookupOption (l2.getLookupValue(), String.valueOf(l2.getLookupID().intValue())));
					}
				}
			
			if (monthOptions.size() == 0)
				{
				List<Lookup> monthLookups = Lookup.getLookupsForCategory("MNTH");
				
				for (Lookup l2 : monthLookups)
					{
					monthOptions.add(new LookupOption (l2.getLookupValue(), String.valueOf(l2.getLookupID().intValue())));
					}
				}
			
			if (yearOptions.size() == 0)
				{
				List<Lookup> yearLookups = Lookup.getLookupsForCategory("YEAR");
				
				for (Lookup l2 : yearLookups)
					{
					yearOptions.add(new LookupOption (l2.getLookupValue(), String.valueOf(l2.getLookupID().intValue())));
					}
				}
			
			}
		catch (Exception er)
			{
			ErrorNotifier.showError(er);
			}

			
		}
	
	private void saveSelection (LookupOption option)
		{
		try {
			// The form's unsaved edits go in first, so the reload below keeps them.
			listener.onSaveRequested(this);
	        Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
		
	        FormData formData = (new FormData (inspection.getFormData()));

			// A new plate clears any stored part it does not allow: month is kept only for "Y",
			// and year only for "C" or "Y".
			if (this.selectedPart.equalsIgnoreCase("Plate"))
				{
				// set the plate
				formData.setValueForKey("CmPl", option.getValue());
				
				// Integer.parseInt throws NumberFormatException if the option value is not an
				// integer, and the catch below reports it.
				plateId = Integer.parseInt(option.getValue());
				
				if (this.plateId != null)
					{
					Lookup plateSelection = Lookup.getLookupValues(this.plateId);
					
					if (StringUtils.isEmpty(plateSelection.getLookupValue2()) || !plateSelection.getLookupValue2().equalsIgnoreCase ("Y"))
						{
						formData.setValueForKey("CmMt",null);
						}
					
					if (StringUtils.isEmpty(plateSelection.getLookupValue2()) || (!plateSelection.getLookupValue2().equalsIgnoreCase ("C") && !plateSelection.getLookupValue2().equalsIgnoreCase ("Y")))
						{
						formData.setValueForKey("CmYr",null);
						}
					}
				else
					{
					formData.setValueForKey("CmMt",null);
					formData.setValueForKey("CmYr",null);
					}
				}
			else if (this.selectedPart.equalsIgnoreCase("Month"))
				{
				formData.setValueForKey("CmMt", option.getValue());
				}
			else if (this.selectedPart.equalsIgnoreCase("Year"))
				{
				formData.setValueForKey("CmYr", option.getValue());
				}
			

			inspection.setFormData(formData.getXML());
			inspection.Save();
			// onShow rereads the ids from storage, so fields cleared above become null before the
			// labels are redrawn.
			this.onShow();
			
			this.refreshLabels();
			listener.reloadForm(this);
				
			} catch (Exception er) {
			ErrorNotifier.showError(er);
			}
		}
	
	
	public void showPicker ()
		{
		if ( AppSession.getInstance().readOnly == true)
			{
			return;
			}
		
		try {
			
			List<LookupOption> choiceList = null;
			List<CharSequence> labels = new ArrayList<CharSequence> ();
			
			// Plate can always be picked. The month and year pickers open only when a plate is set
			// and its second value allows them; otherwise the click does nothing.
			if (this.selectedPart.equalsIgnoreCase("Plate"))
				{
				choiceList = this.plateOptions;
				}
			else if (this.selectedPart.equalsIgnoreCase("Month"))
				{
				if (this.plateId == null) return;
				
				Lookup plateSelection = Lookup.getLookupValues(this.plateId);
				
				if (StringUtils.isEmpty(plateSelection.getLookupValue2()) || !plateSelection.getLookupValue2().equalsIgnoreCase ("Y")) return;
				choiceList = this.monthOptions;
				}
			else
				{
				if (this.plateId == null) return;
				
				Lookup plateSelection = Lookup.getLookupValues(this.plateId);
				
				if (StringUtils.isEmpty(plateSelection.getLookupValue2()) || (!plateSelection.getLookupValue2().equalsIgnoreCase ("C") && !plateSelection.getLookupValue2().equalsIgnoreCase ("Y"))) return;
				choiceList = this.yearOptions;
				}
			
			
			
			for (LookupOption option : choiceList)
				{
				labels.add(option.getLabel());
				}
			
			// A final copy is needed so the anonymous click handler can capture the chosen list.
			final List<LookupOption> choiceList2 = choiceList;
			
			DialogUtils.showStringItemDialog(
					"", 
					this.getContext(), 
					labels.toArray(new CharSequence[labels.size()]), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							// which indexes the same list the labels were built from, so the label
							// picked and the option saved always match.
							LookupOption option = choiceList2.get(which);
							
							saveSelection (option);
					        }
		            });
			
			
			}
		catch (Exception er)
			{
			ErrorNotifier.showError(er);
			}

			
		}
	
	
	

	
	public 	CompliancePlateCell ()
		{
		super ();
		}

	
	/**
	 * Redraws the labels from the current ids without rereading storage.
	 */
	public void refresh ()
		{
		refreshLabels ();
		}
	
	
	@Override
    public String getKey() {
      return fieldName;
    }

	@Override
	public int getViewType() 
		{
		return ControlType.DYNAMIC_COMPLIANICE_CONTROL.ordinal();
		}

	
	
	@Override
	public View getView2 (LayoutInflater inflater, View view)
		{
		rootView = inflater.inflate(R.layout.dynamic_compliance_plate_cell, null);
			
			
		
		
		plateLabel  = (TextView) rootView.findViewById(R.id.dynamic_compliance_plate_label);
		monthLabel = (TextView) rootView.findViewById(R.id.dynamic_compliance_plate_label2);
		
		plateValue  = (TextView) rootView.findViewById(R.id.dynamic_compliance_plate_text1);
		monthValue = (TextView) rootView.findViewById(R.id.dynamic_compliance_plate_text2);
		yearValue = (TextView) rootView.findViewById(R.id.dynamic_compliance_plate_text3);
		

		plateValue.setTextColor(Color.BLACK);
		
		// Remember which part of the cell was touched so the click opens the matching picker
		rootView.setOnTouchListener (new View.OnTouchListener ()
		{
		@Override
		public boolean onTouch(View v, MotionEvent event)
			{
			
			
		    int x = (int) event.getX();
		    int y = (int) event.getY();
			
			// The top half selects the plate. The bottom half splits at the middle, with left for
			// month and right for year. For a 200 by 100 view, a touch at (150, 80) selects Year.
			if (y < rootView.getHeight() / 2)
				{
				selectedPart = "Plate";
				} 
			else
				{
				if (x > rootView.getWidth() / 2)
					{
					selectedPart = "Year";
					}
				else
					{
					selectedPart = "Month";
					}
				}
			
			// Returning false leaves the event unconsumed, so the click listener still fires and
			// opens the picker.
			return false;

			}
		});
		
		
		rootView.setOnClickListener (new View.OnClickListener()
		{
		@Override
		public void onClick(View v)
			{
			showPicker ();
			}
		});
		
		

		
		// Lookups load before refresh, so the option lists are ready when the user first taps.
		loadLookups ();
		refresh ();
		
		return rootView;
		}



	@Override
    public boolean isDisplayOnly() {
		// Returns false when the cell is visible and there is no plate, a "Y" plate lacks month or
		// year, or a "C" plate lacks year. Any other plate, a hidden cell or a lookup failure
		// gives true.
		if (!this.isVisible()) return true;

		if (this.plateId == null)
			{
			return false;
			}
		
		try {
			Lookup plateSelection = Lookup.getLookupValues(this.plateId);
			

			if (StringUtils.isEmpty(plateSelection.getLookupValue2())) 
				{
				return true;
				}
			
			if (plateSelection.getLookupValue2().equalsIgnoreCase ("Y"))
				{
				if (this.monthId == null || this.yearId == null)
					{
					return false;
					}
				else
					{
					return true;
					}
				}
			
			if (plateSelection.getLookupValue2().equalsIgnoreCase ("C"))
				{
				if (this.yearId == null)
					{
					return false;
					}
				else
					{
					return true;
					}
				}
			
			return true;
				
			}
		catch (Exception er)
			{
			ErrorNotifier.showError(er);
			return true;
			}
      
    }
	
	
	@Override
    public void onShow() {
		try {
	        Inspection inspection = Inspection.getInspection(AppSession.getInstance().inspectionId);
		    
	        FormData formData = (new FormData (inspection.getFormData()));
	
			// Ids are reset before reading, so a key that is now empty or missing clears the
			// matching field. An exception after the reset leaves any ids not yet read as null.
			this.plateId = null;
			this.monthId = null;
			this.yearId = null;
			
			if (!StringUtils.isEmpty(formData.getValueForKey("CmPl")))
				{
				this.plateId = Integer.parseInt(formData.getValueForKey("CmPl"));
				}
			
			if (!StringUtils.isEmpty(formData.getValueForKey("CmMt")))
				{
				this.monthId = Integer.parseInt(formData.getValueForKey("CmMt"));
				}
			
			if (!StringUtils.isEmpty(formData.getValueForKey("CmYr")))
				{
				this.yearId = Integer.parseInt(formData.getValueForKey("CmYr"));
				}
    	
    	} catch (Exception e) { }
      
    }
	
	
	
	
	}
