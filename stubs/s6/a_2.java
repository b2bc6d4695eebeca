// Stand-in for RxJava 3's RxJavaPlugins under its obfuscated name; hands on to io.reactivex.rxjava3.plugins.RxJavaPlugins.
package s6;

import d6.f_2;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

public class a_2 {
    public static void A(f_2<? super Throwable> handler) {
        RxJavaPlugins.setErrorHandler(handler);
    }
}
