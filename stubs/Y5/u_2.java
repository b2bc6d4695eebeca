// Stand-in for RxJava 3's SingleOnSubscribe under its obfuscated name; r_2.h hands it on to Single.create.
package Y5;

public interface u_2<T> {
    void a(s_2<T> emitter) throws Throwable;
}
