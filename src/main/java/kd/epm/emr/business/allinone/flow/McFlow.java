/*
 * Holds one organisation's merge flow as a tree node. The domain detail supplies the EC and PC
 * status rows that the status and audit getters read; the business model details and children are
 * filled in by McFlowServiceHelper.build. Every status read falls back to "A" when the detail, the
 * row or the value is missing, and the time and modifier getters return null instead.
 */
package kd.epm.emr.business.allinone.flow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.epbs.common.model.bean.MemberBean;

/**
 * The merge flow of one organisation in a merge tree: its statuses in entity currency (EC) and parent
 * currency (PC), read from its domain status rows, and its children.
 */
public class McFlow implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Status codes kept in emr_mcflowstatus: A not done, B done, C approved (flow only). */
    public static final String STATUS_NONE = "A";
    public static final String STATUS_DONE = "B";
    public static final String STATUS_APPROVED = "C";

    private final MemberBean entityMember;
    /**
     * Filled by McFlowServiceHelper.build with one node per child member, so each node holds its
     * whole subtree.
     */
    private final List<McFlow> children = new ArrayList<>();
    private McFlowDetail domainFlowDetail;
    /**
     * Holds one detail per business model of the context, in the context's list order; the status
     * getters never read these.
     */
    private final List<McFlowDetail> bizModelFlowDetails = new ArrayList<>();

    public McFlow(MemberBean entityMember) {
        this.entityMember = entityMember;
    }

    public MemberBean getEntityMember() {
        return entityMember;
    }

    public List<McFlow> getChildren() {
        return children;
    }

    public McFlowDetail getDomainFlowDetail() {
        return domainFlowDetail;
    }

    public void setDomainFlowDetail(McFlowDetail domainFlowDetail) {
        this.domainFlowDetail = domainFlowDetail;
    }

    public List<McFlowDetail> getBizModelFlowDetails() {
        return bizModelFlowDetails;
    }

    /** A node with members below it is merged from them. */
    public boolean isMergeFlag() {
        return !entityMember.isLeaf();
    }

    public MergeDataSource getMergeDataSource() {
        return isMergeFlag() ? MergeDataSource.CHILDREN : MergeDataSource.SELF;
    }

    /**
     * Merge status is read only from the EC row; the PC row is never consulted.
     */
    public String getMergeStatus() {
        return status(ec(), "mergestatus");
    }

    public String getCalculateStatus(boolean isEc) {
        return status(isEc ? ec() : pc(), "calculatestatus");
    }

    public String getEntityFlowStatus(boolean isEc) {
        return status(isEc ? ec() : pc(), "flowstatus");
    }

    /** The entity currency flow is submitted or approved. */
    public boolean isFlowSubmit() {
        // True for "B", "C" or any code other than "A". A node with no detail or no EC row reads
        // as "A" and so counts as not submitted.
        return !STATUS_NONE.equals(getEntityFlowStatus(true));
    }

    public Date getBeginTime() {
        return ec() == null ? null : ec().getDate("begintime");
    }

    public Date getEndTime() {
        return ec() == null ? null : ec().getDate("endtime");
    }

    public String getModifyName() {
        return ec() == null ? null : ec().getString("modifier");
    }

    public Date getModifyTime() {
        return ec() == null ? null : ec().getDate("modifytime");
    }

    public String getFlowModifyName() {
        return ec() == null ? null : ec().getString("flowmodifier");
    }

    public Date getFlowModifyTime() {
        return ec() == null ? null : ec().getDate("flowmodifytime");
    }

    private DynamicObject ec() {
        return domainFlowDetail == null ? null : domainFlowDetail.getEcData();
    }

    private DynamicObject pc() {
        return domainFlowDetail == null ? null : domainFlowDetail.getPcData();
    }

    /**
     * A null row and a null or empty value all fall back to "A", so a row that was never stored
     * reads as not done.
     */
    private static String status(DynamicObject row, String key) {
        String v = row == null ? null : row.getString(key);
        return v == null || v.isEmpty() ? STATUS_NONE : v;
    }

    /** Where a node's merged data comes from; the index is shown before the merge status. */
    public enum MergeDataSource {
        SELF("0"), CHILDREN("1");

        private final String index;

        MergeDataSource(String index) {
            this.index = index;
        }

        public String getIndex() {
            return index;
        }
    }
}
