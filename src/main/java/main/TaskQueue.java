/*
 * Collects message tasks in a static vector and ignores null; nothing in this class reads or
 * removes them.
 */
package main;

import java.util.Vector;

public final class TaskQueue
{

    public static void enqueue(MessageTask task)
    {
        if(task == null)
        {
            return;
        } else
        {
            queue.addElement(task);
            return;
        }
    }

    private static Vector queue = new Vector();

}
