// Stand-in for RxJava 3's SingleSource under its obfuscated name; it is io.reactivex.rxjava3.core.SingleSource.
package Y5;

import io.reactivex.rxjava3.core.SingleSource;

public interface v_2<T> extends SingleSource<T> {
}
