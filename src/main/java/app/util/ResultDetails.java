/*
 * Holds one inspection result; hasContent requires a status plus a comment or note, and when
 * needsActions is true also at least one part or action. Example: status set, one comment, no
 * parts or actions gives true without actions and false with them.
 */
package app.util;

import com.pelsabex.autocheck.model.xml.RefurbAction;
import com.pelsabex.autocheck.model.xml.RefurbPart;
import com.pelsabex.autocheck.model.xml.ResultComment;

import java.math.BigDecimal;
import java.util.List;

public class ResultDetails {
	public Integer number;
	public Integer status;
	public Integer weight;
	public boolean selected;
	public boolean required;
	public boolean completed;
	public BigDecimal cost;
	public Integer sequence;
	public List<ResultComment> comments;
	public List<RefurbPart> parts;
	public List<RefurbAction> actions;
	public String code;
	public Integer priority;
	public Integer rank;
	public String remarks;
	public String note;
	public String label;
	public String description;
	
	public boolean hasContent(boolean needsActions) {
		if (needsActions) {
			if (status != null) {
				if (((comments != null && comments.size() > 0) || (note != null && note.length() > 0))
						&& ((parts != null && parts.size() > 0) || (actions != null && actions.size() > 0))) {
					return true;
				}
			}
		} else {
			if (status != null) {
				if ((comments != null && comments.size() > 0) || (note != null && note.length() > 0)) {
					return true;
				}
			}
		}
		return false;
	}
}
