package kd.epm.emr.formplugin.spread;

public interface ISheetModelSupplier {
}
