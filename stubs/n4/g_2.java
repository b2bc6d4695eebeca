// Stand-in for Gson's JsonElement (R8 name n4.g_2): wraps a com.google.gson.JsonElement.
package n4;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

public class g_2 {
    final JsonElement element;

    g_2(JsonElement element) {
        this.element = element;
    }

    static g_2 wrap(JsonElement element) {
        if (element == null) {
            return null;
        }
        return element.isJsonObject() ? new i_2(element.getAsJsonObject()) : new g_2(element);
    }

    // getAsJsonArray, as the wrapped children
    public Iterable<g_2> b() {
        List<g_2> children = new ArrayList<>();
        for (JsonElement child : element.getAsJsonArray()) {
            children.add(wrap(child));
        }
        return children;
    }

    // getAsJsonObject
    public i_2 c() {
        return new i_2(element.getAsJsonObject());
    }

    // isJsonArray
    public boolean h() {
        return element.isJsonArray();
    }

    // isJsonObject
    public boolean j() {
        return element.isJsonObject();
    }

    @Override
    public String toString() {
        return element.toString();
    }
}
