/*
 * Guards a body type change on a combobox. When the inspection already has images and a set value
 * is being replaced, the user must confirm, and damage is cleared before the change proceeds.
 * Declining, or any exception, blocks the change.
 */
package app.dynamic.form;

import com.pelsabex.autocheck.model.transactional.InspectionImages;
import com.pelsabex.autocheck.ui.helpers.AlertDialogs;
import session.AppSession;
import app.util.ErrorNotifier;
import app.util.StringUtils;

public class BodyTypeCell extends ComboboxCell
 	{
	@Override
	protected boolean canChangeValue(String oldValue, String newValue)
		{
		try
			{
			// A first selection (empty old value) or picking the same value again goes through
			// with no prompt.
			if (!StringUtils.isEmpty(oldValue))
				{
				if (!oldValue.equals(newValue))
					{
					if (InspectionImages.anyInspectionImagesForInspection(AppSession.getInstance().inspectionId))
						{
						if (AlertDialogs.askYesNo("Changing vehicle body types will clear all existing damage. Do you wish to continue?",fragment.getView().getContext()))
							{
							InspectionImages.clearDamageForInspection(AppSession.getInstance().inspectionId);
							}
						else
							{
							return false;
							}
						}
					}
				}
			}
		catch (Exception er)
			{
			ErrorNotifier.showError(er);
			return false;
			}
		return true;
		}
 	}
