package main;

import unnamed.FormNode;
import unnamed.Renderer;

public final class MessageTask
{

    public MessageTask(String message, FormNode inputForm, Renderer screen)
    {
    }
}
