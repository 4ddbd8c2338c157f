package unnamed;

import java.util.Vector;

// Base class for nodes that contain child nodes.
//
// Children are stored in a dynamically-grown array and parented via
// the Node.parent back-reference. The class provides the loading
// entry points (parseChild / parseText), the tree querying API
// (findByName, collectFocusable), and the manipulation API (addChild,
// removeChild, removeChildAt, insertChild, replaceChild, clearChildren).
public abstract class ContainerNode extends Node {

    private Node[] children;
    private short childCount = 0;
    int startDepth = -1;

    // Append a child to the end of the children array, growing as needed.
    public final void addChild(Node child) {
        if (children == null) {
            children = new Node[4];
        }
        if (children.length <= childCount) {
            growChildren();
        }
        children[childCount] = child;
        childCount++;
        child.parent = this;
    }

    // Remove `child` from the children array; child containers met before
    // it are searched as well.
    public final void removeChild(Node child) {
        int shifted = 0;
        for (int i = 0; i < childCount; i++) {
            // Once the target is found, every later slot shifts left by one. Only the first match
            // is removed.
            if (children[i] == child || shifted != 0) {
                shifted = 1;
                // At full capacity the last slot is not cleared, so it still holds a duplicate
                // reference past childCount.
                if (i + 1 < children.length) {
                    children[i] = children[i + 1];
                }
            } else if (children[i] instanceof ContainerNode) {
                ((ContainerNode) children[i]).removeChild(child);
            }
        }
        if (shifted != 0) {
            childCount--;
        }
    }

    // Remove the element stored at array position `pos`; positions past the
    // array's capacity are ignored.
    public final void removeChildAt(int pos) {
        // pos is checked against capacity, not childCount, so an empty slot below capacity passes
        // null to removeChild, which then removes nothing.
        if (children == null) {
            children = new Node[4];
        }
        if (pos >= children.length) {
            return;
        }
        removeChild(children[pos]);
    }

    // Remove every child and reset the capacity to 4.
    public final void clearChildren() {
        // Old children keep their parent references, and nothing is detached or notified.
        childCount = 0;
        children = new Node[4];
    }

    // Replace the child whose name matches `targetName`. The new node
    // takes over the target's posX and posY. Searches child containers
    // recursively.
    public final boolean replaceChild(String targetName, Node newChild) {
        if (targetName == null) {
            return false;
        }
        for (int i = 0; i < childCount; i++) {
            // A child with a null name never matches. The replaced node keeps its parent field
            // pointing here.
            if (targetName.equals(children[i].name)) {
                newChild.posX = children[i].posX;
                newChild.posY = children[i].posY;
                children[i] = newChild;
                newChild.parent = this;
                return true;
            }
            if (children[i] instanceof ContainerNode
                    && ((ContainerNode) children[i]).replaceChild(targetName, newChild)) {
                return true;
            }
        }
        return false;
    }

    // Return the child at `index`, or null when `index` is out of range.
    public final Node getChild(int index) {
        if (childCount <= index || index < 0) {
            return null;
        }
        return children[index];
    }

    // Linear search for `child` in the children array.
    public final int indexOfChild(Node child) {
        for (int i = 0; i < childCount; i++) {
            if (children[i] == child) {
                return i;
            }
        }
        return -1;
    }

    // Insert `child` at `index`, shifting later children right.
    public final void insertChild(Node child, int index) {
        if (children == null) {
            children = new Node[4];
        }
        if (children.length <= childCount) {
            growChildren();
        }
        // An index past childCount is silently ignored. Capacity was grown above, so the index+1
        // shift stays in bounds.
        if (index <= childCount) {
            for (int i = childCount - 1; i >= index; i--) {
                children[i + 1] = children[i];
            }
            children[index] = child;
            child.parent = this;
            childCount++;
        }
    }

    // Return the current number of children.
    public final int getChildCount() {
        return childCount;
    }

    // Parse a single child element of this container.
    public final void parseChild(Attributes attrs) {
        String tag = attrs.getTagName();
        // The tag must not be null. Unknown tags are ignored and nothing is consumed, so the
        // caller must advance the reader.
        if (tag.equals("br")) {
            LineBreak breakChild = new LineBreak(this);
            breakChild.parse(attrs);
            addChild(breakChild);
        } else if (tag.equals("a")) {
            ActionItem actionChild = new ActionItem(this);
            actionChild.parse(attrs);
            addChild(actionChild);
        } else if (tag.equals("i")) {
            InputField inputChild = new InputField(this);
            inputChild.parse(attrs);
            addChild(inputChild);
        } else if (tag.equals("tb")) {
            BoxItem boxChild = new BoxItem(this);
            boxChild.parse(attrs);
            addChild(boxChild);
        } else if (tag.equals("tr")) {
            TableRow tableRowChild = new TableRow(this);
            tableRowChild.parse(attrs);
            addChild(tableRowChild);
        } else if (tag.equals("td")) {
            ContainerItem containerChild = new ContainerItem(this);
            containerChild.parse(attrs);
            addChild(containerChild);
        }
    }

    // Wrap a non-blank text run in an ActionItem child; line breaks become
    // spaces.
    public final void parseText(Attributes attrs) {
        String text = attrs.getText();
        if (text == null) {
            return;
        }
        // Newlines are mapped to spaces before trimming, so text made only of whitespace produces
        // no child.
        text = text.replace('\n', ' ');
        text = text.replace('\r', ' ');
        String trimmed = text.trim();
        if (trimmed.length() > 0) {
            ActionItem child = new ActionItem(this);
            child.setLabel(trimmed);
            addChild(child);
        }
    }

    // Double the children array capacity by reallocating.
    private void growChildren() {
        // Capacity doubles, for example 4, 8, 16; only the live prefix is copied.
        Node[] newArray = new Node[children.length << 1];
        System.arraycopy(children, 0, newArray, 0, childCount);
        children = newArray;
    }

    // Depth-first search for a child whose name matches `targetName`.
    // Includes this node itself in the search.
    public final Node findByName(String targetName) {
        if (name != null && name.equals(targetName)) {
            return this;
        }
        for (int i = 0; i < childCount; i++) {
            Node result = getChild(i).findByName(targetName);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    // Walk the container recursively and collect every focusable node
    // into `collector` (lazy-allocating the Vector if null).
    public static Vector collectFocusable(ContainerNode container, Vector collector) {
        if (collector == null) {
            collector = new Vector();
        }
        ContainerNode c = container;
        short n = c.childCount;
        for (int i = 0; i < n; i++) {
            Node child = c.getChild(i);
            // A focusable container is collected, and its children are not searched.
            if (child.isFocusable()) {
                collector.addElement(child);
            } else if (child instanceof ContainerNode) {
                collectFocusable((ContainerNode) child, collector);
            }
        }
        return collector;
    }
}
