// Stand-in for the host platform (kd.bos): starts transactions; nested ones join the outer one.
package kd.bos.db.tx;

public class TX {
    private static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    public static TXHandle required() {
        return required("");
    }

    public static TXHandle required(String name) {
        TXHandle h = new TXHandle(CURRENT.get());
        CURRENT.set(h);
        return h;
    }

    static void end(TXHandle h, TXHandle outer) {
        if (CURRENT.get() == h) {
            CURRENT.set(outer);
        }
    }
}
