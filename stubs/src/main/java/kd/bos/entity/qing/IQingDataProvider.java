// Stand-in for the host platform (kd.bos): analysis data provider.
package kd.bos.entity.qing;

public interface IQingDataProvider {
}
