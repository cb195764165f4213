// Stand-in for the host platform (kd.bos): an F7 pick written back into a spread cell.
package kd.bos.form.spread;

public class F7ItemFillBackArgs implements java.io.Serializable {
    private int r;
    private int c;
    private long id;
    private String number;
    private String name;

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

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
