// Stand-in for the host platform (kd.bos): a tip shown beside a field.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class Tips implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private String type;
    private String triggerType;
    private LocaleString title = new LocaleString();
    private LocaleString content = new LocaleString();
    private boolean isConfirm;
    private boolean showIcon = true;
    private String place;
    private List<Object> items = new ArrayList<>();

    public Tips(String type, String triggerType) {
        this.type = type;
        this.triggerType = triggerType;
    }

    public Tips(String type, LocaleString title, LocaleString content, boolean isConfirm, List<Object> items) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.isConfirm = isConfirm;
        this.items = items;
    }

    public String getType() {
        return type;
    }

    public LocaleString getTitle() {
        return title;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public boolean isIsConfirm() {
        return isConfirm;
    }

    public void setIsConfirm(boolean isConfirm) {
        this.isConfirm = isConfirm;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public List<Object> getItems() {
        return items;
    }
}
