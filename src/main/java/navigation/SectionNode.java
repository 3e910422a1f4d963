package navigation;

import java.util.ArrayList;
import java.util.List;

/** A section of the inspection tab, holding one item node per result of the section. */
public class SectionNode extends TreeNode {
    public Integer sectionId;
    public String sectionName;
    public boolean doNotDisplay;
    public boolean hasCost;
    public boolean isV2;

    public List<TreeNode> items = new ArrayList<TreeNode>();
}
