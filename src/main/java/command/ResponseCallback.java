package command;

/** Receives a remote command's result, one of the CommandExecution.RESPONSE_* values. */
public interface ResponseCallback {
    void onResult(String response);
}
