// Stand-in for the host platform (kd.bos): a menu entry of an app.
package kd.bos.entity.devportal;

public class AppMenuElement implements java.io.Serializable {
    private String id;
    private String name;
    private String formId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
