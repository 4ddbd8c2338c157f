/*
 * Callback that receives a node and the command string it sends.
 */
package unnamed;

public interface CommandHandler {

    void handleCommand(Node node, String command);

}
