// Stand-in for the host platform (kd.bos): the light-analysis panel of a page, which reads its data from the page's data provider.
package kd.bos.qing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.qing.Field;
import kd.bos.entity.qing.IQingDataProvider;
import kd.bos.entity.qing.QingData;
import kd.bos.entity.qing.QingMeta;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;

public class QingAnalysisPanel extends Control {
    /** Rows the panel asks for at a time. */
    public static final int PAGE_SIZE = 100;

    /**
     * A person opens (or refreshes) the analysis: the panel asks each data provider of the page for its columns,
     * then for the first page of rows (rows count from 1), and shows both.
     */
    @Override
    public void fireClick() {
        String entity = view.getFormShowParameter().getFormId();
        for (IFormPlugin plugin : ((FormView) view).getPlugInProxy().getPlugIns()) {
            if (!(plugin instanceof IQingDataProvider)) {
                continue;
            }
            IQingDataProvider provider = (IQingDataProvider) plugin;
            QingMeta meta = provider.getMeta(entity);
            List<String> columns = new ArrayList<>();
            for (Field f : meta.getColumns()) {
                columns.add(f.getKey());
            }
            record("columns", columns);
            QingData data = provider.getData(entity, 1, PAGE_SIZE);
            List<List<Object>> rows = new ArrayList<>();
            if (data.getRows() != null) {
                for (Object[] row : data.getRows()) {
                    rows.add(Arrays.asList(row));
                }
            }
            record("dataindex", data.getDataindex());
            record("rows", rows);
        }
    }
}
