package kd.epm.emr.business.adanalytics.spreadv2;

public class TablePageCacheHelper {
}
