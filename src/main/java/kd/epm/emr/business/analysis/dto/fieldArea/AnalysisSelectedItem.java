/*
 * Serializable selection for one field: the chosen default dimension members and a text value.
 * EmrDataQueryParams keeps one per Long key in its field map, and
 * EMROpenF7Helper.convertByEmrDefaultDimMember can turn the members into a selector's preselection
 * map.
 */
package kd.epm.emr.business.analysis.dto.fieldArea;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import kd.epm.emr.common.template.EmrDefaultDimMember;

public class AnalysisSelectedItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<EmrDefaultDimMember> members = new ArrayList<>();
    /**
     * Null unless set, and independent of the member list.
     */
    private String valText;

    public AnalysisSelectedItem() {
    }

    public AnalysisSelectedItem(List<EmrDefaultDimMember> members) {
        this.members = members;
    }

    public List<EmrDefaultDimMember> getMembers() {
        return members;
    }

    public void setMembers(List<EmrDefaultDimMember> members) {
        this.members = members;
    }

    public String getValText() {
        return valText;
    }

    public void setValText(String valText) {
        this.valText = valText;
    }
}
