/*
 * Edit form for an investment change type within the current model. The model comes from the
 * caller's custom parameters. The related change type F7 is limited to a fixed set of numbers, and
 * the "change" field is locked whenever a related type is set. Saving first validates the record.
 * It then saves it and clears the setting cache, reloads the model's enabled change types, copies
 * each type's sequence into dseq, and saves and clears again, all in one transaction. Finally it
 * returns "true" to the parent and closes.
 */
package kd.epm.emr.formplugin.invest.changetype;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.invest.changetype.ChangeTypeModel;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.emr.common.invest.InvChangeTypeEnum;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.QFBuilder;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.TXUtils;

/**
 * 变更类型修改保存插件
 */
public class EmrInvChangeTypeEditPlugin extends AbstractEmrBaseFormPlugin implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(EmrInvChangeTypeEditPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_save");

        BasedataEdit basedataEdit = this.getControl("relatedchangetype");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = LongUtil.toLong(getFormCustomParam("KEY_MODEL_ID"));
        // The model id is kept both in the page cache, as a string, and in the model field.
        getPageCache().put("KEY_MODEL_ID", modelId.toString());
        getModel().setValue("model", modelId);
    }

    /**
     * @param e 关联变更类型只允许选择指定的几种变更类型
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit source = (BasedataEdit) e.getSource();
        if (source.getKey().equals("relatedchangetype")) {
            //按模型查询变更类型
            Map<String, ChangeTypeModel> changeTypeModelMap = InvChangeTypeHelper.getInvChangeTypeModel(getModelId());

            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // The list is restricted to ids of change types whose number is "test07" or one of
            // four preset enum values. If none of them exist in the model, the "in" list is empty.
            ListFilterParameter listFilterParameter = new ListFilterParameter(
                    new QFBuilder("id", "in", changeTypeModelMap.values().stream()
                            .filter(changeTypeModel -> "test07".equals(changeTypeModel.number()) || (InvChangeTypeEnum.sameControlNewlyAdded.getValue().equals(changeTypeModel.number())) || (InvChangeTypeEnum.liquidationDisposal.getValue().equals(changeTypeModel.number())) || (InvChangeTypeEnum.sameControlDisposal.getValue().equals(changeTypeModel.number())) || (InvChangeTypeEnum.mergerNewlyAdded.getValue().equals(changeTypeModel.number())))
                            .map(ChangeTypeModel::getId).collect(Collectors.toList())
            ).toList(), null);

            showParameter.setListFilterParameter(listFilterParameter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 如果没有关联变更类型，那么可以选择下面的变更方式类型，否则不可以
        getView().setEnable(getModel().getValue("relatedchangetype") == null, "change");
        // 保存按钮
        getView().setVisible(!(Boolean) getModel().getValue("isdefault"), "btn_save");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("relatedchangetype".equals(key)) {
            // Only the first change set entry is read. Clearing the field gives null, which is
            // looked up as the empty number "".
            DynamicObject newValueDy = (DynamicObject) e.getChangeSet()[0].getNewValue();
            String newChangeType = newValueDy == null ? "" : newValueDy.getString("number");
            // "change" is filled from the model's setting for the related type's number. A number
            // with no setting yields null, and the field is then locked whenever a related type is
            // set.
            getModel().setValue("change", InvChangeTypeHelper.getInvChangeTypeSetting(getModelId()).get(newChangeType));
            getView().setEnable(newValueDy == null, "change");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        if ("btn_save".equals(c.getKey())) {
            DynamicObject dynamicObject = getModel().getDataEntity(true);

            if (!validateData(dynamicObject)) {
                return;
            }
            // Both saves and both cache clears run inside one transaction, so a failure in the
            // dseq pass also discards the record save.
            TXUtils.required((tx) -> {
                dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
                dynamicObject.set("modifytime", TimeServiceHelper.now());
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                // The setting cache is cleared after this save and again after the dseq save, so
                // later reads do not use settings cached before either write.
                InvChangeTypeHelper.clearInvChangeTypeSettingCache(getModelId());

                Map<String, DynamicObject> resultMap = new HashMap<>(16);
                // The model's enabled change types are loaded, sorted by model descending, with
                // only id, number and dseq.
                DynamicObject[] invChangeTypes = BusinessDataServiceHelper.load(
                        "emr_invchangetype", "id,number,dseq",
                        new QFBuilder("model", "=", (getModelId()))
                                .and("enable", "=", "1")
                                .toArray(),
                        "model desc");
                for (DynamicObject invChangeType : invChangeTypes) {
                    // computeIfAbsent keeps the first record loaded for each number. A later row
                    // with the same number is ignored.
                    resultMap.computeIfAbsent(invChangeType.getString("number"), number -> invChangeType);
                }
                // Each number's sequence from the helper's model is copied into dseq. Numbers with
                // no loaded record are skipped.
                InvChangeTypeHelper.getInvChangeTypeModel(getModelId()).forEach((changeTypeNumber, changeTypeModel) -> {
                    DynamicObject existing = resultMap.get(changeTypeNumber);
                    if (existing != null) {
                        existing.set("dseq", changeTypeModel.seq());
                    }
                });
                // Every kept record is saved again, whether or not its dseq changed.
                SaveServiceHelper.save(resultMap.values().toArray(new DynamicObject[0]));
                InvChangeTypeHelper.clearInvChangeTypeSettingCache(getModelId());
            });

            // The parent receives the string "true" only after the transaction has finished.
            getView().returnDataToParent("true");
            getView().close();
        }
    }

    /**
     * 验证数据
     */
    private boolean validateData(DynamicObject dynamicObject) {
        // Checks run in order, and the first failure shows an error and returns false. Number and
        // name must be non-empty, and the number must pass the shared number rule.
        String number = dynamicObject.getString("number");
        String name = dynamicObject.getString("name");

        if (StringUtils.isEmpty(number)) {
            getView().showErrorNotification(ResManager.loadKDString("编码不能为空。",
                    "EmrInvChangeTypeEditPlugin_1", "epm-emr-formplugin"));
            return false;
        }

        if (!AdjustCommonServiceHelper.checkNumber(number)) {
            getView().showErrorNotification(NumberRuleUtils.getMessage());
            return false;
        }

        if (StringUtils.isEmpty(name)) {
            getView().showErrorNotification(ResManager.loadKDString("名称不能为空。",
                    "EmrInvChangeTypeEditPlugin_2", "epm-emr-formplugin"));
            return false;
        }

        // For a new record, isdefault is forced to false. The number may not be a preset enum
        // number, may not start with "BD" (so "BD01" is refused), and may not already exist in the
        // same model.
        if (isAddNewStatus()) {
            // 新增校验
            dynamicObject.set("isdefault", false);

            if (InvChangeTypeEnum.getEnumByValue4Rule(number) != null) {
                getView().showErrorNotification(String.format(ResManager
                                .loadKDString("%1$s为系统预置编码，操作失败。",
                                        "EmrInvChangeTypeEditPlugin_3", "epm-emr-formplugin"),
                        number));
                return false;
            }

            if (number.startsWith("BD")) {
                getView().showErrorNotification(ResManager.loadKDString("自定义变更类型编码不能以“BD”开头，操作失败。",
                        "EmrInvChangeTypeEditPlugin_4", "epm-emr-formplugin"));
                return false;
            }

            if (QueryServiceHelper.exists("emr_invchangetype", new QFilter[]{
                    new QFilter("model", "=", getModelId()),
                    new QFilter("number", "=", number)})) {
                getView().showErrorNotification(String.format(ResManager
                                .loadKDString("编码%1$s已存在，操作失败。",
                                        "EmrInvChangeTypeEditPlugin_5", "epm-emr-formplugin"),
                        number));
                return false;
            }
        } else {
            // 修改校验
            long id = dynamicObject.getLong("id");

            DynamicObject oldDyn = QueryServiceHelper.queryOne("emr_invchangetype",
                    "id,change", new QFilter("id", "=", id).toArray());
            // If the stored record cannot be found, the edit passes this check.
            if (oldDyn != null) {
                if (!Objects.equals(dynamicObject.getString("change"), oldDyn.getString("change"))) {
                    QFilter qf = new QFilter("model", "=", getModelId());
                    qf.and("bizchangerds.changetype", "=", id);
                    DynamicObject entityDyn = QueryServiceHelper.queryOne("emr_structofentity",
                            "id,number", qf.toArray());
                    if (entityDyn != null) {
                        getView().showErrorNotification(ResManager.loadKDString("变更类型已被主体成员%s引用，不允许修改“合并范围变动”。",
                                "EmrInvChangeTypeEditPlugin_6", "epm-emr-formplugin",
                                new Object[]{entityDyn.getString("number")}));
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
