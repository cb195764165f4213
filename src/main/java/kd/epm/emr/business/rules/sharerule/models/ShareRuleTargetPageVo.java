/*
 * Holds the target settings of a logic as plain serializable state with no checks.
 * ShareRuleEngineService reads the model id, the field id list and the storage list. It uses these
 * to pick target metric names and the value of each target dimension.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;
import java.util.List;

/** The target part of a share rule logic: the model, the fields written and where each target dimension takes its value. */
public class ShareRuleTargetPageVo implements Serializable {
    /**
     * When null, the engine runs with no target model: target columns and storage settings are
     * skipped, and metrics keep their source names.
     */
    private Long bizModelId;
    private String field;
    /**
     * Paired by position with the origin fieldIdList. With origin ids [a, b] and target ids [x], a
     * is written to x and b keeps its own name. An unknown id also leaves the source name.
     */
    private List<Long> fieldIdList;
    private String keepNoHitSourceData;
    /**
     * For each target column, the engine uses only the first entry whose fieldId equals that
     * column's dimension id.
     */
    private List<ShareRuleTargetStoragePageVo> shareRuleStoragePageVoList;
    private List<ShareRuleTargetStoragePageVo> noHitFactorStoragePageVoList;


    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public List<Long> getFieldIdList() {
        return fieldIdList;
    }

    public void setFieldIdList(List<Long> fieldIdList) {
        this.fieldIdList = fieldIdList;
    }

    public String getKeepNoHitSourceData() {
        return keepNoHitSourceData;
    }

    public void setKeepNoHitSourceData(String keepNoHitSourceData) {
        this.keepNoHitSourceData = keepNoHitSourceData;
    }

    public List<ShareRuleTargetStoragePageVo> getShareRuleStoragePageVoList() {
        return shareRuleStoragePageVoList;
    }

    public void setShareRuleStoragePageVoList(List<ShareRuleTargetStoragePageVo> shareRuleStoragePageVoList) {
        this.shareRuleStoragePageVoList = shareRuleStoragePageVoList;
    }

    public List<ShareRuleTargetStoragePageVo> getNoHitFactorStoragePageVoList() {
        return noHitFactorStoragePageVoList;
    }

    public void setNoHitFactorStoragePageVoList(List<ShareRuleTargetStoragePageVo> noHitFactorStoragePageVoList) {
        this.noHitFactorStoragePageVoList = noHitFactorStoragePageVoList;
    }
}
