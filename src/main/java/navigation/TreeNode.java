package navigation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One node of an inspection's navigation: a tab (with its sections as children when it is the
 * inspection tab), or an item of a section.
 */
public class TreeNode {
    public String key;
    public Integer tabId;
    public String caption;

    public String entryText, entryText2, exitText, exitText2;
    public Date entryTextConfirmed, entryText2Confirmed, exitTextConfirmed, exitText2Confirmed;

    public boolean complete, viewed, isInspection;

    public List<TreeNode> children = new ArrayList<TreeNode>();

    // item nodes
    public Integer itemId;
    public String auxDataTypeCode;
    public Boolean auxMandatory;
    public String auxCaption;
    public String auxDataConfig;
    public int resultId;
    public Integer typeResultCodeId;
}
