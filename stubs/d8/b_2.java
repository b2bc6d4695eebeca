// Stand-in for the bundled org.json JSONObject (R8 name d8.b_2): extends the framework's JSONObject.
package d8;

import org.json.JSONException;
import org.json.JSONObject;

public class b_2 extends JSONObject {
    public b_2() {
    }

    public b_2(String json) throws JSONException {
        super(json);
    }

    // length
    public int l() {
        return length();
    }

    // optString(name)
    public String w(String name) {
        return optString(name);
    }

    // optString(name, fallback)
    public String x(String name, String fallback) {
        return optString(name, fallback);
    }

    // put(name, double)
    public b_2 y(String name, double value) throws JSONException {
        put(name, value);
        return this;
    }

    // put(name, Object); a null value removes the key
    public b_2 B(String name, Object value) throws JSONException {
        put(name, value);
        return this;
    }
}
