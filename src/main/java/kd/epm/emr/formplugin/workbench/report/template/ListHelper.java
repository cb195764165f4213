/*
 * Wires the template query list plugin's bill list and model field to the plugin's handlers, and
 * keeps the selected model, the catalog tree and the bill list in step. A model choice comes from
 * initModel at startup or from a change of the model field. Either way it goes through setModel,
 * which writes the model value and rebuilds the tree through TreeViewHelper.initCatelog.
 * initCatelog then calls refreshBillList to filter the list by that model. getModel reads the
 * model field whether it holds a Long or a DynamicObject.
 */
package kd.epm.emr.formplugin.workbench.report.template;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.report.helper.OpenReportEditHelper;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.formplugin.workbench.report.EmrTemplateQueryListPlugin;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;

/**
 * 列表部分处理
 */
public class ListHelper {

	protected static final String MODEL = "model";
	protected static final String BILLLIST = "billlistap";

	/**
	 * Routes the bill list's filter, hyperlink and row double-click events to the plugin, so the
	 * plugin must implement those listeners.
	 */
	public static void initialize(EmrTemplateQueryListPlugin plugin) {
		BillList billList = ((BillList) plugin.getControl(BILLLIST));
		// 设置过滤监听
		billList.addSetFilterListener(plugin::setFilter);
		// 超链点击事件监听
		billList.addHyperClickListener(plugin);
		// 列表双击事件监听
		billList.addListRowDoubleClickListener(plugin);
	}

	/**
	 * Lets the plugin adjust the model field's F7 selection through its beforeF7Select method.
	 */
	public static void registerListener(EmrTemplateQueryListPlugin plugin) {
		BasedataEdit modelEdit = (BasedataEdit) plugin.getControl(MODEL);
		modelEdit.addBeforeF7SelectListener(plugin::beforeF7Select);

	}

	/**
	 * On a model change, reads the new value back and applies it with resetFocus true, so the tree
	 * is rebuilt with focus on its first root.
	 */
	public static void propertyChanged(EmrTemplateQueryListPlugin plugin, PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		switch (name) {
		case MODEL:
			setModel(plugin, FormHelper.getFormControlValueLong(getModel(plugin, false)), true);
			break;
		}
	}

	/**
	 * Tries the model from user memory first, then any model from the model F7 context; if both
	 * give nothing, shows a tip and leaves the field untouched.
	 */
	public static void initModel(EmrTemplateQueryListPlugin plugin) {
		// 初始化模型：优先取用户记忆的模型，否则任取一个
		Long modelId = null;
		if (IDUtils.isNull(modelId)) {
			UserMemoryBean bean = plugin.afterCreateNewDataWithUserMemory();
			// A remembered model id of 0 is treated as no model.
			if (bean != null && bean.getModelId() != 0l) {
				modelId = bean.getModelId();
			}
		}

		if (IDUtils.isNull(modelId)) {
			modelId = UserQuerySelectHelper.getRandomModelId(ModelListHelper.createModelF7Ctx(plugin.getView()));
		}

		if (IDUtils.isNull(modelId)) {
			plugin.getView()
					.showTipNotification(ResManager.loadKDString("不存在任何体系，请先新增体系。", "TempQueryPluginOperationHelper_1", "epm-emr-formplugin", new Object[0]));
		} else {
			setModel(plugin, modelId, true);
		}

	}

	/**
	 * An invalid id is stored as null. With resetFocus true the tree gets a null focus id and
	 * falls back to its first root; with false it reuses the focus node id cached in the page
	 * cache.
	 */
	public static void setModel(EmrTemplateQueryListPlugin plugin, Long modelId, Boolean resetFocus) {
		if (LongUtil.isvalidLong(modelId)) {
			plugin.getView().getModel().setValue(MODEL, modelId);
		} else {
			plugin.getView().getModel().setValue(MODEL, null);
		}
		// 初始化目录树
		if (resetFocus)
			TreeViewHelper.initCatelog(plugin, null);
		else
			TreeViewHelper.initCatelog(plugin, TreeViewHelper.getFocusNode(plugin).toString());
	}

	/**
	 * Returns null when the field is empty or holds another type; with showKizExption set, an
	 * invalid id throws KDBizException with the same message initModel shows.
	 */
	public static Long getModel(EmrTemplateQueryListPlugin plugin, boolean showKizExption) {
		Long modelId = null;
		Object val = plugin.getView().getModel().getValue(MODEL);
		if (val instanceof Long)
			modelId = (Long) val;
		else if (val instanceof DynamicObject)
			modelId = (((DynamicObject) val).getLong("id"));
		if (showKizExption && (!LongUtil.isvalidLong(modelId))) {
			throw new KDBizException(ResManager.loadKDString("不存在任何体系，请先新增体系。", "TempQueryPluginOperationHelper_1", "epm-emr-formplugin", new Object[0]));
		}
		return modelId;
	}

	public static void refreshBillList(EmrTemplateQueryListPlugin plugin, Long modelId) {
		BillList billList = ((BillList) plugin.getControl(BILLLIST));
		// Selection is cleared so rows chosen under the previous model or catalog do not stay
		// selected.
		billList.clearSelection();
		billList.setOrderBy(OpenReportEditHelper.getListEntryOrderBy(true));// 设置排序
		// 设置过滤条件
		FilterParameter fp = new FilterParameter();
		// Each call replaces the list's filter parameter with a single filter on model equal to
		// modelId.
		fp.setFilter(new QFilter("model", "=", modelId));
		billList.setQueryFilterParameter(fp);
		// While the plugin reports it is initialising, the filter and order are only set and no
		// refresh is requested.
		if (!plugin.getIsInit()) {
			billList.refresh();// 会根据过滤条件刷新列表
		}
	}

}
