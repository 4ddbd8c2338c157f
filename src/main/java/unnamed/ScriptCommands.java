/*
 * Runs the commands a form script can call on a form tree, each one bound to a single FormNode
 * that serves as the base for name lookups. execute picks the command by id; each case label
 * matches the position of its name in commandNames. Each case pops its arguments from argv in a
 * fixed order and casts them to the value type it expects. Item names go through findItem: a
 * dotted name chooses another form through findForm, and a plain name is searched in the bound
 * form. Setters return null. Getters return a value, or null when the item is missing or of the
 * wrong type.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;
import main.Game;

/**
 * A command set tied to one form; scripts run against that form reach other forms only by name,
 * through findForm.
 */
public final class ScriptCommands extends CommandSet {
    /**
     * Base form for every lookup, focus query and navigation step; back and disap also close and
     * unlink this form itself.
     */
    private FormNode form = null;
    /**
     * Order matters: the index of each name is the id that execute switches on, so inserting a
     * name shifts every later id.
     */
    private static String[] commandNames = { "back", "setNum", "getNum", "disap",
            "getField", "action", "setText", "setPic", "setCol", "remove",
            "setOpe", "getFocusName", "getText", "getCmd", "setVal", "getVal",
            "getIS", "setIS", "setTitle", "setCmd", "popForm", "setField",
            "getPic", "setFocus", "setInType", "clearCmd", "inputNull",
            "setVisible", "setCover", "getFocus", "getLen", "setLen",
            "getInputSl", "setName", "cancelAll", "setHexCol", "existForm",
            "setEq", "setInput", "getEq", "setOption", "setRun",
            "setNetDefault", "isPressed", "doForm", "resetKey", "clearRms" };

    /**
     * Package-private, so only code in this package binds a command set to a form.
     */
    ScriptCommands(FormNode form) {
        this.form = form;
    }

    /**
     * Hands out the shared static array itself, so a caller that changed an entry would change it
     * for every instance.
     */
    public final String[] getCommandNames() {
        return commandNames;
    }

    /**
     * Casts on popped values throw ClassCastException when a script passes the wrong type; no case
     * catches it.
     */
    public final Result execute(Args args, Vector argv, int id) {
        switch (id) {
        case 9: { // "remove"
            Node node;
            // The node is removed from its own form through getForm, which can differ from the
            // bound form when a dotted name was used.
            if ((node = findItem(((StringValue) Args.pop(argv)).getString())) != null) {
                node.getForm().removeChild(node);
            }
            return null;
        }
        case 22: { // "getPic"
            Node node;
            IntValue intResult = null;
            if ((node = findItem(((StringValue) Args.pop(argv)).getString())) != null) {
                // Returns the item's id as an IntValue, or null when no item has that name.
                int n = node.getItemId();
                intResult = new IntValue(n);
            }

            return intResult;
        }
        case 12: { // "getText"
            Node node;
            if ((node = findItem(((StringValue) Args.pop(argv)).getString())) != null) {
                StringValue r;
                // A null label becomes "", so a found item never yields a null string, while a
                // missing item still returns null itself.
                if ((r = new StringValue(node.getLabel())).getString() == null) {
                    r.setString("");
                }
                return r;
            } else {
                return null;
            }
        }
        case 6: { // "setText"
            Vector v = argv;
            // Arguments are the item name first, then the new label text.
            String name = ((StringValue) Args.pop(v)).getString();
            String val = ((StringValue) Args.pop(v)).getString();

            Node node;
            if ((node = findItem(name)) != null) {
                node.setLabel(val);
            }
            return null;
        }
        case 28: // "setCover"
        {
            Vector v = argv;
            String name = ((StringValue) Args.pop(v)).getString();
            int val = ((IntValue) Args.pop(v)).intValue();

            Node node;
            // Only ActionItem nodes hold a cover index; any other node found under the name is
            // left unchanged.
            if ((node = findItem(name)) != null && node instanceof ActionItem) {
                ((ActionItem) node).setCoverIndex(val);
            }
            return null;
        }
        case 5: { // "action"
            String name = ((StringValue) Args.pop(argv)).getString();
            // The bound form is passed as the event source, and the popped string goes to its
            // listener unchanged.
            form.notifyListener(form, name);
        }
            return null;
        case 0: // "back"
        {
            Vector params = argv;
            // Walks up the owner chain clearing each level's next form:
            // count + 1 levels, or up to the form with the given name
            Object o = Args.pop(params);
            // owner starts at the form itself, so the first cleared link is this form's own next.
            FormOwner owner = form;
            form.close();
            if (o instanceof IntValue) {
                int count = ((IntValue) o).intValue();
                // With count 0 only this form's next is cleared; with count 2 three levels are
                // cleared (this form, its owner, and that owner's owner). The loop stops clearing
                // early once the chain runs out.
                for (int i = 0; i <= count; i++) {
                    if (owner != null) {
                        owner.setNext(null);
                        owner = owner.getOwner();
                    }
                }
            } else if (o instanceof StringValue) {
                // The matching form also has its next cleared before the break; if no form
                // matches, every level up to the root is cleared.
                do {
                    owner.setNext(null);
                    if (owner instanceof FormNode) {
                        String name = ((FormNode) owner).getName();
                        if (((StringValue) o).getString().equals(name))
                            break;
                    }
                    owner = owner.getOwner();
                } while (owner != null);
            }
        }
            return null;
        case 26: { // "inputNull"
            Node node;
            if ((node = findItem(((StringValue) Args.pop(argv)).getString())) != null
                    && node instanceof InputField) {
                InputField field = (InputField) node;
                // The result is true for a missing item, for a non-input item, and for an empty
                // field; only a non-empty InputField gives false.
                if (!field.isEmpty()) {
                    return new BoolValue(false);
                }
            }
            return new BoolValue(true);
        }
        case 1: // "setNum"
        {
            Vector v = argv;
            Node node;
            Object o;
            // With two arguments they are the item name and the number; with one, the number
            // applies to the bound form's focused item. Non-integer values and non-ActionItem
            // targets are ignored.
            if (v.size() == 2) {
                node = findItem(((StringValue) Args.pop(v)).getString());
                o = Args.pop(v);
            } else {
                o = Args.pop(v);
                node = form.getFocused();
            }

            if (o instanceof IntValue) {
                int num = ((IntValue) o).intValue();
                if (node instanceof ActionItem)
                    ((ActionItem) node).setBadge(num);
            }
        }
            return null;
        case 2: // "getNum"
        {
            Node node;
            // No argument means the focused item of the bound form is queried instead of a named
            // one.
            if (argv.size() > 0) {
                node = findItem(((StringValue) Args.pop(argv)).getString());
            } else {
                node = form.getFocused();
            }
            if (node instanceof ActionItem) {
                ActionItem item = (ActionItem) node;
                return new IntValue(item.getBadge());
            } else {
                return null;
            }
        }
        case 13: { // "getCmd"
            Node node;
            StringValue result = null;
            // instanceof is false for null, so a missing item and a non-ActionItem both return
            // null.
            if ((node = findItem(((StringValue) Args.pop(argv)).getString())) instanceof ActionItem) {
                ActionItem item = (ActionItem) node;
                result = new StringValue(item.command);
            }
            return result;
        }
        case 39: // "getEq"
        {
            Node node;
            StringValue result = null;
            if ((node = findItem(((StringValue) Args.pop(argv)).getString())) instanceof ActionItem) {
                ActionItem item = (ActionItem) node;
                // A null itemCode still gives a StringValue, one that wraps null.
                result = new StringValue(item.itemCode != null ? item.itemCode
                        .toCode() : null);
            }
            return result;
        }
        case 25: // "clearCmd"
        {
            Node node;
            if ((node = findItem(((StringValue) Args.pop(argv)).getString())) != null) {
                if (node instanceof ActionItem) {
                    ActionItem ai = (ActionItem) node;
                    ai.command = null;
                }
            }
            return null;
        }
        case 16: // "getIS"
        {
            Node node;
            StringValue result = null;
            if ((node = findItem(((StringValue) Args.pop(argv)).getString())) instanceof InputField) {
                InputField input = (InputField) node;
                // Returns the field's label3 text, not its value field.
                result = new StringValue(input.label3);
            }
            return result;
        }
        case 18: { // "setTitle"
            Vector v = argv;
            String name = ((StringValue) Args.pop(v)).getString();

            FormNode form;
            // The title argument is popped only when the form exists, so for an unknown form it
            // stays in argv.
            if ((form = this.form.findForm(name)) != null) {
                form.title = ((StringValue) Args.pop(v)).getString();
            }
            return null;
        }
        case 30: // "getLen"
        {
            Node node;
            IntValue intResult = null;
            if ((node = findItem(((StringValue) Args.pop(argv)).getString())) instanceof InputField) {
                // Reports the maximum size of the field's text box, not the length of its current
                // text.
                intResult = new IntValue(((InputField) node).textBox.getMaxSize());
            }
            return intResult;
        }
        case 31: // "setLen"
        {
            Vector v = argv;
            Node node = findItem(((StringValue) Args.pop(v)).getString());
            int val = ((IntValue) Args.pop(v)).intValue();

            if (node instanceof InputField) {
                ((InputField) node).textBox.setMaxSize(val);
            }
            return null;
        }
        case 32: // "getInputSl"
        {
            Node node;
            IntValue intResult = null;
            if ((node = findItem(((StringValue) Args.pop(argv)).getString())) instanceof InputField) {
                InputField input = (InputField) node;
                // Length of label3, the same text getIS returns.
                intResult = new IntValue(input.label3.length());
            }
            return intResult;
        }
        case 34: // "cancelAll"
        {
            // Acts on the game canvas as a whole, not just on the bound form.
            Game.canvas.removeFlaggedScreens();
            return null;
        }
        case 17: { // "setIS"
            Vector v = argv;
            Node node = findItem(((StringValue) Args.pop(v)).getString());
            String val = ((StringValue) Args.pop(v)).getString();
            if (node instanceof InputField) {
                ((InputField) node).label3 = val;
            }
            return null;
        }
        case 4: { // "getField"
            Vector v = argv;
            // Arguments are the field kind, then the index; the result wraps whatever Resources
            // returns for them.
            String kind = ((StringValue) Args.pop(argv)).getString();
            int index = ((IntValue) Args.pop(v)).intValue();
            StringValue result;
            result = new StringValue(Resources.getField(kind, index));
            return result;

        }
        case 21: { // "setField"
            Vector v = argv;
            String kind = ((StringValue) Args.pop(argv)).getString();
            int index = ((IntValue) Args.pop(v)).intValue();
            String value = ((StringValue) Args.pop(v)).getString();
            StringValue result;
            // Arguments are kind, index, then the value; the script gets back the string that
            // Resources.setField returns.
            result = new StringValue(Resources.setField(kind, index, value));
            return result;
        }
        case 11: { // "getFocusName"
            Vector v = argv;
            String formName = ((StringValue) Args.pop(v)).getString();
            FormNode targetForm;
            StringValue result;
            // "" covers both an unknown form and a form with nothing focused, so a script cannot
            // tell the two apart.
            if ((targetForm = form.findForm(formName)) != null) {
                if (targetForm.getFocused() != null) {
                    result = new StringValue(targetForm.getFocused().getName());
                } else {
                    result = new StringValue("");
                }
            } else {
                result = new StringValue("");
            }
            return result;
        }
        case 10: { // "setOpe"
            boolean on = ((BoolValue) Args.pop(argv)).booleanValue();
            // Full mode is static, so this switch affects every form.
            FormNode.setFullMode(on);
            return null;
        }
        case 23: { // "setFocus"
            Vector v = argv;
            String formName = ((StringValue) Args.pop(v)).getString();
            FormNode target = form.findForm(formName);
            // The item name is resolved against the bound form, or against the form before its
            // dot, and not against the target form; a null node is passed to setFocused as is.
            Node node = findItem(((StringValue) Args.pop(v)).getString());
            if (target != null) {
                target.setFocused(node);
            }
            return null;
        }
        case 20: { // "popForm"
            Vector v = argv;
            String formName = ((StringValue) Args.pop(v)).getString();
            String widgetName = ((StringValue) Args.pop(v)).getString();
            FormNode target = form.findForm(formName).findChild(
                    widgetName);
            // The child is chained as the bound form's next, marked running, and full mode is
            // switched on.
            form.setNext(target);
            target.running = true;
            FormNode.setFullMode(true);
        }
            return null;
        case 19: { // "setCmd"
            Vector v = argv;
            Node node = findItem(((StringValue) Args.pop(v)).getString());
            String command = ((StringValue) Args.pop(v)).getString();

            if (node != null) {
                if (node instanceof ActionItem) {
                    ((ActionItem) node).command = command;
                }
            }
            return null;
        }
        case 3: // "disap"
        {
            FormNode form = this.form;

            // Owner and next are read before close so the links survive it. The form is then
            // spliced out: with A -> B (this) -> C, A's next becomes C and B's next is cleared.
            FormOwner owner = form.getOwner();
            FormNode up = form.getNext();

            form.close();
            if (owner != null) {
                owner.setNext(up);
            }

            form.setNext((FormNode) null);
        }
            return null;
        case 15: // "getVal"
        {
            Vector v = argv;
            String itemName = ((StringValue) Args.pop(v)).getString();

            Node node;
            StringValue result = null;
            // ActionItem is checked before InputField; a node of any other type gives null.
            if ((node = findItem(itemName)) != null) {
                if (node instanceof ActionItem) {
                    ActionItem item = (ActionItem) node;
                    result = new StringValue(item.value);
                } else {
                    if (node instanceof InputField) {
                        InputField field = (InputField) node;
                        result = new StringValue(field.value);

                    }
                }
            }
            return result;
        }
        case 14: // "setVal"
        {
            Vector v = argv;
            String itemName = ((StringValue) Args.pop(v)).getString();
            String val = ((StringValue) Args.pop(v)).getString();

            Node node;
            // Writes the value field of whichever of the two item types is found; other nodes are
            // left alone.
            if ((node = findItem(itemName)) instanceof InputField) {
                ((InputField) node).value = val;
            } else {
                if (node instanceof ActionItem) {
                    ((ActionItem) node).value = val;
                }
            }
            return null;
        }
        case 7: // "setPic"
        {
            Vector v = argv;
            String itemName = ((StringValue) Args.pop(v)).getString();
            int val = ((IntValue) Args.pop(v)).intValue();

            Node node;
            if ((node = findItem(itemName)) != null) {
                // The number is stored as its decimal string through the same setItemCode used by
                // "setEq", so 12 becomes "12".
                node.setItemCode(val + "");
            }
            return null;
        }
        case 8: // "setCol"
        {
            Vector v = argv;
            String itemName = ((StringValue) Args.pop(v)).getString();
            int val = ((IntValue) Args.pop(v)).intValue();

            Node node;
            // Stores the integer as given; setHexCol is the variant that parses text.
            if ((node = findItem(itemName)) instanceof ActionItem) {
                ((ActionItem) node).color = val;
            }
            return null;
        }
        case 37: { // "setEq"
            Vector v = argv;
            String itemName = ((StringValue) Args.pop(v)).getString();
            String val = ((StringValue) Args.pop(v)).getString();
            Node node;

            if ((node = findItem(itemName)) != null) {
                // Stores the string code as given, where setPic stores a number's decimal text.
                node.setItemCode(val);
            }
            return null;
        }
        case 24: { // "setInType"
            Vector v = argv;
            Node node = findItem(((StringValue) Args.pop(v)).getString());
            boolean val = ((BoolValue) Args.pop(v)).booleanValue();

            // Sets the field's allowInput flag to the popped boolean.
            if (node instanceof InputField) {
                ((InputField) node).allowInput = val;
            }
            return null;
        }
        case 36: { // "existForm"
            Vector v = argv;
            String name = ((StringValue) Args.pop(v)).getString();

            FormNode form;
            // Only tests whether findForm finds a form; the result carries no other data.
            if ((form = this.form.findForm(name)) != null) {
                return new BoolValue(true);
            } else {
                return new BoolValue(false);
            }
        }
        case 29: // "getFocus"
        {
            String name = ((StringValue) Args.pop(argv)).getString();
            FormNode toFind = form.findForm(name);
            // True only when the form exists and has a focused item.
            if (toFind != null && toFind.getFocused() != null) {
                return new BoolValue(true);
            }
            return new BoolValue(false);
        }
        case 27: { // "setVisible"
            Vector v = argv;
            String itemName = ((StringValue) Args.pop(v)).getString();
            boolean setVisible = ((BoolValue) Args.pop(v)).booleanValue();
            Node node;
            if ((node = findItem(itemName)) != null) {
                // Applies to any node type found under the name.
                node.setVisible(setVisible);
            }
            return null;
        }
        case 35: { // "setHexCol"
            Vector v = argv;
            String itemName = ((StringValue) Args.pop(v)).getString();
            String val = ((StringValue) Args.pop(v)).getString();

            Node node;
            // The text is read as base 16, so "FF0000" becomes 16711680; text that is not hex
            // throws NumberFormatException. ActionItem is checked before InputField.
            if ((node = findItem(itemName)) instanceof ActionItem) {
                ((ActionItem) node).color = Integer.parseInt(val, 16);
            } else {
                if (node instanceof InputField) {
                    ((InputField) node).color = Integer.parseInt(val, 16);
                }
            }
            return null;
        }
        case 33: { // "setName"
            Vector v = argv;
            Node node = findItem(((StringValue) Args.pop(v)).getString());
            String newName = ((StringValue) Args.pop(v)).getString();
            if (node != null) {
                // Assigns the node's name field directly.
                node.name = newName;
            }
            return null;
        }
        case 38: { // "setInput"
            Vector v = argv;
            String itemName = ((StringValue) Args.pop(v)).getString();
            boolean val = ((BoolValue) Args.pop(v)).booleanValue();

            Node node;
            if ((node = findItem(itemName)) instanceof InputField) {
                ((InputField) node).open(form, val);
            }
            return null;
        }
        case 40: // "setOption"
        {
            Vector v = argv;
            String formName = ((StringValue) Args.pop(v)).getString();
            String title = ((StringValue) Args.pop(v)).getString();
            FormNode target = form.findForm(formName);
            // Sets the form's label2 to the given title, marks the form running and turns full
            // mode on.
            target.label2 = title;
            target.running = true;
            FormNode.setFullMode(true);
            return null;

        }
        case 41: // "setRun"
        {
            Vector v = argv;
            String itemName = ((StringValue) Args.pop(v)).getString();
            boolean val = ((BoolValue) Args.pop(v)).booleanValue();
            FormNode target = form.findForm(itemName);
            // The running flag follows the argument, but full mode is switched on either way.
            target.running = val;
            FormNode.setFullMode(true);
            return null;
        }
        case 42: // "setNetDefault"
        {
            // Delegates to the bound form's navigator.
            form.navigator.setNetDefault();
            return null;
        }
        case 43: { // "isPressed"
            Vector v = argv;
            int btn = ((IntValue) Args.pop(v)).intValue();
            // The button number is narrowed to a byte, so 200 becomes -56 before the navigator
            // checks it.
            if (form.navigator.isActionDown((byte) btn)) {
                return new BoolValue(true);
            } else {
                return new BoolValue(false);
            }
        }
        case 44: { // "doForm"
            Vector v = argv;
            // Arguments are the operation type (0 add, 1 remove, 2 replace, 3 clear, 5 run
            // script), a dotted item path, then the markup.
            byte type = (byte) ((IntValue) Args.pop(v)).intValue();
            String data = ((StringValue) Args.pop(v)).getString();
            String xml = ((StringValue) Args.pop(v)).getString();
            // the markup arrives with \u300a \u300b in place of < >
            xml = xml.replace('\u300a', '<');
            xml = xml.replace('\u300b', '>');
            String itemName = data;
            // The path needs a dot: the part before the first dot chooses the form. With no dot,
            // or an unknown form, the command does nothing.
            int pos = itemName.indexOf('.');
            FormNode upForm = null;
            if (pos >= 0) {
                upForm = form.findForm(itemName.substring(0, pos));
            }
            if (upForm != null) {
                Node node, newNode = null;
                node = findItem(itemName);
                // The literal text "null" means no new node; any other markup is parsed into a
                // node through a stream.
                if (!"null".equals(xml)) {
                    InputStream is;
                    newNode = Node.parseInlineNode(is = TemplateUtil
                            .toStream(xml));
                }
                if (upForm != null) {
                    // Add: the new node goes into the named node when that node is a container,
                    // and otherwise onto the form itself.
                    if (type == 0) {
                        if (newNode != null) {
                            if (node instanceof ContainerNode) {
                                ((ContainerNode) node).addChild(newNode);
                            } else {
                                upForm.addChild(newNode);
                            }
                        }
                    } else if (type == 1) {
                        // Remove: focus is cleared only when the removed node was the focused one.
                        Node prev = upForm.getFocused();
                        upForm.removeChild(node);
                        if (prev == node) {
                            upForm.setFocused((Node) null);
                        }
                    } else if (type == 2) {
                        // Replace by name. For a leaf, focus follows to the new node. For a
                        // container, focus moves to the node of the same name inside the new
                        // container, and is cleared if the old container did not hold that name.
                        if (node != null && newNode != null) {
                            Node prev = upForm.getFocused();
                            upForm.replaceChild(node.getName(), newNode);
                            if (!(node instanceof ContainerNode)) {
                                if (prev == node) {
                                    upForm.setFocused(newNode);
                                }
                            } else if (prev != null) {
                                if (node.findByName(prev.getName()) != null) {
                                    upForm.setFocused(newNode.findByName(prev.getName()));
                                } else {
                                    upForm.setFocused((Node) null);
                                }
                            }
                        }
                    } else if (type == 3) {
                        // Clear: a container empties only its children; otherwise the whole form
                        // is emptied and loses focus.
                        if (node instanceof ContainerNode) {
                            ((ContainerNode) node).clearChildren();
                        } else {
                            upForm.clearChildren();
                            upForm.setFocused((Node) null);
                        }
                    } else if (type == 5) {
                        // Run script: pops a fourth argument and runs it as a script on the chosen
                        // form.
                        String s = ((StringValue) Args.pop(v)).getString();
                        upForm.runScript(s);
                    }
                }
            }
            return null;
        }
        case 45: { // "resetKey"
            form.navigator.clearKeys();
            return null;
        }
        case 46: { // "clearRms"
            String name = ((StringValue) Args.pop(argv)).getString();
            // Clears the record store with the given name.
            RmsStore.clear(name);
            return null;
        }
        // Ids with no case return null.
        default:
            return null;
        }
    }

    /**
     * Splits at the first dot: "menu.ok" looks up "ok" in form "menu", and "a.b.c" looks up "b.c"
     * in form "a". An unknown form gives null; a name without a dot is searched in the bound form.
     */
    private Node findItem(String name) {
        int i = name.indexOf('.');
        if (i >= 0) {
            FormNode form;
            if ((form = this.form.findForm(name.substring(0, i))) != null) {
                return form.findByName(name.substring(i + 1));
            }
            return null;
        }
        return form.findByName(name);
    }
}
