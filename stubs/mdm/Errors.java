// Stand-in for the Amazon MDM (EMA) client's error helper: a short cause text for the log.
package mdm;

public final class Errors {
    private Errors() {
    }

    public static String describe(Throwable t) {
        if (t == null) {
            return "unknown";
        }
        String name = t.getClass().getSimpleName();
        return t.getMessage() == null ? name : name + ": " + t.getMessage();
    }
}
