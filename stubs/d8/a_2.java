// Stand-in for the bundled org.json JSONArray (R8 name d8.a_2): extends the framework's JSONArray.
package d8;

import java.util.Collection;

import org.json.JSONArray;

public class a_2 extends JSONArray {
    public a_2() {
    }

    public a_2(Collection<?> values) {
        super(values);
    }

    // put(Object)
    public a_2 q(Object value) {
        put(value);
        return this;
    }
}
