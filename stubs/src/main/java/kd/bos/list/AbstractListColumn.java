// Stand-in for the host platform (kd.bos): a column of a list.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class AbstractListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private LocaleString caption;
    private int visible = 63;
    private boolean hyperlink;

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
        if (listFieldKey == null) {
            listFieldKey = key;
        }
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    /** The field the column reads (its list field key). */
    @Override
    public String getFieldName() {
        return listFieldKey;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public boolean isHyperlink() {
        return hyperlink;
    }

    @Override
    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }
}
