/*
 * Supplies query results to the Qing analysis component in two phases that share state through the
 * page cache. getMeta reads the query parameters passed into the form, picks the OLAP or
 * relational helper by parameter type, builds column metadata and runs the query. It hands the
 * rows to createDataSet, which caches them as an algo dataset under the key "ResultCacheId", and
 * the serialized metadata is stored under "QingMeta". getData therefore depends on getMeta having
 * run, reading both keys back to serve one page of rows. Failures are shown as notifications.
 */
package kd.epm.emr.formplugin.analysis.dataquery;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.analysis.DataQueryHelper;
import kd.epm.emr.business.analysis.DataQueryMutilHelper;
import kd.epm.emr.business.analysis.DataQueryRelationHelper;
import kd.epm.emr.business.analysis.DataQueryResultHelper;
import kd.epm.emr.business.analysis.base.IParamInfo;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;
import kd.epm.emr.business.analysis.dto.EmrDataQueryParams;
import kd.epm.emr.business.analysis.dto.OlapDataQueryParams;
import kd.epm.emr.business.analysis.dto.RelationDataQueryParams;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.emr.formplugin.analysis.dataquery.qing.ReportColumnHelper;

public class EmrDataQueryQingDataProvider extends AbstractFormPlugin implements IQingDataProvider {

    private static final Log logger = LogFactory.getLog(EmrDataQueryQingDataProvider.class);

    public QingMeta getMeta(String s) {
        QingMeta qingMeta = null;
        try {
            // The previous result's id is dropped first, so a query that yields no dataset cannot
            // leave getData paging through an earlier result.
            this.getPageCache().remove("ResultCacheId");
            EmrDataQueryParams emrDataQueryParams = this.getEmrDataQueryParam();
            // The helper yields either OLAP or relational parameters. Any other type reaches the
            // return below with qingMeta still null, which is returned as is and not stored.
            IParamInfo input = DataQueryHelper.getParams(emrDataQueryParams);
            AnalysisDataResult resultSet;
            if(input instanceof OlapDataQueryParams) {
                OlapDataQueryParams olapInput = (OlapDataQueryParams)input;
                // OLAP columns depend on the requested measures, while the relational branch asks
                // for columns by model and business model only.
                List<DataQueryColumnInfo> colList = DataQueryMutilHelper.getColumns(emrDataQueryParams.getModelId(),emrDataQueryParams.getBizModelId(),olapInput.getMeasures());
                qingMeta  = this.buildQingMeta(colList);
                resultSet = DataQueryMutilHelper.query(olapInput);
                // With a null result no dataset is cached, and ResultCacheId stays empty.
                if (resultSet != null) {
                    // Display text is rewritten on the result rows before they are copied into the
                    // dataset, using the column numbers in column order and the query's display
                    // style.
                    DataQueryResultHelper.changeDisplayText(emrDataQueryParams.getModelId(), emrDataQueryParams.getBizModelId(), resultSet, colList.stream()
                            .map(m -> m.getNumber())
                            .collect(Collectors.toList()),olapInput.getQuery().getDisplayStyle());
                    this.createDataSet(colList, resultSet);
                }
            }else if (input instanceof RelationDataQueryParams){
                RelationDataQueryParams relationInput = (RelationDataQueryParams)input;
                List<DataQueryColumnInfo> colList = DataQueryRelationHelper.getColumns(emrDataQueryParams.getModelId(),emrDataQueryParams.getBizModelId());
                qingMeta  = this.buildQingMeta(colList);
                resultSet = DataQueryRelationHelper.query(relationInput);
                if (resultSet != null) {
                    DataQueryResultHelper.changeDisplayText(emrDataQueryParams.getModelId(), emrDataQueryParams.getBizModelId(), resultSet, colList.stream()
                            .map(m -> m.getNumber())
                            .collect(Collectors.toList()),relationInput.getQuery().getDisplayStyle());
                    this.createDataSet(colList, resultSet);
                }
            }
            return qingMeta;
        } catch (KDBizException kdBizException){
            getView().showTipNotification(kdBizException.getMessage());
        }
        catch (Exception ex) {
            logger.error("emr qing getMeta query failed", ex);
            getView().showTipNotification(
                    ResManager.loadKDString("查询异常，请联系运维人员处理。", "WorkbenchReportSpreadArea_4", "epm-emr-formplugin", new Object[0]));

        }finally{
            // The metadata is stored whenever it was built, even if the query or caching failed
            // afterwards, so getData can still read a column layout.
            if (qingMeta != null) {
                this.getPageCache().put("QingMeta", SerializationUtils.serializeToBase64(qingMeta));
                this.getPageCache().saveChanges();
            }
        }
        // Only the exception paths reach here; there a null qingMeta becomes an empty QingMeta.
        return qingMeta == null?new QingMeta():qingMeta;
    }

    /**
     * Reads the cache id and metadata stored by getMeta. Any exception is shown as an error
     * notification and answered with an empty QingData.
     */
    public QingData getData(String s, int startRow, int length) {
        try {
            String cacheId = this.getPageCache().get("ResultCacheId");
            QingMeta qingMeta = (QingMeta)SerializationUtils.deSerializeFromBase64(this.getPageCache().get("QingMeta"));
            return this.buildQingData(cacheId, qingMeta, startRow, length);
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
            return new QingData();
        }
    }

    protected EmrDataQueryParams getEmrDataQueryParam() {
        EmrDataQueryParams queryParams = FormHelper.getFormInputParam(getView(),EmrDataQueryParams.class,true);
        return queryParams;
    }

    private QingMeta buildQingMeta( List<DataQueryColumnInfo> colList) {
        QingMeta qingMeta = new QingMeta();
        List<Field> fields = ReportColumnHelper.convertToQingFields(colList);
        Iterator fieldIterator = fields.iterator();

        while(fieldIterator.hasNext()) {
            Field field = (Field)fieldIterator.next();
            qingMeta.addColumn(field);
        }

        return qingMeta;
    }

    /**
     * Reads length rows starting at offset startRow - 1, so startRow is treated as 1-based:
     * startRow 1 and length 50 ask for offsets 0 to 49. Each row becomes its raw value array.
     * dataindex maps every metadata column key, in metadata order, to its position in the cached
     * row layout, so columns are located by key rather than by order.
     */
    protected QingData buildQingData(String cacheId, QingMeta qingMeta, int startRow, int length) {
        CachedDataSet cacheDataSet = Algo.getCacheDataSet(cacheId);
        List<Object[]> objects = (List)cacheDataSet.getList(startRow - 1, length).stream().map((row) -> {
            return ((AbstractRow)row).values();
        }).collect(Collectors.toList());
        List<Field> qingColumns = qingMeta.getColumns();
        Map<String, Integer> dataIndexMap = new LinkedHashMap(qingColumns.size());
        RowMeta rowMeta = cacheDataSet.getRowMeta();
        Iterator columnIterator = qingColumns.iterator();

        while(columnIterator.hasNext()) {
            Field field = (Field)columnIterator.next();
            String fieldKey = field.getKey();
            dataIndexMap.put(fieldKey, rowMeta.getFieldIndex(fieldKey));
        }

        QingData qingData = new QingData();
        qingData.setRows(objects);
        qingData.setDataindex(dataIndexMap);
        return qingData;
    }

    /**
     * Returns the form's "ReportQueryParam" custom parameter as a string.
     */
    public String getFilterParameter() {
        return (String)this.getView().getFormShowParameter().getCustomParam("ReportQueryParam");
    }

    /**
     * Builds the row layout from the same column list used for the metadata, then maps each result
     * row by position. Value i is taken from row position i and, for a column typed "decimal" (any
     * case), converted with TypeUtils. The result rows are therefore expected in column order.
     * Rows are converted through a stream iterator handed to the algo dataset, which is cached
     * before being returned.
     */
    DataSet createDataSet(List<DataQueryColumnInfo> columns, AnalysisDataResult resultSet) {
        List<kd.bos.algo.Field> fields = ReportColumnHelper.convertToAlgoFields(columns);
        RowMeta rowMeta = new RowMeta((kd.bos.algo.Field[])fields.toArray(new kd.bos.algo.Field[0]));
        Iterator<Object[]> iterator = resultSet.getRows().stream().map((row) -> {
            Object[] values =new Object[fields.size()];
            for (int i = 0; i < fields.size(); i++) {
                DataQueryColumnInfo columnInfo = columns.get(i);
                if (columnInfo.getType().equalsIgnoreCase("decimal")){
                    values[i] = TypeUtils.convertToDecimal(row.getValue(i));
                }else{
                    values[i] = row.getValue(i);
                }

            }
            return values;
        }).iterator();
        // The class name serves as the algo key for the dataset.
        String algoKey = EmrDataQueryQingDataProvider.class.getName();
        DataSet dataSet = Algo.create(algoKey).createDataSet(iterator, rowMeta);
        this.cacheDataSet(dataSet);
        return dataSet;
    }

    protected boolean cacheDataSet(DataSet dataSet) {
        // The cache entry lives 600000 ms, ten minutes. Its id goes into the page cache under
        // "ResultCacheId", where getData looks it up; the method always returns true.
        CacheHint cacheHint = CacheHint.getDefault();
        cacheHint.setTimeout(600000L, TimeUnit.MILLISECONDS);
        String cacheId = dataSet.cache(cacheHint).getCacheId();
        this.getPageCache().put("ResultCacheId", cacheId);
        return true;
    }
}
