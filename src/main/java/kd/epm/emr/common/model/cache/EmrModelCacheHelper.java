package kd.epm.emr.common.model.cache;

public class EmrModelCacheHelper {
}
