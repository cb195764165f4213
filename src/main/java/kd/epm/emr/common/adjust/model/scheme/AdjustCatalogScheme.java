package kd.epm.emr.common.adjust.model.scheme;

public class AdjustCatalogScheme {
}
