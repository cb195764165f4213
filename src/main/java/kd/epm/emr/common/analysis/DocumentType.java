package kd.epm.emr.common.analysis;

public class DocumentType {
}
