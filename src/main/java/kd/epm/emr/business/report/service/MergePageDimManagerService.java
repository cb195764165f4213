package kd.epm.emr.business.report.service;

public class MergePageDimManagerService {
}
