/*
 * Drives the list of articulation-check formula records ("emr_artcheck") for the current model,
 * business model and report scheme. setFilter adds the result of getQFilter, which is cached per
 * thread until a tree node is clicked. Building that filter also loads template names and
 * formula-to-template links, which packageData uses to fill an empty template-name cell. Toolbar
 * items create, delete (after a confirm), enable, disable, copy, export and import formulas, and a
 * row hyperlink opens the main edit page. Child forms report back through closedCallBack: the
 * base-info form's return data opens the main page, and any form closed with RefreshKey reloads
 * the list.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaModel;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKFormulaStatusEnum;
import kd.epm.emr.business.rules.articulationcheck.export.ArticulationCheckExcelExportHelper;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckHelper;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.member.f7.F7TreeUtils;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.CodeRuleUtil;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.OpenStyleUtil;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**   
 * 动态表单插件
 * 公式勾稽规则列表插件
 * <br></br>入口
 */
public class ArticulationCheckListPlugin extends ArticulationCheckBaseListPlugin {

    /**
     * Action id given to the close callbacks of the main edit page and the import form;
     * closedCallBack reloads the list whenever a form closes with this id.
     */
    private static final String RefreshKey = "research";
    private static final String SETID2TEMPIDS = "setId2tempIds";
    /**
     * Maps a template id to the "number-name" label of the version-1 template in the same group;
     * it is filled once by initTemDatas and is the fallback in getMultiTempName.
     */
    private Map<String, String> tempId2Names = new HashMap<>();

    /**
     * Maps a template id to the "number-name" label of the highest-version enabled template in its
     * group; getMultiTempName prefers this label over tempId2Names.
     */
    private Map<String, String> tempId2LastNames = new HashMap<>();
    /**
     * Maps a formula id (FID) to the template ids (FBASEDATAID) linked to it; initSetId2TemIds
     * merges rows into it on every call and never clears it.
     */
    private Map<String, Set<String>> setId2tempIds = new HashMap<>();
    /**
     * Extra conditions for the formula query in initSetId2TemIds; each call of that method inserts
     * the model filter at index 0 before the query.
     */
    private List<QFilter> billlistFilter = new ArrayList<>();

    /**
     * These four getters give the localized operation names that are passed to writeOperationLog
     * for delete, enable, view and disable entries.
     */
    private String getOperationDel(){
        return ResManager.loadKDString("删除", "ArticulationCheckListPlugin_10", "epm-emr-formplugin", new Object[0]);
    }

    private String getOperationEnable(){
        return ResManager.loadKDString("启用", "ArticulationCheckListPlugin_9", "epm-emr-formplugin", new Object[0]);
    }

    private String getOperationView(){
        return ResManager.loadKDString("查看", "ArticulationCheckListPlugin_14", "epm-emr-formplugin", new Object[0]);
    }

    private String getOperationDisable(){
        return ResManager.loadKDString("禁用", "ArticulationCheckListPlugin_13", "epm-emr-formplugin", new Object[0]);
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The list is limited to the current model and to getQFilter's result, which may be the
        // always-false filter, so no rows show until a business model, a report scheme and a
        // template node are set.
        e.getQFilters().add(new QFilter("model","=",getModelId()).and(getQFilter()));
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        // Only column cells are handled; an empty template-name cell is filled with the
        // comma-joined names from getMultiTempName for the row's id, and other cells keep the base
        // formatting.
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("multitemplate.name".equals(key)) {
                if (StringUtils.isEmpty(e.getRowData().getString("multitemplate.name"))) {
                    e.setFormatValue(getMultiTempName(e.getRowData().getString("id")));
                }
            }
        }
    }

    @Override
    public void  billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        // The focused row is loaded as a full record, and pageId is this page id with the formula
        // id appended, so each formula gets at most one main-page tab.
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(list.getFocusRowPkId(), "emr_artcheck");
        IFormView mainPageView = getView().getMainView();
        String pageId = getView().getPageId() + dy.getLong("id");
        IFormView parentView = getView().getParentView();
        // A new main page opens when there is no main view or no open view has this pageId;
        // otherwise the existing tab is activated instead.
        if (mainPageView == null || mainPageView.getView(pageId) == null) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setPageId(pageId);
            // The formula goes to the main page as an edit-mode ChkFormulaModel, serialized under
            // "checkmodel", together with the model, business model and report scheme ids.
            ChkFormulaModel cm = new ChkFormulaModel();
            cm.setEdit(true);
            cm.loadDynaObj2Model(dy);
            Map<String,Object> params = new HashMap<>();
            params.put("KEY_MODEL_ID",getModelId());
            params.put("checkmodel", toByteSerialized(cm));
            params.put("pageId",getView().getPageId());    //父界面的id
            params.put("businessmodel_id",getModelValue("businessmodel_id"));
            params.put("rptscheme_id",getModelValue("rptscheme_id"));
            formShowParameter.setFormId("emr_artcheck_mainpage");
            formShowParameter.setCustomParams(params);
            // The tab opens on the parent view when one exists, else on this view, and uses this
            // form's app id.
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, parentView!=null?parentView:getView(), getView().getFormShowParameter().getAppId());
            CloseCallBack closeCallBack = new CloseCallBack(this,RefreshKey);
            formShowParameter.setCloseCallBack(closeCallBack);
            // With no parent view the form opens from this view; otherwise it opens from the
            // parent, with the parent page and form ids set, and sendFormAction is then called
            // with the parent view.
            if(parentView == null) {
                getView().showForm(formShowParameter);
            }else {
                formShowParameter.setParentPageId(parentView.getPageId());
                formShowParameter.setParentFormId(parentView.getEntityId());
                parentView.showForm(formShowParameter);
                getView().sendFormAction(parentView);
            }

        } else {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            getView().sendFormAction(childFormView);
        }

        // Number and name are queried again for the "view" log entry, and the default hyperlink
        // handling is cancelled so only this page opens.
        Object chkSettingId = list.getFocusRowPkId();
        DynamicObject chkSetting = QueryServiceHelper.queryOne("emr_artcheck","number,name", new QFilter[]{new QFilter("id","=",chkSettingId)});
        writeOperationLog(getOperationView(), chkSetting.getString("number"), chkSetting.getString("name"), getOperationStstusSuccess());
        args.setCancel(true);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
    }

    /**
     * For each linked template id, the latest-version label is used when it is non-empty, else the
     * version-1 label when present. The labels go into a HashSet, so ids from one group collapse
     * to one name and the join order is not fixed. For example, ids t1 and t2 in a group labelled
     * "A-Inc" give "A-Inc". A formula with no links gives "".
     */
    private String getMultiTempName(String formulaId) {
        Set<String> ids = setId2tempIds.get(formulaId);
        Set<String> names = new HashSet<String>();
        if (ids == null) {
            return "";
        }
        for (String id : ids) {
            String name = tempId2LastNames.get(id);
            if (!StringUtils.isEmpty(name)) {
                names.add(tempId2LastNames.get(id));
            } else {
                name = tempId2Names.get(id);
                if (name != null) {
                    names.add(tempId2Names.get(id));
                }
            }
        }
        return String.join(",", names);
    }

    /**
     * Both name maps are loaded only while they are empty, so they are built once per plugin
     * instance; the formula-to-template links are reloaded on every call.
     */
    private void initTemDatas() {
        QFilter modelFilter = new QFilter("model", "=", getModelId());   //获取体系
        QFilter statusFilter = new QFilter("status", "=", "1");
        QFilter firstVersionFilter = new QFilter("versionnumber", "=", 1);
        // 获取最新版本的数据
        if (tempId2LastNames.isEmpty()) {
            // The rows are sorted by versionnumber descending, and putIfAbsent keeps the first row
            // seen for each group, which is its highest version. Every template id in that group
            // then maps to that label. For example, a group with version 3 "B-New" and version 1
            // "B-Old" maps both ids to "B-New". Only rows with status "1" are read.
            DynamicObjectCollection doc = QueryServiceHelper.query("emr_templateentity", "id,number,name,group", new QFilter[]{modelFilter, statusFilter}, "versionnumber desc");
            HashMap<Long,String> hash = new HashMap<>();
            doc.forEach(d->hash.putIfAbsent(d.getLong("group"),d.getString("number")+"-"+d.getString("name")));
            for (DynamicObject obj : doc) {
                tempId2LastNames.put(obj.getString("id"), hash.get(obj.getLong("group")));
            }
        }
        // 获取初始版本的数据
        if (tempId2Names.isEmpty()) {
            // Only version-1 rows are read, with no status condition, so ids of later versions are
            // absent from tempId2Names, and each version-1 id maps to its group's label.
            DynamicObjectCollection doc = QueryServiceHelper.query("emr_templateentity", "id,number,name,group", new QFilter[]{modelFilter, firstVersionFilter});
            HashMap<Long,String> hash = new HashMap<>();
            doc.forEach(d->hash.putIfAbsent(d.getLong("group"),d.getString("number")+"-"+d.getString("name")));
            for (DynamicObject obj : doc) {
                tempId2Names.put(obj.getString("id"), hash.get(obj.getLong("group")));
            }
        }
        initSetId2TemIds(modelFilter);
    }


    private void initSetId2TemIds(QFilter modelFilter) {
        billlistFilter.add(0,modelFilter);
        // Formula ids are found through the model filter plus any conditions in billlistFilter;
        // their template links are then read from the link table on the "epm" route.
        DynamicObjectCollection doc = QueryServiceHelper.query("emr_artcheck", "id",  billlistFilter.toArray(new QFilter[0]));
        // 如果不过滤模型，以下sql就需要去掉模型过滤，因为获取的公式id是所有模型的，这里就没有任何意义。
        Set<Long> ids = new HashSet<Long>();
        for (DynamicObject obj : doc) {
            ids.add(obj.getLong("id"));
        }
        // With no matching formula the method returns before building the IN query, and
        // setId2tempIds keeps whatever it already holds.
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("SELECT FID,FBASEDATAID FROM T_EMR_ARTCHECK_TPL WHERE");
        sqlBuilder.appendIn("FID", ids.toArray(new Long[0]));
        DBRoute BCM_DB_Router = DBRoute.of("epm");
        DataSet dataset=DB.queryDataSet("CheckUpChkListPlugin.initSetId2TemIds", BCM_DB_Router, sqlBuilder);
        // The DataSet is closed in the finally block, so it is released even if reading a row
        // throws.
        try{
        if (dataset != null) {
            while (dataset.hasNext()) {
                Row dataRow = dataset.next();
                String fid = dataRow.getString("FID");
                String fbasedataid = dataRow.getString("FBASEDATAID");
                // Rows sharing an FID are merged into one set, so a repeated link pair is stored
                // once.
                if (setId2tempIds.get(fid) == null) {
                    Set<String> tempIds = new HashSet<String>();
                    tempIds.add(fbasedataid);
                    setId2tempIds.put(fid, tempIds);
                } else {
                    setId2tempIds.get(fid).add(fbasedataid);
                }
            }
        }
        }finally{
        if (dataset != null) {
            dataset.close();
        }
        }
    }

    @Override
	public void itemClick(ItemClickEvent evt) {
	    super.itemClick(evt);
	    String key = evt.getItemKey();
	    // When the page cache holds "tempTabInfo", its JSON is read back into tempTabInfo before
	    // any toolbar item is handled.
	    if (getPageCache().get("tempTabInfo") != null){
	        tempTabInfo = SerializationUtils.fromJsonString(getPageCache().get("tempTabInfo"), TabInfo.class);
        }
        BillList billList = this.getControl("billlistap");

		switch (key) {
		
		case "bar_new":
		    showBaseInfo();
			break;
		case "bar_delete":

			// Delete only asks for confirmation here; the records are removed in confirmCallBack
			// under the id "comfirm_delete" when the user answers Yes.
			ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
			if (listSelectedRows.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "CheckUpChkListPlugin_8", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			getView().showConfirm(String.format(ResManager.loadKDString("已选择%s条，是否删除选择的数据？", "CheckUpChkListPlugin_9",
					"fi-bcm-formplugin", new Object[0]), listSelectedRows.size()), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("comfirm_delete", this));
			break;
		case "bar_enable":
			// Enable and disable both call updateFormulaStatus with the enum index and then
			// refresh the list whatever the outcome.
			updateFormulaStatus(CHKFormulaStatusEnum.enable.getIndex());
			refresh();
			break;
		case "bar_disable":
			updateFormulaStatus(CHKFormulaStatusEnum.disable.getIndex());
			refresh();
			break;
		case "bar_refresh":
            // Refresh rebuilds the left template tree before it reloads the list.
            initLeftTree();
		    refresh();
		    break;
        case "bar_copy":
            // getSelectRowIds throws a business exception when no row is selected, so in that case
            // nothing is copied and no refresh runs.
            List<Long> selectRowIds = getSelectRowIds();
            copySetting(selectRowIds);
            refresh();
            break;
        case "btn_export":
            ListSelectedRowCollection doc = billList.getSelectedRows();
            // With no selection, export covers every setting of the current model, business model
            // and report scheme; otherwise it covers only the selected primary keys. An export log
            // entry is written either way.
            if (doc.isEmpty()) {
                DynamicObjectCollection query = ArticulationCheckHelper.getAllSetting(getModelId(), (Long)getModelValue("businessmodel_id") ,(Long)getModelValue("rptscheme_id"));
                ArticulationCheckExcelExportHelper.downloadExcel(getView(), getModelId(), query.stream().map(d->d.get("id")).toArray());
            } else {
                Object[] pks = doc.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
                ArticulationCheckExcelExportHelper.downloadExcel(getView(), getModelId(), pks);
            }
            writeLog((IOperationTypeInfo) OperationTypeEnum.EXPORT, OperationMsgUtil.getSucStatus());
            break;
        case "btn_import":
            importArticulationCheck();
            break;
		default:
			break;
		}
	    
	}

    private void importArticulationCheck() {
        // A model id of 0 counts as no model. The model, business model and report scheme are
        // checked in that order, and the method stops at the first missing one with a tip.
        if (getModelId() == 0) {
            getView().showTipNotification(ResManager.loadKDString("体系不能为空。", "ArticulationCheckListPlugin_5", "epm-emr-formplugin", new Object[0]));
            return;
        }
        if (getModelValue("businessmodel") == null) {
            getView().showTipNotification(ResManager.loadKDString("业务模型不能为空。", "ArticulationCheckListPlugin_6", "epm-emr-formplugin", new Object[0]));
            return;
        }
        if (getModelValue("rptscheme") == null) {
            getView().showTipNotification(ResManager.loadKDString("编报方案不能为空。", "ArticulationCheckListPlugin_7", "epm-emr-formplugin", new Object[0]));
            return;
        }
        // The import form whose id getMetaDataEntity returns for "epbs_import" opens as a modal,
        // with its form config and ArticulationCheckImportPlugin attached. Its close callback uses
        // RefreshKey, so the list reloads after an import.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(getMetaDataEntity(getView(), "epbs_import"));
        showParameter.setCaption(ResManager.loadKDString("勾稽规则导入", "ArticulationCheckListPlugin_8", "epm-emr-formplugin", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("modelId", getModelId());
        showParameter.setCustomParam("businessmodel_id", getModelValue("businessmodel_id"));
        showParameter.setCustomParam("rptscheme_id", getModelValue("rptscheme_id"));
        FormConfig formConfig = FormMetadataCache.getFormConfig(getMetaDataEntity(getView(),"epbs_import"));
        showParameter.setFormConfig(formConfig);
        String pluginClassName = ArticulationCheckImportPlugin.class.getName();
        if (kd.epm.epbs.common.util.StringUtils.isNotEmpty(pluginClassName)) {
            showParameter.addCustPlugin(pluginClassName);
            CloseCallBack callBack = new CloseCallBack(getPlugin(), RefreshKey);
            showParameter.setCloseCallBack(callBack);
            getView().showForm(showParameter);
        }
    }


    //复制选中公式
    private void copySetting(List<Long> selectRowIds) {
        // Each loaded record is cloned with OrmUtils.clone and then gets a fresh code-rule number,
        // the current user as creator and modifier, the current time, and a description naming the
        // source number. The new numbers are joined for the log, for example "A002,A003".
        DynamicObject[] dys = BusinessDataServiceHelper.load(selectRowIds.toArray(), BusinessDataServiceHelper.newDynamicObject("emr_artcheck").getDynamicObjectType());
        DynamicObject[] copyDy = new DynamicObject[dys.length];
        StringJoiner stringJoiner = new StringJoiner(",");
        for (int i = 0; i < dys.length; i++) {
            copyDy[i] = (DynamicObject) OrmUtils.clone((Object) dys[i], false, true);
            copyDy[i].set("number", CodeRuleUtil.getCodeRuleNumber("emr_artcheck", "createtime"));
            copyDy[i].set("creator", RequestContext.get().getCurrUserId());
            copyDy[i].set("modifier", RequestContext.get().getCurrUserId());
            copyDy[i].set("createtime", TimeServiceHelper.now());
            copyDy[i].set("modifytime", TimeServiceHelper.now());
            copyDy[i].set("description", String.format(ResManager.loadKDString("从勾稽规则编码为 %s 复制。", "ArticulationCheckListPlugin_0", "epm-emr-formplugin", new Object[0]), dys[i].getString("number")));
            stringJoiner.add(copyDy[i].getString("number"));
        }
        // All copies are saved in one call, and only then are the copy log and the success notice
        // issued.
        SaveServiceHelper.save(copyDy);
        writeLog((IOperationTypeInfo) OperationTypeEnum.COPY, OperationMsgUtil.getCopySucWithNumber(stringJoiner.toString()));
        getView().showSuccessNotification(ResManager.loadKDString("复制成功。", "ArticulationCheckListPlugin_1", "epm-emr-formplugin", new Object[0]));
    }



    private void refresh() {
        refreshBillList();
    }

    @Override
    public void handleDys(DynamicObject[] dys) {
        // The array is sorted in place by number using string order, so "10" comes before "9".
        Arrays.sort(dys, Comparator.comparing(o -> o.getString("number")));
    }

    private void showBaseInfo() {
        // A report scheme is required. The base-info form gets this page's custom params plus a
        // new model from initChkFormulaModel, the cached template group ids, and the focused tree
        // node as "multitemplate". Its close id "emr_artcheck_baseinfo" is handled in
        // closedCallBack.
        if(getModelValue("rptscheme")==null){
            getView().showTipNotification(ResManager.loadKDString("请选择编报方案。", "EmrAdjustTreeBottomPlugin_2", "epm-emr-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("emr_artcheck_baseinfo");
        formShowParameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
        ChkFormulaModel model = initChkFormulaModel();
        formShowParameter.setCustomParam("checkmodel", toByteSerialized(model));
        formShowParameter.setCustomParam("KEY_MODEL_ID",getModelId());
        formShowParameter.setCustomParam("templatgroupids", getPageCache().get("templatgroupids"));
        formShowParameter.setCustomParam("multitemplate", ((TreeView) this.getControl("treeviewap")).getTreeState().getFocusNodeId());
        formShowParameter.setCustomParam("businessmodel_id",getModelValue("businessmodel_id"));
        formShowParameter.setCaption(ResManager.loadKDString("勾稽关系基本信息", "CheckUpChkListPlugin_17", "fi-bcm-formplugin", new Object[0]));
        CloseCallBack cb = new CloseCallBack(this, "emr_artcheck_baseinfo");
        formShowParameter.setCloseCallBack(cb);
        getView().showForm(formShowParameter);
    }

    @NotNull
    private ChkFormulaModel initChkFormulaModel() {
        ChkFormulaModel model = new ChkFormulaModel();
        // The new model's number comes from the "emr_artcheck" code rule, and it carries the
        // current model, business model and report scheme ids.
        model.setNumber(CodeRuleUtil.getCodeRuleNumber("emr_artcheck", "createtime"));
        model.setModelId(getModelId());
        model.setBusinessModel((Long)getModelValue("businessmodel_id"));
        model.setReportScheme((Long)getModelValue("rptscheme_id"));
        return model;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public UserMemoryBean initUserMemoryBean() {
        UserMemoryBean userMemoryBean = super.initUserMemoryBean();
        userMemoryBean.getProp().setF7Fields(Arrays.asList(new String[]{"businessmodel", "rptscheme"}));
        return userMemoryBean;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("emr_artcheck_baseinfo".equals(closedCallBackEvent.getActionId())) {
            // Null return data from the base-info form means nothing is opened.
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            // The returned model gets the page's current business model and report scheme before
            // it is serialized into the main page, which opens in a new tab with RefreshKey as its
            // close id.
            ChkFormulaModel checkModel = (ChkFormulaModel) deSerializedBytes((String) closedCallBackEvent.getReturnData());
            FormShowParameter formShowParameter = new FormShowParameter();
            OpenStyleUtil.setRightOpenStyle4MainNewTabPage(formShowParameter, getView(),getBizAppId());
            formShowParameter.setFormId("emr_artcheck_mainpage");
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            formShowParameter.setCustomParam("businessmodel_id", getModelValue("businessmodel_id"));
            checkModel.setBusinessModel((Long)getModelValue("businessmodel_id"));
            checkModel.setReportScheme((Long)getModelValue("rptscheme_id"));
            formShowParameter.setCustomParam("rptscheme_id", getModelValue("rptscheme_id"));
            formShowParameter.setCustomParam("checkmodel", toByteSerialized(checkModel));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, RefreshKey));
            getView().showForm(formShowParameter);
        }
        // The two checks are independent, so a main page or import form closed with RefreshKey
        // only triggers a refresh.
        if (RefreshKey.equals(closedCallBackEvent.getActionId())) {
            refresh();
        }
    }


    public void updateFormulaStatus(String status) {
        // data holds number and name for the log entries, which are read by position, one per
        // loaded record, before the save.
        DynamicObject[] data = getSelectedData();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection dys = billList.getSelectedRows();
        // With no selected row the method stops with a tip and changes nothing.
        if (dys==null || dys.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择具体行。", "CheckUpChkListPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Set<Object> ids = new HashSet<>();
        for (ListSelectedRow selectedRow : ((BillList) this.getControl("billlistap")).getSelectedRows()) {
            ids.add(selectedRow.getPrimaryKeyValue());
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", ids);
        // Only status and modifier are loaded for the selected ids. Each record gets the new
        // status and the current user id, parsed to a long, as modifier.
        DynamicObject[] dos = BusinessDataServiceHelper.load("emr_artcheck", "status,modifier", qfBuilder.toArray());
        for (DynamicObject dy : dos) {
            dy.set("status", status);
            dy.set("modifier",Long.parseLong(RequestContext.get().getUserId()));
        }
        for (int i = 0; i < dos.length; i++) {
            if(CHKFormulaStatusEnum.disable.getIndex().equals(status)){
                writeOperationLog(getOperationDisable(), data[i].getString("number"), data[i].getString("name"), getOperationStstusSuccess());
            }else{
                writeOperationLog(getOperationEnable(), data[i].getString("number"), data[i].getString("name"), getOperationStstusSuccess());
            }
        }
        // If no record loads, a failure tip is shown and nothing is saved.
        if (dos.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("操作失败，所选勾稽公式不是该组织创建。", "CheckUpChkListPlugin_22", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        SaveServiceHelper.save(dos);
        // After the save, the cached template-report map for the current model, business model and
        // report scheme is removed. Fewer loaded records than selected ids gives a partial-success
        // tip; for example, 3 selected and 2 loaded.
        ArticulationCheckServiceHelper.removeTemplateReportMap(getModelId(), (Long)getModelValue("businessmodel_id"), (Long)getModelValue("rptscheme_id"));
        if (dos.length != ids.size()) {
            getView().showTipNotification(ResManager.loadKDString("部分操作成功。不是该组织创建的勾稽公式操作失败。", "CheckUpChkListPlugin_20", "fi-bcm-formplugin", new Object[0]));
        } else {
            getView().showSuccessNotification(CHKFormulaStatusEnum.disable.getIndex().equals(status)  ? ResManager.loadKDString("禁用成功。", "CheckUpChkListPlugin_23", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("启用成功。", "CheckUpChkListPlugin_24", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public void billListOrderBy(BillList billList) {
        // The list is always ordered by number.
        billList.setOrderBy("number");
    }

    @Override
    public QFilter getQFilter() {
        // The built filter is kept in ThreadCache under the class name plus "listfilter", so later
        // calls in the same thread reuse it; treeNodeClick removes it.
        QFilter qFilter = (QFilter) ThreadCache.get(getClass().getName() + "listfilter");
        if(qFilter != null){
            return qFilter;
        }
        // On a cache miss the template data is loaded first. A zero business model, a zero report
        // scheme or no cached "templateActiveId" each return the invalid filter, which is not
        // cached, so the next call tries again.
        initTemDatas();
        long businessId = (long)getModelValue("businessmodel_id");
        if (businessId == 0) {
            return getInvalidFilter();
        }
        long rptId = (long)getModelValue("rptscheme_id");
        if (rptId == 0) {
            return getInvalidFilter();
        }
        String nodeId = getPageCache().get("templateActiveId");
        if (nodeId == null) {
            return getInvalidFilter();
        }
        // The filter matches the business model and report scheme. When the active node is found
        // in the cached "template_tree", it also limits multitemplate.fbasedataid to that node and
        // all its descendants; for example, node 5 with children 6 and 7 gives (5,6,7).
        QFilter filter = new QFilter("businessmodel","=",businessId).and("reportscheme","=",rptId);
        TreeNode cacheTreeNodeData = F7TreeUtils.getCacheTreeNodeData(getPageCache(), "template_tree");
        TreeNode treeNode = getTreeNode(cacheTreeNodeData, nodeId);
        List<String> list = new ArrayList<String>(10);
        if (treeNode != null) {
            addChildren(treeNode, list);
        }
        // If the node is not found, the list is empty and only the business model and report
        // scheme conditions apply.
        if (!list.isEmpty()) {
            filter.and("multitemplate.fbasedataid", "in", LongUtil.toLongList(list));
        }
        ThreadCache.put(getClass().getName() + "listfilter",filter);
        return filter;
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Clearing model or domain is undone by restoring the old value between beginInit and
        // endInit. Every property change then runs the base handling and rebuilds the left tree.
        if (("model".equals(key) || "domain".equals(key)) && (e.getChangeSet()[0].getNewValue() == null)) {
            getModel().beginInit();
            getModel().setValue(key, e.getChangeSet()[0].getOldValue());
            getModel().endInit();
        }
        super.propertyChanged(e);
        initLeftTree();
    }

    private DynamicObject[] getSelectedData() {
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection lsc = list.getSelectedRows();
        ArrayList<Object> selectedIds = new ArrayList<>();
        for (ListSelectedRow lr : lsc){
            selectedIds.add(lr.getPrimaryKeyValue());
        }
        // Id, number and name are queried for the selected keys, and the rows come back in query
        // order.
        DynamicObjectCollection con = QueryServiceHelper.query("emr_artcheck", "id,number,name", new QFilter("id", "in", selectedIds).toArray());
        return con.toArray(new DynamicObject[0]);
    }



    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce){
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        int result = mbce.getResult().getValue();
        switch (callBackId) {
            // Only this callback id with a Yes answer does anything. The selected keys are queried
            // again, so only records that still exist are deleted and counted.
            case "comfirm_delete":
                if (result == MessageBoxResult.Yes.getValue()) {
                    BillList billList = this.getControl("billlistap");
                    Object[] listSelectedRows = billList.getSelectedRows().getPrimaryKeyValues();
                    QFilter settingFilter = new QFilter("id", "in", listSelectedRows);
                    DynamicObjectCollection setting = QueryServiceHelper.query("emr_artcheck", "id,number,name", new QFilter[]{settingFilter});
                    List<Long> deleteIds = new ArrayList<>(setting.size());
                    setting.forEach(s->deleteIds.add(s.getLong("id")));
                    if(!deleteIds.isEmpty()) {
                        // Both deletes and the map removal share one transaction. On an exception
                        // it is marked for rollback, so neither entity is partly deleted. The
                        // exception is then rethrown, so nothing is logged or reported as deleted.
                        try (TXHandle tx = TX.required("deleteArtCheck")) {
                            try {
                                DeleteServiceHelper.delete("emr_artcheck", (new QFBuilder("id", "in", deleteIds)).toArray());
                                // The report links of the deleted formulas are removed through
                                // their artcheck field, and then the template-report map for the
                                // current selections is cleared.
                                DeleteServiceHelper.delete("emr_artcheckrpt", (new QFBuilder("artcheck", "in", deleteIds)).toArray());
                                ArticulationCheckServiceHelper.removeTemplateReportMap(getModelId(), (Long)getModelValue("businessmodel_id"), (Long)getModelValue("rptscheme_id"));
                            } catch (Exception ex) {
                                tx.markRollback();
                                // Checked exceptions are wrapped in a KDBizException that carries
                                // the same message.
                                throw ex instanceof RuntimeException ? (RuntimeException) ex : new KDBizException(ex.getMessage());
                            }
                        }
                        // One delete log entry is written for each found record, once the
                        // transaction block has finished.
                        for (DynamicObject set:setting) {
                            writeOperationLog(getOperationDel(), set.getString("number"), set.getString("name"), getOperationStstusSuccess());
                        }
                    }
                    // The list is refreshed before the result tip. No found record gives a failure
                    // tip, and fewer found than selected gives the partial tip; for example, 4
                    // selected and 3 found.
                    refreshBillList();
                    if (deleteIds.isEmpty()) {
                        getView().showTipNotification(ResManager.loadKDString("操作失败，所选勾稽公式不是该组织创建。", "CheckUpChkListPlugin_22", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        if (deleteIds.size() != listSelectedRows.length) {
                            getView().showTipNotification(ResManager.loadKDString("部分操作成功。不是该组织创建的勾稽公式操作失败。", "CheckUpChkListPlugin_20", "fi-bcm-formplugin", new Object[0]));
                        } else {
                            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CheckUpChkListPlugin_21", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // The cached list filter is dropped before the base handling, so the next getQFilter
        // builds a filter for the newly clicked node.
        ThreadCache.remove(getClass().getName() + "listfilter");
        super.treeNodeClick(evt);
    }
    @Override
    protected void initComboField() {
    }
    private QFilter getInvalidFilter() {
        // Compares the constant "1" with -1, a condition no row meets, so the list shows nothing
        // until the required selections exist.
        return new QFilter("1", "=", -1);
    }

    /**
     * Searches the tree depth-first, checking each node before its children, and returns the first
     * node whose id equals targetId, or null if there is none. The recursion goes as deep as the
     * tree.
     */
    private TreeNode getTreeNode(TreeNode root, String targetId) {
        if (Objects.equals(root.getId(), targetId)) {
            return root;
        }
        if (root.getChildren() != null && !root.getChildren().isEmpty()) {
            for (TreeNode child : root.getChildren()) {
                TreeNode node = getTreeNode(child, targetId);
                if (node != null) {
                    return node;
                }
            }
        }
        return null;
    }
    private void addChildren(TreeNode parent, List<String> ids) {
        // Collects the parent's id and then its descendants' ids depth-first, so the list starts
        // with the clicked node.
        ids.add(parent.getId());
        if (parent.getChildren() != null && !parent.getChildren().isEmpty()) {
            for (TreeNode child : parent.getChildren()) {
                addChildren(child, ids);
            }
        }
    }

    private List<Long> getSelectRowIds() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection doc = billList.getSelectedRows();
        if (doc.isEmpty()) {
            // An empty selection throws a business exception instead of returning an empty list.
            throw new KDBizException(ResManager.loadKDString("请选择具体行。", "CheckUpChkListPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow selectedRow : doc) {
            // Each primary key is cast to Long, so the list keys must be Long values.
            ids.add((Long) selectedRow.getPrimaryKeyValue());
        }
        return ids;
    }
}
