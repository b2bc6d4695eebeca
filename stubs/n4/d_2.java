// Stand-in for Gson (R8 name n4.d_2): hands on to com.google.gson.Gson, field names from o4.c_2.
package n4;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import o4.c_2;

public class d_2 {
    // The naming the app's Gson uses: the o4.c_2 value, else the field name.
    public static final FieldNamingStrategy NAMING = field -> {
        c_2 name = field.getAnnotation(c_2.class);
        return name != null ? name.value() : field.getName();
    };

    private final Gson gson = new GsonBuilder().setFieldNamingStrategy(NAMING).create();

    // toJsonTree
    public g_2 x(Object src) {
        return g_2.wrap(gson.toJsonTree(src));
    }
}
