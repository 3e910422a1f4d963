package navigation;

import java.util.ArrayList;
import java.util.List;

/**
 * The tabs of the open inspection and the position in them. Positions count the rows of the
 * inspection menu: each displayed section of an inspection tab, and every other tab.
 */
public class NavigationModel {
    public List<TreeNode> nodes = new ArrayList<TreeNode>();

    private int position = 0;

    private List<TreeNode> rows() {
        List<TreeNode> rows = new ArrayList<TreeNode>();
        for (TreeNode node : nodes) {
            if (node.isInspection) {
                for (TreeNode child : node.children) {
                    if (!((SectionNode) child).doNotDisplay) rows.add(child);
                }
            } else {
                rows.add(node);
            }
        }
        return rows;
    }

    /** The node shown, or null when there is none. */
    public TreeNode currentNode() {
        List<TreeNode> rows = rows();
        return position < rows.size() ? rows.get(position) : null;
    }

    public boolean canMoveNext() {
        return position < rows().size() - 1;
    }

    public void moveNextNode() {
        position++;
    }

    public boolean canMovePrev() {
        return position > 0;
    }

    public void movePrevNode() {
        position--;
    }

    public void selectNode(int position) {
        this.position = position;
    }
}
