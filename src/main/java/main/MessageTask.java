/*
 * Accepts a message, a form and a screen but keeps none of them.
 */
package main;

import unnamed.FormNode;
import unnamed.Screen;

public final class MessageTask
{

    public MessageTask(String message, FormNode inputForm, Screen screen)
    {
    }
}
