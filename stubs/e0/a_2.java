// Stand-in for the app's Application base class (R8 name e0.a_2, a multidex Application).
package e0;

public class a_2 extends android.app.Application {
}
