package unnamed;

/**
 * Receives a node and the command string it dispatched.
 */
public interface CommandListener2 {

    void handleCommand(Node node, String command);

}
