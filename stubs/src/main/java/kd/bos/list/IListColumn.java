// Stand-in for the host platform (kd.bos): a column of a list: its key, the field it shows, caption, visibility, hyperlink.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn extends IListColumnConfig {
    String getKey();

    String getFieldName();

    LocaleString getCaption();

    /** Visibility bits (0 hidden; 63 shown everywhere). */
    int getVisible();

    void setVisible(int visible);

    boolean isHyperlink();

    void setHyperlink(boolean hyperlink);
}
