// Stand-in for okhttp3's ResponseBody (R8 name okhttp3.G_2): holds the response text.
package okhttp3;

public class G_2 {
    private final String body;

    public G_2(String body) {
        this.body = body;
    }

    public String string() {
        return body;
    }
}
