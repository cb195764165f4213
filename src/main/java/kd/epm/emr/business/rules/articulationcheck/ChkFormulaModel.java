/*
 * Holds an articulation check rule in memory while it is edited. loadDynaObj2Model copies a stored
 * rule into the fields. genDynamicObject builds a fresh row from them under the same id, so saving
 * it writes over the stored rule. The member-range rows are grouped into one MemberRangeEntry per
 * bound type and flattened back into rows when saving. A new model gets a global id at
 * construction, which loading then replaces with the stored id.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKFormulaStatusEnum;

/**
 * An articulation check rule (emr_artcheck) while it is edited: base info, the templates it
 * applies to, its formula (left side, comparison, right side; the *temp forms keep the template
 * marks) and its member ranges.
 */
public class ChkFormulaModel implements Serializable {
    public static final String ENTITY = "emr_artcheck";

    private Long id;
    /**
     * Only set and read through the accessors; loading and building leave it untouched.
     */
    private boolean edit;
    private String number;
    private String name;
    private double allowamount;
    private String chkeffecttype;
    private String chkreportType;
    private long modelId;
    private Long businessModel;
    private Long reportScheme;
    private long dataModel;
    private String description;
    /**
     * New rules start enabled.
     */
    private String status = CHKFormulaStatusEnum.enable.getIndex();
    private Date createTime;
    private String leftformula;
    private String rightformula;
    private String lformulatemp;
    private String rformulatemp;
    private String comparetype;
    /**
     * Replaced by a new list on every load, so lists obtained before a reload no longer reflect
     * the model.
     */
    private List<MultiTemplateModel> multiTemplate = new ArrayList<>();
    /**
     * Cleared in place on load, so callers holding this list see the reloaded entries.
     */
    private final List<MemberRangeEntry> memberRangeEntries = new ArrayList<>();

    public ChkFormulaModel() {
        // An id exists from the start, so rows built before the first save already carry it.
        this.id = DB.genGlobalLongId();
    }

    /** Takes the rule's stored values (base info, formula, templates and member ranges). */
    public void loadDynaObj2Model(DynamicObject dy) {
        id = dy.getLong("id");
        number = dy.getString("number");
        name = dy.getString("name");
        // A missing amount loads as 0. The BigDecimal is turned into a double here and back into a
        // BigDecimal when built.
        allowamount = dy.getBigDecimal("allowamount") == null ? 0 : dy.getBigDecimal("allowamount").doubleValue();
        chkeffecttype = dy.getString("chkeffecttype");
        chkreportType = dy.getString("chkreporttype");
        // Reference fields may come as a loaded object, a raw id or nothing; idOf reduces each to
        // a long, with 0 for nothing.
        modelId = idOf(dy.get("model"));
        businessModel = idOf(dy.get("businessmodel"));
        reportScheme = idOf(dy.get("reportscheme"));
        dataModel = idOf(dy.get("datamodel"));
        description = dy.getString("description");
        // Copied even when null; genDynamicObject turns a null status back into enabled.
        status = dy.getString("status");
        createTime = dy.getDate("createtime");
        leftformula = dy.getString("leftformula");
        rightformula = dy.getString("rightformula");
        lformulatemp = dy.getString("lformulatemp");
        rformulatemp = dy.getString("rformulatemp");
        comparetype = dy.getString("comparetype");
        multiTemplate = new ArrayList<>();
        DynamicObjectCollection tpls = dy.getDynamicObjectCollection("multitemplate");
        for (DynamicObject t : tpls) {
            DynamicObject tpl = t.getDynamicObject("fbasedataid");
            // Template rows with no base data are dropped.
            if (tpl != null) {
                MultiTemplateModel m = new MultiTemplateModel(tpl.getLong("id"), tpl.getLong("id"), tpl.getString("number"), tpl.getString("name"));
                m.setType(t.getDynamicObjectType());
                m.setBasetype(tpl.getDynamicObjectType());
                multiTemplate.add(m);
            }
        }
        memberRangeEntries.clear();
        for (DynamicObject r : dy.getDynamicObjectCollection("memberrange")) {
            String type = r.getString("boundtype");
            // Rows with the same bound type share one entry, and entries are created in order of
            // first appearance. For example, rows of types A, B, A give two entries, with A
            // holding two members.
            MemberRangeEntry entry = getMemberRangeEntriesByType(type).stream().findFirst().orElse(null);
            if (entry == null) {
                entry = new MemberRangeEntry(this);
                entry.setBoundType(type);
                memberRangeEntries.add(entry);
            }
            Dimension dim = new Dimension();
            dim.setId(idOf(r.get("dimension")));
            dim.setNumber(r.getString("dimnumber"));
            dim.setName(r.getString("dimname"));
            ChkMember m = new ChkMember();
            m.setDimension(dim);
            m.setMembboundtype(type);
            // A missing member stays null here instead of becoming 0 as other ids do.
            m.setId(r.get("member") == null ? null : idOf(r.get("member")));
            m.setNumber(r.getString("membernumber"));
            m.setName(r.getString("membername"));
            m.setScope(r.getInt("scope"));
            entry.addMembProperty(m);
        }
    }

    /** The rule as a row of emr_artcheck (id kept, so saving replaces the stored one). */
    public DynamicObject genDynamicObject() {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dy.set("id", id);
        dy.set("number", number);
        dy.set("name", name);
        dy.set("allowamount", java.math.BigDecimal.valueOf(allowamount));
        dy.set("chkeffecttype", chkeffecttype);
        dy.set("chkreporttype", chkreportType);
        dy.set("model", modelId);
        dy.set("businessmodel", businessModel);
        dy.set("reportscheme", reportScheme);
        dy.set("datamodel", dataModel);
        dy.set("description", description);
        // A null status or create time gets the enabled status or the current time when built.
        dy.set("status", status == null ? CHKFormulaStatusEnum.enable.getIndex() : status);
        dy.set("createtime", createTime == null ? new Date() : createTime);
        // The creator is set to the current user every time the row is built, including for a rule
        // loaded from storage.
        dy.set("creator", RequestContext.get().getCurrUserId());
        dy.set("leftformula", leftformula);
        dy.set("rightformula", rightformula);
        dy.set("lformulatemp", lformulatemp);
        dy.set("rformulatemp", rformulatemp);
        dy.set("comparetype", comparetype);
        DynamicObjectCollection ranges = dy.getDynamicObjectCollection("memberrange");
        for (MemberRangeEntry entry : memberRangeEntries) {
            for (ChkMember m : entry.getAllMembProperties()) {
                DynamicObject r = ranges.addNew();
                // A member's own bound type wins; the entry's type fills in only when the member
                // has none.
                r.set("boundtype", m.getMembboundtype() == null ? entry.getBoundType() : m.getMembboundtype());
                r.set("dimension", m.getDimension() == null ? null : m.getDimension().getId());
                r.set("dimnumber", m.getDimension() == null ? null : m.getDimension().getNumber());
                r.set("dimname", m.getDimension() == null ? null : m.getDimension().getName());
                r.set("member", m.getId());
                r.set("membernumber", m.getNumber());
                r.set("membername", m.getName());
                r.set("scope", m.getScope());
            }
        }
        return dy;
    }

    /**
     * Examples: a loaded object gives its "id", "123" gives 123, and null or "" gives 0. Text that
     * is not a number throws NumberFormatException.
     */
    private static long idOf(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getLong("id");
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    /** Clears one formula part ("comparetype", "leftformula", "rightformula", "lformulatemp", "rformulatemp"). */
    public void remove(String key) {
        // Keys other than the five formula parts are ignored.
        switch (key) {
            case "comparetype":
                comparetype = null;
                break;
            case "leftformula":
                leftformula = null;
                break;
            case "rightformula":
                rightformula = null;
                break;
            case "lformulatemp":
                lformulatemp = null;
                break;
            case "rformulatemp":
                rformulatemp = null;
                break;
            default:
                break;
        }
    }

    public List<MemberRangeEntry> getMemberRangeEntries() {
        return memberRangeEntries;
    }

    public List<MemberRangeEntry> getMemberRangeEntriesByType(String type) {
        // The type must not be null, because it is the receiver of equals. The result is a new
        // list, so adding to it does not change the model.
        return memberRangeEntries.stream().filter(e -> type.equals(e.getBoundType())).collect(Collectors.toList());
    }

    public void addMemberRangeEntries(MemberRangeEntry entry) {
        memberRangeEntries.add(entry);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getAllowamount() {
        return allowamount;
    }

    public void setAllowamount(double allowamount) {
        this.allowamount = allowamount;
    }

    public String getChkeffecttype() {
        return chkeffecttype;
    }

    public void setChkeffecttype(String chkeffecttype) {
        this.chkeffecttype = chkeffecttype;
    }

    public String getChkreportType() {
        return chkreportType;
    }

    public void setChkreportType(String chkreportType) {
        this.chkreportType = chkreportType;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public Long getBusinessModel() {
        return businessModel;
    }

    public void setBusinessModel(Long businessModel) {
        this.businessModel = businessModel;
    }

    public Long getReportScheme() {
        return reportScheme;
    }

    public void setReportScheme(Long reportScheme) {
        this.reportScheme = reportScheme;
    }

    public long getDataModel() {
        return dataModel;
    }

    public void setDataModel(long dataModel) {
        this.dataModel = dataModel;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getLeftformula() {
        return leftformula;
    }

    public void setLeftformula(String leftformula) {
        this.leftformula = leftformula;
    }

    public String getRightformula() {
        return rightformula;
    }

    public void setRightformula(String rightformula) {
        this.rightformula = rightformula;
    }

    public String getLformulatemp() {
        return lformulatemp;
    }

    public void setLformulatemp(String lformulatemp) {
        this.lformulatemp = lformulatemp;
    }

    public String getRformulatemp() {
        return rformulatemp;
    }

    public void setRformulatemp(String rformulatemp) {
        this.rformulatemp = rformulatemp;
    }

    public String getComparetype() {
        return comparetype;
    }

    public void setComparetype(String comparetype) {
        this.comparetype = comparetype;
    }

    public List<MultiTemplateModel> getMultiTemplate() {
        return multiTemplate;
    }

    public void setMultiTemplate(List<MultiTemplateModel> multiTemplate) {
        this.multiTemplate = multiTemplate;
    }
}
