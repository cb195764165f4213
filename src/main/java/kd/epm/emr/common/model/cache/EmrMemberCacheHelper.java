package kd.epm.emr.common.model.cache;

public class EmrMemberCacheHelper {
}
