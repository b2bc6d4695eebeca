// Stand-in for the app's obfuscated RxJava PublishSubject (an Observable, Y5.l_2); hands on to io.reactivex.rxjava3.subjects.PublishSubject.
package io.reactivex.subjects;

import Y5.l_2;

public class PublishSubject<T> extends l_2<T> {
    private final io.reactivex.rxjava3.subjects.PublishSubject<T> subject;

    private PublishSubject(io.reactivex.rxjava3.subjects.PublishSubject<T> subject) {
        super(subject);
        this.subject = subject;
    }

    public static <T> PublishSubject<T> create() {
        return new PublishSubject<>(io.reactivex.rxjava3.subjects.PublishSubject.create());
    }

    public void e(T value) {
        subject.onNext(value);
    }
}
