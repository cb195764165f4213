/*
 * Configures the shared template list for this module by naming its forms and entities. Listing
 * and actions are restricted by manage permission on template groups and catalogs. Deleting first
 * checks for references in report schemes and publish menus and for existing report records. Each
 * check records an error for a blocked template and removes its id from the caller's list, so only
 * the remaining ids are deleted and passed to the parent's delete check.
 */
package kd.epm.emr.formplugin.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.helper.ReportPermTreeHelper;
import kd.epm.emr.business.report.helper.ShowOperationMsgHelper;
import kd.epm.emr.business.template.model.EmrTemplateInfo;
import kd.epm.emr.common.report.model.EMROperationResult;
import kd.epm.epbs.business.permission.data.helper.BizDataPermHelper;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.OperationMsgUtil;
import kd.epm.epbs.common.util.Pair;

public class TemplateListPlugin extends AbstractTemplateListPlugin<EmrTemplateInfo> {
    @Override
    public String getEpbsTemplateCatalog() {
        return "emr_templatecatalog";
    }
    @Override
    public String getEpbsTemplateEntity() {
        return "emr_templateentity";
    }
    @Override
    public String getEpbsTemplateProcess() {
        return "emr_templateprocess";
    }
    @Override
    public String getEpbsTplVersionList() {
        return "emr_tplversionlist";
    }
    @Override
    public String getEpbsTplVersionEdit() {
        return "emr_tplversionedit";
    }

    @Override
    public String getEpbsDimSetting(){
        return "emr_tpldimsetting";
    }

    @Override
    public String getEpbsFloatSetting(){
        return "emr_floatsetting";
    }
    @Override
    protected QFilter getTemplateIdsQFilter(QFilter filter) {
        // A null permission set means no group restriction; otherwise the group filter is added to
        // the incoming one.
        Collection<Long>  hasPermIds = ReportPermTreeHelper.getTemplateGroupsByPerm(getModelId(),null,DataPermTypeEnum.MANAGE);
        if (hasPermIds != null) {
            filter = new QFilter("group", "in",hasPermIds).and(filter);
        }
        return super.getTemplateIdsQFilter(filter);
    }
    @Override
    protected boolean hasTmplateManagerPerm(Collection<Long>tplIds){
        // Maps each template to its group and checks permission on the distinct groups. The check
        // fails unless every group is permitted: templates in groups 7 and 9 with rights only on 7
        // give sizes 2 and 1 and are refused.
        Set<Long> collect =QueryServiceHelper.query( getEpbsTemplateEntity(),"group"
                ,new QFilter("id","in",tplIds).toArray()) .stream().map(e->e.getLong("group")).collect(Collectors.toSet());
        Collection<Long> hasPermIds =BizDataPermHelper.getRightLists(this.getBizTreeListPermContext(),collect);
        if(CollectionUtils.isEmpty(hasPermIds)||collect.size()!=hasPermIds.size()){
            getView().showTipNotification(ResManager.loadKDString("存在无管理权模板，无权操作。"
                    , "TemplateListPlugin_1", "epm-emr-formplugin"));
            return false;
        }
        return true;
    }
    @Override
    protected boolean hasCategoryManagerPerm(Long cateId){
        Collection<Long> hasPermCatalogIds = BizDataPermHelper.getLeftCatalogs(this.getBizTreeListPermContext(),  Collections.singletonList(cateId));
        if (CollectionUtils.isEmpty(hasPermCatalogIds)){
            getView().showTipNotification(ResManager.loadKDString("当前节点无管理权，无权操作。"
                    , "TemplateListPlugin_2", "epm-emr-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    protected boolean checkCanDelete(List<Long> ids) {
        if(CollectionUtils.isEmpty(ids)){
            return true;
        }
        // The original size is kept so the failure count shown is billCount minus the survivors.
        // For example, 3 selected with 1 referenced and 1 holding reports deletes 1 and reports 2
        // failures.
        int billCount = ids.size();
        EMROperationResult operationResult = new EMROperationResult();
        checkRef(ids,operationResult,"emr_rptscheme");
        checkRef(ids,operationResult,"emr_report_publish");
        checkHasReport(ids,operationResult);
        // Deletion and the success log run only when some ids survive the checks.
        if(CollectionUtils.isNotEmpty(ids)){
            getTemplateService().deleteTemplate(getTemplateClass(), ids);
            writeLog(OperationTypeEnum.DELETE, OperationMsgUtil.getDeleteSucWithNumber(ids.toString()));
            operationResult.setSuccessPkIds(Collections.singletonList(ids));
        }
        operationResult.setBillCount(billCount);
        ShowOperationMsgHelper.showOperationResultMulti(operationResult, ResManager.loadKDString("删除模板", "TemplateListPlugin_21", "epm-emr-formplugin"),
                getView(), null, billCount-ids.size(), 5);
        // The parent check receives only the surviving ids.
        return super.checkCanDelete(ids);
    }
    /**
     * Adds one error per report record, so a template with several records gets several errors;
     * removing an id that is already gone leaves the list unchanged.
     */
    public void checkHasReport(List<Long> ids,EMROperationResult operationResult){
        DynamicObjectCollection tempsWithReportRecord = QueryServiceHelper.query("emr_reportentity"
                , "id,template.id,template.number",
                new QFilter[]{new QFilter("model", "=", getModelId()),
                        new QFilter("template", "in", ids)});
        if(CollectionUtils.isNotEmpty(tempsWithReportRecord)){
            tempsWithReportRecord.forEach(e->{
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setPkValue(e.getLong("template.id"));
                errorInfo.setTitle(ResManager.loadKDString("删除模板","TemplateListPlugin_21","epm-emr-formplugin"));
                errorInfo.setMessage(ResManager.loadKDString("编码为%1$s的模板已产生报表记录，不能删除。", "TemplateListPlugin_23", "epm-emr-formplugin",e.getString("template.number")));
                errorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(errorInfo);
                ids.remove(Long.valueOf(e.getLong("template.id")));
            });
        }
    }

    /**
     * References are stored per template group rather than per template, so every selected
     * template in a referenced group is blocked. The message names the referencing record by its
     * name field.
     */
    public void checkRef(List<Long> ids,EMROperationResult operationResult,String refFormId){
        Map<Long,List<Pair<Long,String>>> groupMap = new HashMap<>(16);
        DynamicObjectCollection selectedTemps= QueryServiceHelper.query(getEpbsTemplateEntity(),"id,number,group"
                , new QFilter("id", "in",ids).toArray());
        selectedTemps.forEach(e->{
            groupMap.computeIfAbsent(e.getLong("group"), k->new ArrayList<>())
                    .add(Pair.onePair(e.getLong("id"),e.getString("number")));
        });
        //模板被引用
        DynamicObjectCollection col = QueryServiceHelper.query(refFormId
                , "id,number,name,temps_entryentiry.tempgroup"
                , new QFilter[]{new QFilter("model", "=", getModelId()) ,
                        new QFilter("temps_entryentiry.tempgroup","in",groupMap.keySet())});
       if(CollectionUtils.isNotEmpty(col)){
            col.forEach(e->{
               List<Pair<Long,String>> idNumPairs =groupMap.get(e.getLong("temps_entryentiry.tempgroup"));
               if(idNumPairs!=null){
                 for(Pair<Long,String> idNumPair : idNumPairs){
                   OperateErrorInfo errorInfo = new OperateErrorInfo();
                   errorInfo.setPkValue(idNumPair.p1);
                   errorInfo.setTitle(ResManager.loadKDString("删除模板","TemplateListPlugin_21","epm-emr-formplugin"));
                   // Only "emr_rptscheme" gets the reporting-scheme wording; any other form gets
                   // the publish-menu wording.
                   String errorMsg="emr_rptscheme".equals(refFormId)
                           ?ResManager.loadKDString("编码为%1$s的模板已在编报方案%2$s被引用，不能删除。", "TemplateListPlugin_22", "epm-emr-formplugin",
                           idNumPair.p2,e.getString("name"))
                           :ResManager.loadKDString("编码为%1$s的模板已在发布菜单%2$s被引用，不能删除。","TemplateListPlugin_24","epm-emr-formplugin",
                           idNumPair.p2,e.getString("name"));
                   errorInfo.setMessage(errorMsg);
                   errorInfo.setErrorLevel(ErrorLevel.Error.name());
                   operationResult.addErrorInfo(errorInfo);
                   // p1 is a Long, so this removes by value rather than by index.
                   ids.remove(idNumPair.p1);
                 }
               }
            });
        }
    }

}
