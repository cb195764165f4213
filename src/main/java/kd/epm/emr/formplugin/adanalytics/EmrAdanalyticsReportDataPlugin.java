/*
 * Supplies the report list data as a dataset with six fixed column names, each typed as a string,
 * and no rows, because its source is an empty collection.
 */
package kd.epm.emr.formplugin.adanalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 记录展示表现形式
 *
 */
public class EmrAdanalyticsReportDataPlugin extends AbstractReportListDataPlugin {

    private static List<String> commonFields = Arrays.asList("eventid", "opuser", "ipfield", "transaction", "optime", "amount");


    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        Collection<Object[]> list = Collections.emptyList();

        List<String> fields = new ArrayList<>(commonFields.size());
        fields.addAll(commonFields);

        // One StringType is made per field, so the type array always matches the field count,
        // which is six here.
        DataType[] dataTypes = IntStream.range(0, fields.size()).mapToObj(e -> DataType.StringType).toArray(DataType[]::new);
        RowMeta rowMeta = new RowMeta(fields.toArray(new String[0]), dataTypes);

        // The Algo environment is created under the name "queryauditlog", and the empty list
        // yields a zero-row dataset that still carries the column meta.
        return new CollectionDataSet((Environment) Algo.create("queryauditlog"), list, rowMeta);

    }
}
