// Stand-in for RxJava 3's Consumer under its obfuscated name; it is io.reactivex.rxjava3.functions.Consumer.
package d6;

import io.reactivex.rxjava3.functions.Consumer;

public interface f_2<T> extends Consumer<T> {
}
