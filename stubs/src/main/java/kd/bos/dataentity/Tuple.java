// Stand-in for the host platform (kd.bos): three values together.
package kd.bos.dataentity;

public class Tuple<A, B, C> implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    public A item1;
    public B item2;
    public C item3;

    public Tuple(A item1, B item2, C item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }

    public static <A, B, C> Tuple<A, B, C> create(A item1, B item2, C item3) {
        return new Tuple<>(item1, item2, item3);
    }

    public A getItem1() {
        return item1;
    }

    public B getItem2() {
        return item2;
    }

    public C getItem3() {
        return item3;
    }
}
