/*
 * One entry of a batch move: it pairs a relation field bean with one selected item of the
 * relation-model parameter. It is serializable, and both parts come either from the two-argument
 * constructor or from the setters one at a time.
 */
package kd.epm.emr.business.adanalytics.dto.batchmove;

import java.io.Serializable;
import kd.epm.emr.business.adanalytics.dto.RelationModelParam;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;

public class MoveInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private BizModelFieldBean relationFieldBean;
    private RelationModelParam.SelectedItem selectedItem;

    public MoveInfo() {
    }

    /**
     * Stores both references as given, with no null checks, so either part may be null.
     */
    public MoveInfo(BizModelFieldBean relationFieldBean, RelationModelParam.SelectedItem selectedItem) {
        this.relationFieldBean = relationFieldBean;
        this.selectedItem = selectedItem;
    }

    public BizModelFieldBean getRelationFieldBean() {
        return relationFieldBean;
    }

    public void setRelationFieldBean(BizModelFieldBean relationFieldBean) {
        this.relationFieldBean = relationFieldBean;
    }

    public RelationModelParam.SelectedItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(RelationModelParam.SelectedItem selectedItem) {
        this.selectedItem = selectedItem;
    }
}
