package kd.epm.emr.formplugin.rules.edit;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.form.operate.MoveEntryDown;
import kd.bos.form.operate.MoveEntryUp;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.epm.emr.business.enums.ShareRuleSourceEnum;
import kd.epm.emr.business.rules.sharerule.models.ShareRefDimFieldVO;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleOriginDataRangeVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleOriginPageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRulePageVo;
import kd.epm.emr.business.rules.sharerule.models.ShareRuleTargetPageVo;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.emr.formplugin.rules.base.EmrRuleHelper;
import kd.epm.emr.formplugin.rules.base.ShareRuleHelper;
import kd.epm.epbs.business.olap.FacTabFieldDefEnum;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.enums.RuleStatusEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Each card row in "entryentity" keeps its logic as JSON in cardcontentjson. The page shows one
 * card at a time and writes it back when another card is selected.
 */
public class ShareRulePlugin extends AbstractEmrBaseListPlugin implements RowClickEventListener {

	private void entryClick(RowClickEvent evt) {
        IFormView view = getView();
        IPageCache pageCache = view.getPageCache();
        String oldIdxStr = pageCache.get("pageCacheRowIdx");
        // The last selected card row is cached as text; with nothing cached, row 0 is assumed.
        int oldRowIndex = oldIdxStr == null ? 0 : Integer.parseInt(oldIdxStr);
        int curIdx = evt.getRow();
        // A move up or down sets this flag before the grid reorders. The click that follows only
        // records the new index and consumes the flag, so the page is neither checked nor written
        // back into a card.
        if (Boolean.parseBoolean(getPageCache().get("isignore_rowclick"))) {
            pageCache.put("pageCacheRowIdx", String.valueOf(curIdx));
            getPageCache().remove("isignore_rowclick");
            return;
        }
        // Clicking the row already shown does nothing unless a card operation asked for a reload.
        if (curIdx == oldRowIndex && !Boolean.parseBoolean(getPageCache().get("isignore_rowclick_checkparams"))) {
            return;
        }
        if (CollectionUtils.isEmpty(this.getModel().getEntryEntity("entryentity"))){
            return;
        }
        // Set by new, move and delete of a card. The next row click consumes it and skips the
        // unsaved-content and parameter checks, because the operation already ran them or replaced
        // the row.
        if (Boolean.parseBoolean(getPageCache().get("isignore_rowclick_checkparams"))){
            getPageCache().remove("isignore_rowclick_checkparams");
        }else {
            // With unsaved edits or failing logic parameters, the selection is pushed back to the
            // old row. The tip appears only for unsaved edits; failed parameters revert silently
            // here.
            if (isModify() || !checkLogicParams()) {
                if (oldRowIndex != curIdx) {
                    if (isModify()) {
                        getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。",
                                "ShareRulePlugin_25", "epm-emr-formplugin"));
                    }
                    EntryGrid entryGrid = this.<EntryGrid>getControl("entryentity");
                    entryGrid.selectRows(oldRowIndex);
                    return;
                }
            }
        }
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String entryKey = entryGrid.getEntryKey();
        IDataModel model = getModel();
        if ("entryentity".equals(entryKey)) {
            pageCache.put("pageCacheRowIdx", String.valueOf(curIdx));
            DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
            // Write-back and restore run between beginInit and endInit, and logicflex is refreshed
            // only after endInit.
            model.beginInit();
            // The page is written back into the old card only when the selection really changes,
            // the last action was not a delete, and the old index still exists. For example, with
            // 3 cards and old index 2, a delete leaves length 2 and the write-back is skipped.
            if (!Boolean.parseBoolean(getPageCache().get("cache_is_deleterow"))
                    && dataEntitys != null && (oldRowIndex != curIdx) && dataEntitys.length > oldRowIndex){
                //逻辑参数页面数据转换卡片数据  只有切换时  oldRowIndex才会发生变化。
                pageData2Card(oldRowIndex);
            }
            getPageCache().remove("cache_is_deleterow");
            String cardContentJson = (String) model.getValue("cardcontentjson", curIdx);
            contentJson2Page(cardContentJson);
            model.endInit();
            view.updateView("logicflex");
        }
        lockOrUnLocKOrigin();
        showImportRule();
        showFactorCorrectContent();
        // A card without a logic number gets "R" followed by a global id. The page is marked
        // modified so the new number gets saved.
        if (CollectionUtils.isNotEmpty(this.getModel().getEntryEntity("entryentity"))){
            String logicnumber = (String) this.getModel().getValue("logicnumber");
            if (StringUtils.isEmpty(logicnumber)) {
                logicnumber = "R" + GlobalIdUtil.genGlobalLongId();
                this.setModify(true);
                this.getModel().setValue("logicnumber", logicnumber);
            }
        }
	}

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        EntryGridOperate entryGridOperate = (EntryGridOperate) args.getSource();
        String gridOperateKey = entryGridOperate.getOperateKey();
        if ("newcardentry".equals(gridOperateKey)
                || "movecardentryup".equals(gridOperateKey)
                || "movecardentrydown".equals(gridOperateKey)) {
            // New and move of cards are refused while the page holds unsaved edits and at least
            // one card exists. Otherwise the next row click is told to skip the parameter checks.
            if (CollectionUtils.isNotEmpty(this.getModel().getEntryEntity("entryentity"))) {
                if (isModify()) {
                    getView().showTipNotification(ResManager.loadKDString("存在未保存的内容，请先执行保存。",
                            "ShareRulePlugin_25", "epm-emr-formplugin"));
                    // 操作取消
                    args.setCancel(true);
                    return;
                }
            }
            getPageCache().put("isignore_rowclick_checkparams","true");
        }
        if (source instanceof NewEntry) {
            String operateKey = ((NewEntry) source).getOperateKey();
            if ("new_dimfieldentity".equals(operateKey)) {
                boolean isNeedSelectFactor = isNeedSelectFactor();
                if (isNeedSelectFactor) {
                    args.setCancel(true);
                } else {
                    Long targetModelId = getF7ControlId("target_model");
                    if (IDUtils.isNull(targetModelId)){
                        getView().showTipNotification(ResManager.loadKDString("请选择“目标数据模型”。", "ShareRulePlugin_45", "epm-emr-formplugin"));
                        args.setCancel(true);
                    }
                }
            } else if ("new_storageentity".equals(operateKey)) {
                Long targetModelId = getF7ControlId("target_model");
                if (IDUtils.isNull(targetModelId)){
                    getView().showTipNotification(ResManager.loadKDString("请选择“目标数据模型”。", "ShareRulePlugin_45", "epm-emr-formplugin"));
                    args.setCancel(true);
                }
            }
        } else if (source instanceof MoveEntryUp || source instanceof MoveEntryDown) {
            if ("movecardentryup".equals(gridOperateKey) || "movecardentrydown".equals(gridOperateKey)) {
                DynamicObjectCollection doc = this.getModel().getEntryEntity("entryentity");
                if (CollectionUtils.isNotEmpty(doc)) {
                    boolean moveUp = source instanceof MoveEntryUp;
                    Integer cardSelectRowIndex = getSelectRowIndex("entryentity");
                    // The neighbour is the row the selected card swaps with. Selected 0 moving up
                    // gives -1, and the last row moving down gives size; both fall outside the
                    // list.
                    cardSelectRowIndex = cardSelectRowIndex + (moveUp ? -1 : 1);
                    // 首行上移或末行下移时没有相邻的逻辑可比较
                    if (cardSelectRowIndex < 0 || cardSelectRowIndex >= doc.size()) {
                        // Returns without cancelling, so the grid's own move still runs for the
                        // first row up or the last row down.
                        return;
                    }
                    DynamicObject dynamicObject = doc.get(cardSelectRowIndex);
                    // The current card and its neighbour are compared by logic number, imported
                    // logic and name. Any non-empty message cancels the move and is shown as-is.
                    String message = ShareRuleHelper.checkLogicCanMove(
                            (String) this.getModel().getValue("logicnumber"),
                            (String) this.getModel().getValue(getHiddenControlKey("origin_logicimport")),
                            dynamicObject.getString("cardlogicnumber"),
                            dynamicObject.getString("cardorigin_logicimport"),
                            (String) this.getModel().getValue("logicname"),
                            dynamicObject.getString("cardlogicname"),
                            moveUp
                    );
                    if (StringUtils.isNotEmpty(message)) {
                        args.setCancel(true);
                        getView().showTipNotification(message);
                        return;
                    }
                    // Set only once the move is allowed, so the row click raised by the move skips
                    // the write-back in entryClick.
                    getPageCache().put("isignore_rowclick", "true");
                }
            }
        } else if (source instanceof DeleteEntry) {
            String operateKey = ((DeleteEntry) source).getOperateKey();
            if ("deletecardentry".equals(operateKey)) {
                //删除卡片,判断一下必须保证卡片不被其它卡片引用了。
                String logicnumber = (String) this.getModel().getValue("logicnumber");
                // A card imported by other cards cannot be deleted; the message lists the
                // importing logic numbers.
                String importLogicNumbers = ShareRuleHelper.checkLogicBeImport(logicnumber, this.getModel().getEntryEntity("entryentity"));
                if (StringUtils.isNotEmpty(importLogicNumbers)) {
                    getView().showTipNotification(ResManager.loadKDString("当前逻辑已被【%s】引入，无法删除。", "ShareRulePlugin_46", "epm-emr-formplugin", importLogicNumbers));
                    // 操作取消
                    args.setCancel(true);
                    return;
                }
                // A card whose page holds content is not deleted here. The operation is cancelled
                // and a confirm box is shown, and its answer comes back under the key
                // "deletelogic". Only a card with an empty page is deleted directly.
                boolean loicPageIsEmpty = checkLoicPageIsEmpty();
                if (!loicPageIsEmpty) {
                    this.getView().showConfirm(ResManager.loadKDString("是否确认删除？", "ShareRulePlugin_47", "epm-emr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletelogic", this));
                    // 操作取消
                    args.setCancel(true);
                    return;
                }
                getPageCache().put("isignore_rowclick_checkparams","true");
            } else if ("delete_storageentity".equals(operateKey)) {
                //目标分录界面的删除按钮。删除时必须保证不是系统带出的。系统带出的不让删除
                EntryGrid paramGrid = this.<EntryGrid>getControl("target_storageentity");
                int[] selectRows = paramGrid.getSelectRows();
                // One system-provided row among the selection cancels the whole delete. The
                // message shows a 1-based row, so index 2 is reported as row 3.
                for (int selectRow : selectRows) {
                    Object isSystem = this.getModel().getValue("target_issystem", selectRow);
                    if (isSystem != null && (boolean) isSystem) {
                        getView().showTipNotification(ResManager.loadKDString("第%s行维度/字段由系统带出，不可删除。", "ShareRulePlugin_48",
                                        "epm-emr-formplugin", selectRow + 1));
                        // 操作取消
                        args.setCancel(true);
                        return;
                    }

                }
            } else if ("delete_dimfieldentity".equals(operateKey)) {
                //试算维度/字段分录的删除按钮，同时清除目标分录中由试算引入的成员
                EntryGrid paramGrid = this.<EntryGrid>getControl("factor_dimfieldentity");
                int[] selectRows = paramGrid.getSelectRows();
                if (selectRows != null && selectRows.length > 0) {
                    // The factor field id is read without a row index. Its imported members are
                    // cleared from the target entry before the factor rows are removed.
                    Long factorDimFieldId = (Long) this.getModel().getValue("factor_dimfieldid");
                    if (IDUtils.isNotNull(factorDimFieldId)) {
                        this.clearTargetStorageEntityImportMemberValue(ShareRuleSourceEnum.FACTOR.getCode(), factorDimFieldId);
                    }
                }
            }
        }
    }

    private void contentJson2Page(String contentJson) {
        // The page is cleared before parsing, so an empty card or JSON that parses to null leaves
        // blank fields instead of the previous card's values.
        clearLogicParams();
        if (StringUtils.isEmpty(contentJson)){
            return;
        }
        //1、加载转化为pageVo对象
        ShareRulePageVo shareRulePageVo = JSONUtils.parse(contentJson, ShareRulePageVo.class);
        if (shareRulePageVo == null) {
            return;
        }
        pageVo2Data(shareRulePageVo);
    }

    private void pageVo2Data(ShareRulePageVo shareRulePageVo) {
        this.getModel().setValue("logicnumber", shareRulePageVo.getLogicNumber());
        this.getModel().setValue("logicname", shareRulePageVo.getLogicName());
        this.getModel().setValue("logicdesc", shareRulePageVo.getLogicDesc());
        List<RuleScopeDim> executeCondValue = shareRulePageVo.getExecuteCondValue();
        this.setControlValue("executecond",
                EmrRuleHelper.getScopeDimsShowName(getModelId(), getDomainId(), executeCondValue, false, true),
                JSONUtils.toString(executeCondValue), null);
        //源数据页面数据还原
        ShareRuleOriginPageVo shareRuleOriginPageVo = shareRulePageVo.getShareRuleOriginPageVo();
        originPageVo2Data(shareRuleOriginPageVo);
        ShareRuleTargetPageVo shareRuleTargetPageVo = shareRulePageVo.getShareRuleTargetPageVo();
        //源模型id
        Long originBizModelId = shareRuleOriginPageVo.getBizModelId();
        Long targetBizModelId = shareRuleTargetPageVo.getBizModelId();
        //试算页面数据还原
        factorPageVo2Data(originBizModelId, targetBizModelId, shareRulePageVo.getShareRuleFactorPageVO());
        //目标数据页面数据还原
        targetPageVo2Data(shareRuleTargetPageVo);
        // 计算结果精度
        getModel().setValue("resultprecision", shareRulePageVo.getResultPrecision());
        // 尾差处理方法
        getModel().setValue("tailprocessmethod", shareRulePageVo.getTailProcessMethod());
        // 是否引入规则
        getModel().setValue("isimportrule", shareRulePageVo.getIsImportRule());
        // 引入的规则
        getModel().setValue("importrule", shareRulePageVo.getImportRuleId());
        // 引入规则的执行时机
        getModel().setValue("importruleexecute", shareRulePageVo.getImportRuleExecute());
        // 试算值为负数
        getModel().setValue("factorvalnegative", shareRulePageVo.getFactorNegativeVal());
        // 试算值全部为0
        getModel().setValue("factorvalallzero", shareRulePageVo.getFactorAllZeroVal());
        // This value comes from getSpecialMethodName, not from the stored JSON.
        getModel().setValue("special_method", getSpecialMethodName());
        // 计算结果类型
        getModel().setValue("saveresulttype", shareRulePageVo.getSaveResultType());
    }

    private void originPageVo2Data(ShareRuleOriginPageVo shareRuleOriginPageVo) {
        if (shareRuleOriginPageVo == null) {
            return;
        }
        long modelId = getModelId();
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        // 数据模型
        Long originBizModelId = shareRuleOriginPageVo.getBizModelId();
        BizModelBean originBizModelBean = epbsModelCache.getBizModelById(originBizModelId);
        String rulesCommitStatus = null;
        // An origin model id that no longer resolves in the model cache skips restoring every
        // other origin field. It also marks the logic as edited but unsaved.
        if (IDUtils.isNotNull(originBizModelId) && originBizModelBean == null) {
            getView().showErrorNotification(ResManager.loadKDString("“源-数据模型”已被删除，请重新设置有效内容。", "ShareRulePlugin_49", "epm-emr-formplugin"));
            rulesCommitStatus = RuleStatusEnum.RuleLogicStatusEnum.EditUnSave.getValue();
        } else {
            IDataModel dataModel = this.getModel();
            dataModel.setValue("origin_model", originBizModelId);

            // 取值字段
            List<Long> fieldIdList = shareRuleOriginPageVo.getFieldIdList();
            String metricNameString = EmrRuleHelper.getMetricName(modelId, originBizModelId, fieldIdList);
            boolean isMultl = originBizModelBean.isMultiAndNotExtModel();
            // For a multi model that is not an extension model, the money field name is shown
            // instead of the metric names. The stored value is the field id list either way.
            this.setControlValue("origin_field", isMultl ? FacTabFieldDefEnum.FIELD_MONEY.getField()
                    : metricNameString, JSONUtils.toString(fieldIdList), null);
            //引入逻辑
            String logicImportValue = shareRuleOriginPageVo.getLogicImportValue();
            if (StringUtils.isNotEmpty(logicImportValue)) {
                // The imported logic is shown only while a card with that number still exists in
                // the card entry.
                DynamicObject cardLogicByNumber = findCardLogicByNumber(logicImportValue);
                if (cardLogicByNumber != null) {
                    this.setControlValue("origin_logicimport", cardLogicByNumber.getString("cardlogicname"), logicImportValue, null);
                }
            }

            // 反算结构
            List<RuleScopeDim> reverStorageValue = shareRuleOriginPageVo.getReverStorageValue();
            this.setControlValue("origin_reverstorage",
                    EmrRuleHelper.getScopeDimsShowName(modelId, originBizModelId, reverStorageValue, true),
                    JSONUtils.toString(reverStorageValue), null);

            // 取数范围
            List<ShareRuleOriginDataRangeVo> shareRuleOriginDataRangeVoList = shareRuleOriginPageVo.getShareRuleDataRangeVoList();
            // Existing range rows are removed first, then exactly one row is created per stored
            // range and filled in list order, so row k holds range k.
            this.getModel().deleteEntryData("origin_rangeentity");
            if (CollectionUtils.isNotEmpty(shareRuleOriginDataRangeVoList)) {
                getModel().batchCreateNewEntryRow("origin_rangeentity", shareRuleOriginDataRangeVoList.size());
                int rowNum = 0;
                for (ShareRuleOriginDataRangeVo shareRuleOriginDataRangeVo : shareRuleOriginDataRangeVoList) {

                    Long fieldId = shareRuleOriginDataRangeVo.getFieldId();
                    IBizModelDim bizModelDim = originBizModelBean.getBizModelDim(fieldId);

                    dataModel.setValue("origin_dimfieldid", fieldId, rowNum);
                    // A field no longer found in the origin model keeps only its id; dimension,
                    // name and data type stay empty.
                    if (bizModelDim != null) {
                        dataModel.setValue("origin_dimensionid", bizModelDim.getDimensionId(), rowNum);
                        dataModel.setValue("origin_dimfield", bizModelDim.getNameString(), rowNum);
                        dataModel.setValue("origin_datatype", getBizModelDimDataType(bizModelDim).getCode(), rowNum);
                    }

                    // 字段值
                    RuleScopeDim rangeValue = shareRuleOriginDataRangeVo.getRangeValue();
                    this.setControlValue("origin_range",
                            EmrRuleHelper.getScopeDimShowName(modelId, originBizModelId, rangeValue, false),
                            JSONUtils.toString(rangeValue), rowNum);
                    rowNum++;
                }
            }

            // 关联范围的数据模型
            Long refBizModelId = shareRuleOriginPageVo.getRefBizModelId();
            if (IDUtils.isNotNull(refBizModelId)) {
                BizModelBean originRefBizModelBean = epbsModelCache.getBizModelById(refBizModelId);
                // A missing related model also marks the logic unsaved, but the origin model and
                // its fields are still restored.
                if (originRefBizModelBean == null) {
                    getView().showErrorNotification(ResManager.loadKDString("“源-关联数据范围的数据模型”已被删除，请重新设置有效内容。", "ShareRulePlugin_50", "epm-emr-formplugin"));
                    rulesCommitStatus = RuleStatusEnum.RuleLogicStatusEnum.EditUnSave.getValue();
                } else {
                    // 关联条件
                    List<ShareRefDimFieldVO> refConditionValue = shareRuleOriginPageVo.getRefConditionValue();
                    this.getModel().setValue("origin_refmodel", refBizModelId);
                    this.setControlValue("origin_refcondition",
                            ShareRuleHelper.getShareRefDimFieldVosShowValue(modelId, originBizModelId, refBizModelId, refConditionValue),
                            JSONUtils.toString(refConditionValue), null);
                }
            }
        }
        // The custom number is restored even when a model was missing.
        this.getModel().setValue("origin_customnumber", convertCustomerNumber(shareRuleOriginPageVo.getCustomNumber()));
        // The status goes to the thread cache only when a referenced model was missing; both
        // checks write the same value.
        if (rulesCommitStatus != null) {
            // 更新逻辑状态
            ThreadCache.put("rulescommitstatus", rulesCommitStatus);
        }
    }

}
