package unnamed;

import java.util.Vector;

/** The built-in calls of form scripts: call i of getCommandNames() runs as execute(.., i). */
public abstract class CommandSet {

    /**
     * A call's id is its index in this array, so reordering the names renumbers execute's id.
     */
    public abstract String[] getCommandNames();

    public abstract Result execute(Args args, Vector argv, int id);
}
