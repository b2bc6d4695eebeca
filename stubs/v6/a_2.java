// Stand-in for RxJava 3's BehaviorSubject under its obfuscated name; hands on to io.reactivex.rxjava3.subjects.BehaviorSubject.
package v6;

import Y5.l_2;
import io.reactivex.rxjava3.subjects.BehaviorSubject;

public class a_2<T> extends l_2<T> {
    private final BehaviorSubject<T> subject;

    private a_2(BehaviorSubject<T> subject) {
        super(subject);
        this.subject = subject;
    }

    public static <T> a_2<T> F0(T value) {
        return new a_2<>(BehaviorSubject.createDefault(value));
    }

    public void e(T value) {
        subject.onNext(value);
    }

    public T G0() {
        return subject.getValue();
    }
}
