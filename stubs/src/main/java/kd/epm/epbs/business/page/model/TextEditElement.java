// Stand-in for the maker's base-service module (kd.epm.epbs.business.page.model): a text field of a dynamic page (may open a selector of an entity).
package kd.epm.epbs.business.page.model;

public class TextEditElement extends Element {
    private final String entity;
    private String number;
    private int fieldStyle;
    private boolean showTitle = true;
    private String textBtnIcon;

    public TextEditElement(String name, String sign, String entity) {
        super(name, sign);
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setFieldStyle(int fieldStyle) {
        this.fieldStyle = fieldStyle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setTextBtnIcon(String textBtnIcon) {
        this.textBtnIcon = textBtnIcon;
    }
}
