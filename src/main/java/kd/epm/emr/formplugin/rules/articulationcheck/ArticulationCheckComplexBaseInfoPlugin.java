/*
 * Runs the edit page of an articulation check. When new data is created, it embeds three child
 * forms (scope, formula and template) and hands each the serialized check model and the ids of the
 * model, business model and report scheme. The check model is held in one field, backed by the big
 * object "checkmodel" in the page cache and seeded from the form's custom parameter of the same
 * name. Child forms call back through receiveMessage, and "saveModel" persists the model by
 * deleting and re-saving it in one transaction. On close, the code-rule number of a never-saved
 * new model is recycled unless a save has set "needRecycleNumber" to "false".
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaModel;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaServiceHelper;
import kd.epm.emr.business.rules.articulationcheck.MultiTemplateModel;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.emr.common.util.CodeRuleUtil;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.business.spi.IPluginProviderService;
import kd.epm.epbs.business.spi.inet.InetConsumerService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

public class ArticulationCheckComplexBaseInfoPlugin extends AbstractEmrBaseFormPlugin implements IPluginProviderService, InetConsumerService {

    /**
     * Memo filled by getChkFormulaModel; once it is set, it is returned without reading the page
     * cache again.
     */
    private ChkFormulaModel articulationCheckModel;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the "toolbarap" toolbar are routed to itemClick below.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Each child form opens into the container named by the first argument, with the same set
        // of custom parameters.
        this.showFormInContainer("scope", "emr_artcheck_scope");
        this.showFormInContainer("formula", "emr_artcheck_formula");
        this.showFormInContainer("template", "emr_artcheck_tpl");
    }

    private void showFormInContainer(String targetPanel, String formNumber) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(targetPanel);
        formShowParameter.setFormId(formNumber);
        formShowParameter.setPageId(InteractivePageUtil.getPageIdAndCache(this.getPageCache(), formNumber));
        // The caller's custom parameters are copied first, and the four keys below are set after
        // the copy, so these keys carry the values given here.
        formShowParameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
        // The model travels as the string from toByteSerialized, which getChkFormulaModel and the
        // child forms turn back with deSerializedBytes.
        formShowParameter.setCustomParam("checkmodel", toByteSerialized(getChkFormulaModel()));
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getFormCustomParam("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("businessmodel_id", this.getFormCustomParam("businessmodel_id"));
        formShowParameter.setCustomParam("rptscheme_id", this.getFormCustomParam("rptscheme_id"));
        this.getView().showForm(formShowParameter);

    }

    /**
     * Looks in three places in order: the field, then the page cache big object, then the form
     * custom parameter. A model found in the custom parameter is also written to the page cache so
     * that later requests find it there. Returns null when none of the three holds a value.
     */
    private ChkFormulaModel getChkFormulaModel() {
        if (this.articulationCheckModel != null) {
            return this.articulationCheckModel;
        }
        String serializedCheckModel = this.getPageCache().getBigObject("checkmodel");
        if (StringUtils.isNotEmpty(serializedCheckModel)) {
            this.articulationCheckModel = (ChkFormulaModel) deSerializedBytes(serializedCheckModel);
            return this.articulationCheckModel;
        }
        Object customParam = this.getFormCustomParam("checkmodel");
        if (Objects.nonNull(customParam)) {
            String customParamSerializedCheckModel = customParam.toString();
            if (StringUtils.isNotEmpty(customParamSerializedCheckModel)) {
                this.articulationCheckModel = (ChkFormulaModel) deSerializedBytes(customParamSerializedCheckModel);
                this.getPageCache().putBigObject("checkmodel", customParamSerializedCheckModel);
            }
        }
        return this.articulationCheckModel;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("bar_save".equals(key)) {
            ChkFormulaModel chkFormulaModel = getChkFormulaModel();
            // The creation time is stamped only for a model that is not yet stored.
            if (!chkFormulaModel.isEdit()) {
                chkFormulaModel.setCreateTime(TimeServiceHelper.now());
            }
            // The scope child form handles "saveModelScope"; the data of its result is taken as
            // the updated model and replaces the cached one.
            EpbsOperationResult result = sendMessage("emr_artcheck_scope", new EpbsContext("saveModelScope", Collections.singletonList(getChkFormulaModel())));
            ChkFormulaServiceHelper.cacheChkFormulaModel(getPageCache(), (ChkFormulaModel) result.getData());
            ChkFormulaServiceHelper.packGetText(getView());
        } else if ("bar_base".equals(key)) {
            showBaseInfo(getChkFormulaModel());
        }
    }

    private void showBaseInfo(ChkFormulaModel model) {
        // cache using pageId
        String pageId = "chkBaseInfo" + "-" + this.getView().getPageId();
        // The page id joins a fixed prefix with this view's page id, so each edit page has at most
        // one base-info dialog. If that dialog is already open, it is activated instead of being
        // opened a second time.
        IFormView baseInfoView = this.getView().getView(pageId);
        if (baseInfoView == null) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setPageId(pageId);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setFormId("emr_artcheck_baseinfo");
            formShowParameter.setCustomParams(getView().getFormShowParameter().getCustomParams());
            formShowParameter.setCustomParam("checkmodel", toByteSerialized(model));
            // The template group ids of the model's report scheme are passed as a JSON string.
            List<Long> templateGroupsIds = ReportSchemeProvider.getSchemeTemplateGroups(model.getReportScheme());
            formShowParameter.setCustomParam("templatgroupids", JSONUtils.toString(templateGroupsIds));
            formShowParameter.setCustomParam("businessmodel_id", model.getBusinessModel());
            // The action id matches the key that closedCallBack checks for this dialog.
            CloseCallBack cb = new CloseCallBack(this, "emr_artcheck_baseinfo");
            formShowParameter.setCloseCallBack(cb);
            this.getView().showForm(formShowParameter);
        } else {
            baseInfoView.activate();
        }
    }

    public EpbsOperationResult receiveMessage(IContext context) {
        // "saveModel" either persists a model or shows a String payload as a tip. "bar_adddim"
        // returns the current model. "addFormula" and "openFormula" are forwarded unchanged to the
        // formula child form. Every other key gets an empty result.
        if ("saveModel".equals(context.getOpKey())) {
            if (context.getData() instanceof ChkFormulaModel) {
                this.saveModelByChkModel((ChkFormulaModel) context.getData());
            } else if (context.getData() instanceof String) {
                getView().showTipNotification(context.getData().toString());
            }
        } else if ("bar_adddim".equals(context.getOpKey())) {
            ChkFormulaModel chkFormulaModel = getChkFormulaModel();
            return new EpbsOperationResult(true, null, chkFormulaModel);
        } else if ("addFormula".equals(context.getOpKey())
                || "openFormula".equals(context.getOpKey())) {
            this.sendMessage("emr_artcheck_formula",
                    new EpbsContext(context.getOpKey(), context.getData()));
        }
        return new EpbsOperationResult();
    }

    /**
     * save model
     *
     * @param model
     */
    private void saveModelByChkModel(ChkFormulaModel model) {
        // 保存主体数据
        DynamicObjectCollection doc = new DynamicObjectCollection();
        List<MultiTemplateModel> multiTemplateModels = model.getMultiTemplate();
        if (CollectionUtils.isNotEmpty(multiTemplateModels)) {
            // Each template becomes a new row of the "multitemplate" entry with a fresh global id.
            // Its "fbasedataid" points to an object of the template's base type, keyed by the
            // template id. The scratch "emr_artcheck" object only supplies the entry row type.
            for (MultiTemplateModel multiTemplateModel : multiTemplateModels) {
                DynamicObject chkSetting = BusinessDataServiceHelper.newDynamicObject("emr_artcheck");
                DynamicObject dynamicObject = new DynamicObject(chkSetting.getDynamicObjectCollection("multitemplate").getDynamicObjectType(), DB.genGlobalLongId());
                long tid = multiTemplateModel.getTempId();
                DynamicObject dybase = new DynamicObject(multiTemplateModel.getBasetype(), tid);
                dynamicObject.set("fbasedataid", dybase);
                doc.add(dynamicObject);
            }
        }
        DynamicObject oo = model.genDynamicObject();
        // The rebuilt collection replaces the entries of the generated object, so the saved rows
        // match the model's template list exactly.
        oo.set("multitemplate", doc);
        oo.set("chkreporttype", model.getChkreportType());
        oo.set("modifier", RequestContext.getOrCreate().getUserId());
        oo.set("modifytime", TimeServiceHelper.now());
        // check number
        this.checkNumber(oo);
        // 事务中保存编辑数据
        try (TXHandle tx = TX.required("emr_artcheck_save")) {
            // checkNumber has already run outside the transaction, so a duplicate number throws
            // before anything is deleted. If the delete or the save throws, the transaction is
            // marked for rollback and the exception is rethrown, which undoes the delete and skips
            // the notice, log and caching below.
            try {
                // 都直接先全部删除,然后再全部添加
                BusinessDataWriter.delete(oo.getDataEntityType(), new Object[]{oo.getPkValue()});
                SaveServiceHelper.save(oo.getDataEntityType(), new Object[]{oo});
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }

        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ArticulationCheckComplexBaseInfoPlugin_2", "epm-emr-formplugin"));
        // The model's edit flag, set in closedCallBack when the record exists, decides between
        // logging an UPDATE and logging an ADD.
        if (model.isEdit()) {
            writeLog(OperationTypeEnum.UPDATE, OperationMsgUtil.getExecuteSucWithNumber(model.getNumber()));
        } else {
            writeLog(OperationTypeEnum.ADD, OperationMsgUtil.getExecuteSucWithNumber(model.getNumber()));
        }
        // 删除业务方案和报表对应关系
        ArticulationCheckServiceHelper.removeTemplateReportMap(model.getModelId(), model.getBusinessModel(), model.getReportScheme());
        cacheChkFormulaModel(model);
        // The number now belongs to a stored record, so beforeClosed must not recycle it.
        getPageCache().put("needRecycleNumber", "false");
    }

    /**
     * Queries "emr_artcheck" for rows with the same model, business model, report scheme and
     * number. A match with a different id means the number is taken. Example: when saving id 5,
     * matches {5} pass and matches {5, 9} throw.
     */
    private void checkNumber(DynamicObject dyn) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", dyn.get("model"));
        qfBuilder.and("businessmodel", "=", dyn.get("businessmodel"));
        qfBuilder.and("reportscheme", "=", dyn.get("reportscheme"));
        qfBuilder.and("number", "=", dyn.get("number"));
        DynamicObjectCollection fl = QueryServiceHelper.query("emr_artcheck", "id", qfBuilder.toArray());
        if (!fl.isEmpty() && fl.stream().anyMatch(f -> f.getLong("id") != dyn.getLong("id"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码“%s”重复。", "ArticulationCheckComplexBaseInfoPlugin_3", "epm-emr-formplugin"), dyn.get("number")));
        }
    }

    /**
     * Writes the slot that getChkFormulaModel reads, but leaves the memo field as it is.
     */
    protected void cacheChkFormulaModel(ChkFormulaModel model) {
        this.getPageCache().putBigObject("checkmodel", toByteSerialized(model));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // Runs only for the base-info dialog, and only when it returned data.
        if ("emr_artcheck_baseinfo".equals(key) && closedCallBackEvent.getReturnData() != null) {
            ChkFormulaModel model = (ChkFormulaModel) this.getReturnData(closedCallBackEvent);
            // 是否为编辑
            if (QueryServiceHelper.exists("emr_artcheck", model.getId())) {
                model.setEdit(true);
            }
            ChkFormulaServiceHelper.cacheChkFormulaModel(this.getPageCache(), model);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Only a model that is not an edit gives its number back to the code rule, so stored
        // records keep their numbers.
        if (isNeedRecycleNumber()) {
            if (!this.getChkFormulaModel().isEdit()) {
                CodeRuleUtil.recycleCodeRuleNumber("emr_artcheck", this.getChkFormulaModel().getNumber());
            }
        }
    }

    public Object getReturnData(ClosedCallBackEvent closedCallBackEvent) {
        // The dialog is expected to return the model as a serialized String.
        String seria = (String) closedCallBackEvent.getReturnData();
        Object obj = deSerializedBytes(seria);
        return obj;
    }

    private boolean isNeedRecycleNumber() {
        // A missing flag counts as true, so recycling is the default until a save writes "false".
        // Any value other than "true", ignoring case, gives false.
        return getPageCache().get("needRecycleNumber") == null || Boolean.parseBoolean(getPageCache().get("needRecycleNumber"));
    }
}
