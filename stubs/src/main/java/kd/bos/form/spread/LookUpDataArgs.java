// Stand-in for the host platform (kd.bos): a spread cell's look-up request (F7 typed text).
package kd.bos.form.spread;

public class LookUpDataArgs implements java.io.Serializable {
    private int r;
    private int c;
    private Object value;
    private int countEnd;

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getCountEnd() {
        return countEnd;
    }

    public void setCountEnd(int countEnd) {
        this.countEnd = countEnd;
    }
}
