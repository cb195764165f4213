package kd.epm.emr.business.adanalytics.spreadv2.base;

public class TableSheetHelper {
}
