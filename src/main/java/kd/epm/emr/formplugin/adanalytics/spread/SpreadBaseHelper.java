/*
 * Static helpers used by the analysis plugin: a check for an empty sheet, the initial layout and
 * styling of the spreadsheet control after data is loaded, its context-menu items, and the report
 * context that cell info is built from.
 */
package kd.epm.emr.formplugin.adanalytics.spread;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.adanalytics.dto.spread.AnalysisSheet;
import kd.epm.emr.business.adanalytics.dto.spread.SpreadInput;
import kd.epm.emr.business.adanalytics.spread.MemberAnalysisService;
import kd.epm.emr.business.adanalytics.spread.SpreadStyleHelper;
import kd.epm.emr.business.spread.SpreadClientInvoker;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.common.constant.EmrAnalyticsConstant;

public class SpreadBaseHelper implements EmrAnalyticsConstant {


    /**
     * A sheet counts as empty when getMaxRowCount() is 0, and true tells the caller to abort.
     * needTips is false for passive events such as selection and double-click, so those stay
     * silent.
     */
    public static boolean checkEmptySheet( EmrAdanalyticsFormPlugin plugin, AnalysisSheet sheet, boolean needTips){
        if(sheet.getMaxRowCount()==0){
            if(needTips){
                plugin.getView().showTipNotification(ResManager.loadKDString("当前表格无数据，请调整页面或行列维后再重试。", "SpreadAreaHelper_12", "epm-emr-formplugin"));
            }
            return true;
        }
        return false;
    }

    /**
     * Never returns false: a size of 0 resets the client to a 0×0 sheet and throws, and
     * buildAllData catches that exception to clear the model and show the message.
     */
    public static boolean checkRowOrColIsEmpty(EmrAdanalyticsFormPlugin plugin,int size){
        if(size == 0){

            // 设置一个主体区域空白，清空
            SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(), SpreadStyleHelper.getInitSpreadJson(0, 0));
            throw new KDBizException(ResManager.loadKDString("本次查询无数据，请重新选择行列维成员和页面维成员。", "SpreadAreaHelper_5", "epm-emr-formplugin"));
        }
        return true;
    }


    /**
     * Column-dimension header rows go on top and row-dimension header columns on the left. For
     * example, rowSize 10, colDimSize 2, colSize 5 and rowDimSize 3 give a client sheet of 12 rows
     * by 8 columns. The header rows get height 34 and the rows from colDimSize onward get 18. The
     * corner is spanned over the header area, and the left and top header blocks are locked
     * separately.
     */
    public static void initSpreadStyle(EmrAdanalyticsFormPlugin plugin, SpreadInput spreadInput, int rowSize, int colDimSize, int colSize, int rowDimSize ){

        MemberAnalysisService service = spreadInput.getService();
        AnalysisSheet sheet = spreadInput.getSheet();
        SpreadEasyInvoker invoker = spreadInput.getInvoker();

        // 刷新行列数
        SpreadClientInvoker.invokeSetSpreadJsonMethod(plugin.getClientViewProxy(), plugin.getSpreadKey(), SpreadStyleHelper.getInitSpreadJson(rowSize+colDimSize, colSize+rowDimSize));
        SpreadStyleHelper.resetSpreadStyle(plugin.getClientViewProxy(), sheet,  plugin.getSpreadKey());

        addContextMenuItem(invoker);

        SpreadStyleHelper.setRowColHeaderValue(sheet, null, service.getParam().getHeadAreaDto().getDisplayStyle(),
                plugin.getClientViewProxy(),plugin.getSpreadKey(), service.isRelation());

        SpreadStyleHelper.setRowsHeight(invoker, 0, colDimSize, 34);
        SpreadStyleHelper.setRowsHeight(invoker, colDimSize, rowSize+colDimSize, 18);

        invoker.setSpan(0, 0, colDimSize, rowDimSize);
        SpreadStyleHelper.setColumnWidth(invoker, sheet, rowDimSize);
        // 冻结行列头区域和样式
        SpreadStyleHelper.lockTableHead(invoker, 0, 0, rowSize+colDimSize, rowDimSize);
        SpreadStyleHelper.lockTableHead(invoker, 0, rowDimSize, colDimSize, colSize);
        SpreadStyleHelper.setTableHeadStyle(invoker, sheet, true);
        invoker.startToInvoke();
    }

    /**
     * Item keys equal the names of the plugin's public methods openDataTrace, linkageQuery and
     * showCellInfo. startToInvoke is called here as well as at the end of initSpreadStyle.
     */
    protected static void addContextMenuItem(SpreadEasyInvoker invoker) {
        invoker.addContextMenuItem("openDataTrace", ResManager.loadKDString("数据追溯", "AbstractReportProcessPlugin_20", "epm-emr-formplugin"), "viewport");
        invoker.addContextMenuItem("linkageQuery", ResManager.loadKDString("联查明细", "AbstractReportProcessPlugin_30", "epm-emr-formplugin"), "viewport");
        invoker.addContextMenuItem("showCellInfo", ResManager.loadKDString("维度及字段信息", "AbstractReportProcessPlugin_0","epm-emr-formplugin"), "viewport");
        invoker.startToInvoke();
    }

    /**
     * The context carries the service's model and business model ids with 0L as the third
     * argument, plus the main entity dimension.
     */
    public static ReportContext getCtx(SpreadInput spreadInput) {

        MemberAnalysisService service = spreadInput.getService();
        ReportContext ctx = new ReportContext(service.getModelId(), service.getBizModelId(), 0L);
        ctx.setMainDimNum(service.getMainEntityDim());
        return ctx;
    }
}
