/*
 * Adapts the document management page when it is opened from a workbench catalog. The catalog id
 * comes from the form's "workbenchCatelogId" custom parameter and is resolved to a catalog with
 * its business model. When a catalog is found, the filter panel is hidden and the model field is
 * set to that catalog's model; otherwise the page stays as it is.
 */
package kd.epm.emr.formplugin.workbench.page;

import kd.bos.form.IFormView;
import kd.epm.emr.business.workbench.category.WorkbenchCategoryHelper;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogDto;
import kd.epm.emr.formplugin.analysis.docmanage.EmrDocumentManagePlugin;
import kd.epm.epbs.common.util.LongUtil;

public class WorkbenchDocumentManageHelper {


    protected static final String BTN_EXIT = "baritemap_exit";

    protected static final String MODEL="model";
    protected static final String FILTERFLEXPANEL = "filterflexpanel";


    public static WorkbenchCatelogDto getWorkbenchCatelog(IFormView view){
        //如果是从目录列表进来的就带入业务模型限定
        Long catelogId = LongUtil.toLong(view.getFormShowParameter().getCustomParam("workbenchCatelogId"));
        // The id goes to getModel without a validity check here, so whether a missing parameter
        // gives null depends on WorkbenchCategoryHelper.
        return WorkbenchCategoryHelper.getModel(catelogId,false);
    }

    public static void resetControl(EmrDocumentManagePlugin emrDocumentManagePlugin) {
        WorkbenchCatelogDto workbenchCatelogDto = getWorkbenchCatelog(emrDocumentManagePlugin.getView());
        //工作台页面
        if(workbenchCatelogDto != null){
            emrDocumentManagePlugin.getView().setVisible(false, FILTERFLEXPANEL);
        }else{
            return;
        }
        Long modelId = emrDocumentManagePlugin.getModelId();
        // The model field is written only when it is empty or holds a different model, so a
        // matching model is not set a second time.
        if(modelId==null||!modelId.equals(workbenchCatelogDto.getModelId())){
            emrDocumentManagePlugin.getView().getModel().setValue(MODEL, workbenchCatelogDto.getModelId());
        }
    }
}
