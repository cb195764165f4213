// Stand-in for the host platform (kd.bos): provides the columns and rows of an analysis data set.
package kd.bos.entity.qing;

public interface IQingDataProvider {
    QingMeta getMeta(String entity);

    QingData getData(String entity, int startRow, int length);
}
