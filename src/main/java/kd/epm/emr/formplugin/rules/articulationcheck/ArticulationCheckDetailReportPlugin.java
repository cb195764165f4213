/*
 * Backs the list of detail rows for one articulation check report, whose id arrives as the custom
 * parameter "id". On new data it reads that report and fills the header with the result type, the
 * check's number, name and allowed amount, and the formula text built by
 * ChkCheckReportListHelper.getChineseFormula. A column listener appends a formula column, and
 * packageData fills each of its cells from the row's full left and right formulas. The list filter
 * keeps only detail rows of the same check; when the parent page cached a serialized filter, it is
 * combined with that filter and the report's main dimension member.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import java.util.EventObject;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.ChkCheckReportListHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class ArticulationCheckDetailReportPlugin extends AbstractBaseListPlugin implements CreateListColumnsListener {

    protected static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(ArticulationCheckDetailReportPlugin.class);

    @Override
    public void initialize() {
        BillList billList = this.getView().getControl("billlistap");
        // Registered here so the list calls createListColumns when it builds its columns.
        billList.addCreateListColumnsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long reportId = LongUtil.toLong(this.getFormCustomParam("id"));
        DynamicObject object = QueryServiceHelper.queryOne("emr_artcheckrpt", "resulttype,artcheck.leftformula,artcheck.rightformula,artcheck.comparetype,artcheck.number,artcheck.name,artcheck.allowamount,artcheck.id",
                new QFilter("id", "=", reportId).toArray());
        if (object != null) {
            this.getModel().setValue("chkresulttype", object.getString("resulttype"));
            this.getModel().setValue("number", object.getString("artcheck.number"));
            this.getModel().setValue("name", object.getString("artcheck.name"));
            this.getModel().setValue("allowamount", object.getString("artcheck.allowamount"));
            String chineseFormula = ChkCheckReportListHelper.getChineseFormula(object.getString("artcheck.leftformula"), object.getString("artcheck.rightformula"), object.getString("artcheck.comparetype"), this.getModelId());
            this.getModel().setValue("formula", chineseFormula);
        }
    }

    public void createListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        // Passing the current size as the index places the formula column after all existing
        // columns.
        ChkCheckReportListHelper.addFormulaColumn(listColumns, listColumns.size());
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (e.getSource() instanceof ColumnDesc) {
            // Only the "checkformula" column is formatted. A parse failure is logged and that cell
            // keeps its unformatted value.
            if (((ColumnDesc) e.getSource()).getFieldKey().equals("checkformula")) {
                try {
                    String chineseFormula = ChkCheckReportListHelper.getChineseFormula(e.getRowData().getString("fulllformula"), e.getRowData().getString("fullrformula"), e.getRowData().getString("artcheck.comparetype"), this.getModelId());
                    e.setFormatValue(chineseFormula);
                } catch (Exception ex) {
                    ArticulationCheckDetailReportPlugin.logger.error("parse formula error: ", ex);
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(this.getArticulateReportFilter());
    }

    private QFilter getArticulateReportFilter() {
        Long reportId = LongUtil.toLong(this.getFormCustomParam("id"));
        // ThreadCache keyed by this plugin runs the report query and filter building once per
        // thread, and repeated setFilter calls in that thread reuse the result.
        return (QFilter) ThreadCache.get((Object) this, () -> {
            DynamicObject object = QueryServiceHelper.queryOne("emr_artcheckrpt", "maindimmem,artcheck.id",
                    new QFilter("id", "=", reportId).toArray());
            long checkId = object.getLong("artcheck.id");
            // The parent's cached filter string is empty when there is no parent view.
            String parent = this.getView().getParentView() == null ? "" : this.getView().getParentView().getPageCache().get("articulation_page_filter_cache");

            QFilter common = new QFilter("artcheck.id", "=", checkId).and("isdetail", "=", "1");
            if (StringUtils.isNotEmpty(parent)) {
                // The parent filter is narrowed to this report's main dimension member and then
                // combined with the check and detail conditions.
                QFilter qf = QFilter.fromSerializedString(parent);
                qf.and("maindimmem", "=", object.getLong("maindimmem"));
                return qf.and(common);
            } else {
                return common;
            }
        });
    }

}
