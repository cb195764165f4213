/*
 * Handles the model field at the top of the workbench home page. It narrows the model picker,
 * reads the current model id for the other helpers, and on startup or change writes the model and
 * reloads the catalog tree. initModel tries the user's remembered model first, then a model from
 * UserQuerySelectHelper, and shows a tip when neither gives one. setModel is the write path: it
 * stores the id, or clears the field when the id is invalid, then calls initCatelog with no focus
 * so the first root of the new tree is selected.
 */
package kd.epm.emr.formplugin.workbench.home;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.formplugin.workbench.EMRWorkbenchHomePlugin;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;

/**
 * 
* Description:  搜索分类
 */
public class HomeFilterAreaHelper {
    protected final static String MODEL = "model";
    
    public static void  registerListener(EMRWorkbenchHomePlugin plugin) {
        BasedataEdit modelEdit = plugin.getControl(MODEL);
        // The listener is the plugin's own beforeF7Select method, not this helper's.
        modelEdit.addBeforeF7SelectListener(plugin::beforeF7Select);
    	
    }

    public static void click(EMRWorkbenchHomePlugin  plugin, String key){
    	
    }
    
    public static void beforeF7Select(EMRWorkbenchHomePlugin plugin, BeforeF7SelectEvent evt) {
        String key = ((BasedataEdit) evt.getSource()).getKey();
        // 1. 模型
        if (MODEL.equals(key)) {
            // Only the model field gets its picker parameters adjusted by ModelListHelper, using a
            // context built from this view.
            ModelListHelper.handleModelShowParam((ListShowParameter) evt.getFormShowParameter(), ModelListHelper.createModelF7Ctx(plugin.getView()));
        }
    }

    public static void propertyChanged(EMRWorkbenchHomePlugin plugin, PropertyChangedArgs e) {
    	 String name = e.getProperty().getName();
        switch (name) {
            case "model":        // 模型切换
            	// Uses the new value of the first entry in the change set.
            	updateModel(plugin, e.getChangeSet()[0].getNewValue());
                break;
        }
    }

    /**
     * 当前模型ID
     */
    public static Long getModel(EMRWorkbenchHomePlugin plugin, boolean showKizExption){
    	Long modelId = null;
    	Object val = plugin.getView().getModel().getValue(MODEL);
    	modelId = FormHelper.getFormControlValueLong(val);
    	// With showKizExption false the result may be null or invalid; with true an invalid id
    	// throws KDBizException carrying a user-facing message.
    	if (showKizExption) {
    		if (!LongUtil.isvalidLong(modelId)) {
    			throw new KDBizException(ResManager.loadKDString("不存在任何体系，请先新增体系。", "EMRWorkbenchHomePlugin_6", "epm-emr-formplugin", new Object[0]));
    		}
    	}
    	return modelId; 
    }
    
    /**
	 * 初始化体系加载
	 * @param plugin
	 */
	public static void initModel(EMRWorkbenchHomePlugin  plugin) {

		// 获取默认的 体系, model
		Long modelId = null;
		if (IDUtils.isNull(modelId)) {
			UserMemoryBean bean = plugin.afterCreateNewDataWithUserMemory();
			// A remembered id of 0 counts as no remembered model.
			if ((bean != null) && (bean.getModelId() != 0L)) {
				modelId = bean.getModelId();
			}
		}
		// 默认取一个有权限的模型
		if (IDUtils.isNull(modelId)) {
			// Used only when no remembered model is found; its context is the same one used for
			// the model picker.
			modelId = UserQuerySelectHelper.getRandomModelId(ModelListHelper.createModelF7Ctx(plugin.getView()));
		}
		if (IDUtils.isNull(modelId)) {
			plugin.getView().showTipNotification(
					ResManager.loadKDString("不存在任何体系，请先新增体系。", "EmrModelDataQueryAnalysisPlugin_17",
							"epm-emr-formplugin", new Object[0]));
		} else {
			setModel(plugin, modelId);
		}
	}
	
	/**
	 * 切换体系
	 *
	 * @param plugin
	 * @param newValue
	 */
	public static void updateModel(EMRWorkbenchHomePlugin plugin, Object newValue){
		Long modelId = null;
        // A Long is used directly and a DynamicObject gives its id; any other value, including
        // null, leaves modelId null, so setModel clears the field.
        if (newValue instanceof Long) {
            modelId = (Long) newValue;
        } else if (newValue instanceof DynamicObject) {
        	modelId = ((DynamicObject) newValue).getLong("id");
        }
		
		setModel(plugin, modelId);
	}

	/**
	 * 设置模型，支持无效模型切换
	 * 分类树自动选择第一个根节点，并且刷新右侧列表和刷新详情页面
	 * @param plugin
	 * @param modelId
	 */
	public static void setModel(EMRWorkbenchHomePlugin  plugin, Long modelId) {
		if (LongUtil.isvalidLong(modelId)) {
            plugin.getView().getModel().setValue(MODEL, modelId);
        } else {
        	plugin.getView().getModel().setValue(MODEL, null);
        }
		// A null focus makes initCatelog select the first root and refresh the tab page for it.
		HomeCatelogAreaHelper.initCatelog(plugin, null);
	}
	
	
}
