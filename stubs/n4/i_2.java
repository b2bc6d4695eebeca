// Stand-in for Gson's JsonObject (R8 name n4.i_2): wraps a com.google.gson.JsonObject.
package n4;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.AbstractMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class i_2 extends g_2 {
    private final JsonObject object;

    i_2(JsonObject object) {
        super(object);
        this.object = object;
    }

    // entrySet, values wrapping the same nodes
    public Set<Map.Entry<String, g_2>> n() {
        Set<Map.Entry<String, g_2>> entries = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            entries.add(new AbstractMap.SimpleImmutableEntry<>(e.getKey(), wrap(e.getValue())));
        }
        return entries;
    }

    // get
    public g_2 o(String name) {
        return wrap(object.get(name));
    }

    // remove
    public g_2 p(String name) {
        return wrap(object.remove(name));
    }
}
