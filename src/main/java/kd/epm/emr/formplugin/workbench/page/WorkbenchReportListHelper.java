/*
 * Narrows the report list page to what a workbench catalog allows. Each public method first
 * resolves the catalog from the "workbenchCatelogId" custom parameter, and a null result means the
 * page is not in workbench mode. resetControl hides the model field and aligns its value with the
 * catalog's model. The two filter methods prune the caller's sets of template ids and catalog
 * numbers in place. They act only when the catalog's model equals the plugin's current model.
 */
package kd.epm.emr.formplugin.workbench.page;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.epm.emr.business.workbench.category.WorkbenchCategoryHelper;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogDto;
import kd.epm.emr.business.workbench.page.WorkbenchPageHelper;
import kd.epm.emr.formplugin.report.ReportListPlugin;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

public class WorkbenchReportListHelper{
    protected static final String BTN_EXIT = "btn_exit";

    protected static final String MODEL="model";

    public static WorkbenchCatelogDto getWorkbenchCatelog(IFormView view){
        //如果是从目录列表进来的就带入业务模型限定
        Long catelogId = LongUtil.toLong(view.getFormShowParameter().getCustomParam("workbenchCatelogId"));
        // An id that isvalidLong rejects returns null before any lookup, so every caller takes its
        // early-return path.
        if(!LongUtil.isvalidLong(catelogId)){
            return null;
        }
        return WorkbenchCategoryHelper.getModel(catelogId,false);
    }

    public static void resetControl(ReportListPlugin reportListPlugin){
        //是否是工作台页面模式
        WorkbenchCatelogDto workbenchCatelogDto = getWorkbenchCatelog(reportListPlugin.getView());
        if(workbenchCatelogDto != null){
            reportListPlugin.getView().setVisible(false,MODEL);
        }else{
            return;
        }
        Long modelId = reportListPlugin.getModelId();
        if(modelId == null || !modelId.equals(workbenchCatelogDto.getModelId())){
            //业务模型设置到业务模型ID上
            reportListPlugin.getView().getModel().setValue(MODEL,workbenchCatelogDto.getModelId());
        }
    }

    public static void filterReportTemplates(ReportListPlugin reportListPlugin, Set<Long> templateIds) {
        //是否是工作台页面模式
        WorkbenchCatelogDto workbenchCatelogDto = getWorkbenchCatelog(reportListPlugin.getView());
        //如果工作台没有过滤条件直接返回
        if(workbenchCatelogDto == null){
            return;
        }
        // A catalog bound to a different model than the one the list currently shows leaves the
        // set unchanged.
        if(workbenchCatelogDto.getModelId().longValue() != reportListPlugin.getModelId()){
            return;
        }

        List<Long> reportTemplateIds = WorkbenchPageHelper.getReportTempalte(workbenchCatelogDto.getModelId(), workbenchCatelogDto.getReportRelationList());

        // An empty allowed list means the catalog restricts nothing, so every id in the set is
        // kept.
        if(reportTemplateIds.size() > 0) {
            // Ids to drop are collected first and removed afterwards, because removing from
            // templateIds while iterating over it would break the iteration.
            List<Long> removeIds = new ArrayList<>(templateIds.size());
            for (Long s :
                    templateIds) {
                if (!reportTemplateIds.contains(s)) {
                    removeIds.add(s);
                }
            }

            if (removeIds.size() > 0) {
                templateIds.removeAll(removeIds);
            }
        }
    }

    public static void filterReportTemplateCates(ReportListPlugin reportListPlugin, Set<String> catalogNums) {
        //是否是工作台页面模式
        WorkbenchCatelogDto workbenchCatelogDto = getWorkbenchCatelog(reportListPlugin.getView());
        //如果工作台没有过滤条件直接返回
        if(workbenchCatelogDto == null){
            return;
        }
        if(workbenchCatelogDto.getModelId().longValue() != reportListPlugin.getModelId()){
            return;
        }
        // Allowed catalog numbers are derived from the same report relation list that the template
        // filter uses.
        List<String> catelogNumberList = WorkbenchPageHelper.getReportTempalteCate(workbenchCatelogDto.getModelId(), workbenchCatelogDto.getReportRelationList());

        if(catelogNumberList.size() > 0) {
            List<String> removes = new ArrayList<>(catalogNums.size());

            for (String s :
                    catalogNums) {
                // Membership is prefix-based rather than exact; see catalogNumIsExist.
                if (!catalogNumIsExist(catelogNumberList, s)) {
                    removes.add(s);
                }
            }

            if (removes.size() > 0) {
                catalogNums.removeAll(removes);
            }
        }
    }

    /**
     * Blank numbers and "root" are always kept. Any other number is kept when it is a prefix of an
     * allowed number or starts with one, so both ancestors and descendants of an allowed catalog
     * survive. Example with allowed "0102": "01" is kept because "0102" starts with it, "010203"
     * is kept because it starts with "0102", and "02" is removed.
     */
    private static boolean catalogNumIsExist(List<String> catelogNumberList, String source) {
        if(StringUtils.isEmpty(source)){
            return true;
        }
        if("root".equalsIgnoreCase(source)){
            return true;
        }
        for(String s : catelogNumberList){

            if(s.startsWith(source) || source.startsWith(s))
            {
                return true;
            }
        }
        return false;
    }
}
