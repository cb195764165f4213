/*
 * Serializable holder for a workbench tab's id, name and key, plus the FormShowParameter the page
 * was shown with.
 */
package kd.epm.emr.formplugin.workbench.home.dto;

import java.io.Serializable;

import kd.bos.form.FormShowParameter;

/** A page opened as a tab of the workbench home: the form, its tab and how it was shown. */
public class WorkbenchTabPageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String tabName;
    private String tabKey;
    /**
     * Stored as given, and the getter returns the same object, so changes made to it show here
     * too.
     */
    private FormShowParameter formShowParameter;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setTabKey(String tabKey) {
        this.tabKey = tabKey;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }
}
