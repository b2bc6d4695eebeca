// Stand-in for the Amazon MDM (EMA) service's command result.
package mdm;

public class CommandResult {
    public final String command;

    public CommandResult(String command) {
        this.command = command;
    }
}
