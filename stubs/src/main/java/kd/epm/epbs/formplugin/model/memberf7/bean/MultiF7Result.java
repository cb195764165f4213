// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): what a member F7 returns (view and selected members).
package kd.epm.epbs.formplugin.model.memberf7.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MultiF7Result implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long viewId;
    private String viewNumber;
    private List<EpbsSelectedMember> selectedMemberList = new ArrayList<>();
    private Map<String, Object> customReturnData = new HashMap<>();

    public MultiF7Result(Long viewId) {
        this.viewId = viewId;
    }

    public MultiF7Result(Long viewId, String viewNumber) {
        this.viewId = viewId;
        this.viewNumber = viewNumber;
    }

    public Long getViewId() { return viewId; }
    public String getViewNumber() { return viewNumber; }
    public List<EpbsSelectedMember> getSelectedMemberList() { return selectedMemberList; }
    public void setSelectedMemberList(List<EpbsSelectedMember> selectedMemberList) { this.selectedMemberList = selectedMemberList; }
    public Map<String, Object> getCustomReturnData() { return customReturnData; }
    public Object getCustomReturnData(String key) { return customReturnData.get(key); }

    /** The picked members as shown in a field: their names joined by ",". */
    @Override
    public String toString() { return selectedMemberList.stream().map(EpbsSelectedMember::getName).collect(Collectors.joining(",")); }
}
