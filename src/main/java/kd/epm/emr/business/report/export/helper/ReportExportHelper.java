/*
 * Builds the naming rules for exported files and sheets as EmrPropertyEntry lists, taken either
 * from report node properties or from a dimension member's properties, and supplies the default
 * setting in which both files and sheets are named by report name. The preview joins each rule's
 * display text with the file or sheet connector. MemberRangeItem resolves an export dimension
 * member by id or number and expands it by its scope; getRecordDimMemberList turns that range into
 * report record members for the model.
 */
package kd.epm.emr.business.report.export.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.epm.emr.business.report.export.ExportFileSettingVO;
import kd.epm.emr.common.enums.SysPropEnum;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.report.FileNameRuleNodeEnum;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.model.IDimensionMember;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.PropBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/** File and sheet naming of exported reports, and member ranges of export dimensions. */
public class ReportExportHelper {

    /** A property of the report (or the fixed text) as a naming rule: its number is the node group plus the property. */
    public static EmrPropertyEntry getPropertyEntryByNode(FileNameRuleNodeEnum node, SysPropEnum prop) {
        // A null property falls back to the name. The number is the node group and the property
        // value joined with no separator.
        SysPropEnum p = prop == null ? SysPropEnum.NAME : prop;
        return new EmrPropertyEntry(null, node.getName() + "." + p.getName(), node.getGroup() + p.getValue(), null, null);
    }

    /** A property of a dimension's member (a system property, or the dimension's own property) as a naming rule. */
    public static EmrPropertyEntry getPropertyEntryByDim(DimensionBean dim, SysPropEnum sysProp, PropBean prop) {
        if (prop != null) {
            // A dimension's own property takes precedence, and sysProp is then ignored; the
            // entry's number is that property's number, with the dimension number alongside.
            return new EmrPropertyEntry(prop.getId(), dim.getName() + "." + prop.getName(), prop.getNumber(), dim.getNumber(), null);
        }
        // Without either property, the member's name is used.
        SysPropEnum p = sysProp == null ? SysPropEnum.NAME : sysProp;
        return new EmrPropertyEntry(null, dim.getName() + "." + p.getName(), p.getValue(), dim.getNumber(), null);
    }

    /** Files grouped by the given dimensions and named by report name, sheets by the report name. */
    public static ExportFileSettingVO defaultExportFileSettingVO(long modelId, List<String> fileGroup, List<String> sheetGroup) {
        ExportFileSettingVO vo = new ExportFileSettingVO();
        // Copies are made, so later edits to the caller's lists do not reach the setting.
        vo.setGroupFile(new ArrayList<>(fileGroup));
        vo.setGroupSheet(new ArrayList<>(sheetGroup));
        List<EmrPropertyEntry> fileRule = new ArrayList<>();
        fileRule.add(getPropertyEntryByNode(FileNameRuleNodeEnum.REPORT, SysPropEnum.NAME));
        vo.setFileNameRule(fileRule);
        List<EmrPropertyEntry> sheetRule = new ArrayList<>();
        // The same rule is used for file and sheet names, but in separate lists, so editing one
        // leaves the other alone.
        sheetRule.add(getPropertyEntryByNode(FileNameRuleNodeEnum.REPORT, SysPropEnum.NAME));
        vo.setSheetNameRule(sheetRule);
        return vo;
    }

    /** The group names of transfer node ids "id#number" (the number part). */
    public static List<String> getGroups(List<String> nodeIds) {
        List<String> groups = new ArrayList<>();
        if (nodeIds != null) {
            for (String id : nodeIds) {
                // "12#Entity" becomes "Entity", an id without "#" is kept whole, and "1#a#b"
                // becomes "a" (only the second part).
                groups.add(id.contains("#") ? id.split("#")[1] : id);
            }
        }
        return groups;
    }

    /** How a name looks under the rules, e.g. "Report name_Entity.Name". */
    public static String getFileNamePreview(EpbsModelCache cache, ExportFileSettingVO vo, boolean isFile) {
        if (vo == null) {
            return "";
        }
        List<EmrPropertyEntry> rules = isFile ? vo.getFileNameRule() : vo.getSheetNameRule();
        // The file or sheet connector is picked by the same flag that picks the rules.
        String connector = (isFile ? vo.getFileConnector() : vo.getSheetConnector()).getConnector();
        List<String> parts = new ArrayList<>();
        if (rules != null) {
            for (EmrPropertyEntry e : rules) {
                // A fixed-text entry shows its text held in refField; other entries show their
                // display name, e.g. rules named "Report.Name" and "Entity.Name" with connector
                // "_" give "Report.Name_Entity.Name".
                parts.add(e.isFixValueProp() && e.getRefField() != null ? e.getRefField() : e.getName());
            }
        }
        // With no rules, the result is "".
        return String.join(connector, parts);
    }

    /** The members a range entry of a dimension stands for. */
    public static MemberRangeItem getMemberRangeItem(long modelId, String dimNum, IDimensionMember member) {
        return new MemberRangeItem(modelId, dimNum, member);
    }

    /** The members of a range as report record members. */
    public static List<ReportRecordDimMember> getRecordDimMemberList(MemberRangeItem item) {
        List<ReportRecordDimMember> list = new ArrayList<>();
        item.matchItems(m -> {
            // Each member of the range is loaded as a record member; members that load as null are
            // skipped, so the list can be shorter than the range.
            ReportRecordDimMember r = ReportRecordDimMember.loadReportRecordDimMember(m, item.modelId);
            if (r != null) {
                list.add(r);
            }
        });
        return list;
    }

    /** A member with its range (itself, its children, its leaves...). */
    public static class MemberRangeItem {
        private final long modelId;
        private final String dimNum;
        private final IDimensionMember member;

        MemberRangeItem(long modelId, String dimNum, IDimensionMember member) {
            this.modelId = modelId;
            this.dimNum = dimNum;
            this.member = member;
        }

        /** Hands each member of the range to the consumer. */
        public void matchItems(Consumer<MemberBean> consumer) {
            // A member with an id is found by id; otherwise it is found by number. If it is not
            // found, the consumer is never called.
            MemberBean mb = member.getId() != null ? EpbsThreadCache.findMemberBeanById(modelId, dimNum, member.getId())
                    : EpbsThreadCache.findMemberBeanByNum(modelId, dimNum, null, member.getNumber());
            if (mb != null) {
                // The member's scope value is mapped to a RangeEnum, which selects which related
                // members are handed on.
                mb.getMembers(RangeEnum.getRangeByVal(member.getScope())).forEach(consumer);
            }
        }
    }
}
