// Stand-in for Reactive Streams' Publisher under its obfuscated name; it is org.reactivestreams.Publisher.
package e8;

import org.reactivestreams.Publisher;

public interface a_2<T> extends Publisher<T> {
}
