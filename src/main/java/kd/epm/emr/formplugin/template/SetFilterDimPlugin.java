/*
 * A dialog that lists dimensions in an entry grid so the user can pick filter dimensions.
 * afterBindData reads two JSON strings from the custom params, dimMaps and filterDims, writes one
 * row per dimension map, and preselects the rows whose number appears in filterDims. On btnok, the
 * numbers of the selected rows are returned to the parent as a JSON array, and then the dialog
 * closes.
 */
package kd.epm.emr.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * @Description 设置过滤维度
 */
public class SetFilterDimPlugin extends AbstractEmrBaseFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String ENTRY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String dimMaps = (String)formShowParameter.getCustomParam("dimMaps");
        String filterDims = (String)formShowParameter.getCustomParam("filterDims");
        // Without dimMaps, the grid is left untouched.
        if (StringUtils.isNotEmpty(dimMaps)){
            List<Map<String, String>> dims = (List<Map<String, String>>)SerializationUtils.fromJsonString(dimMaps, List.class);
            initEntryEntity(dims,filterDims);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opKey = ((Control)evt.getSource()).getKey();
        if (BTN_OK.equals(opKey)){
            setReturnDataToParent();
            getView().close();
        }
    }

    protected void initEntryEntity(List<Map<String, String>> dimMaps,String filterDims){
        if (CollectionUtils.isEmpty(dimMaps)) {
            return;
        }
        // The empty default keeps the contains check below valid when no filterDims are passed.
        List<String> filterDimNumbers = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(filterDims)) {
            filterDimNumbers = (List<String>)SerializationUtils.fromJsonString(filterDims, List.class);
        }
        List<Integer> selRows = new ArrayList<>(dimMaps.size());
        IDataModel dataModel = this.getModel();
        dataModel.beginInit();
        // Old rows are deleted and exactly dimMaps.size() rows are created, so list index i is
        // written to grid row i.
        dataModel.deleteEntryData(ENTRY);
        dataModel.batchCreateNewEntryRow(ENTRY, dimMaps.size());
        for (int i = 0; i < dimMaps.size(); i ++) {
            Map<String, String>  map = dimMaps.get(i);
            String number = map.get("number");
            dataModel.setValue("number", number, i);
            dataModel.setValue("name", map.get("name"), i);

            // For example, with dimensions A, B, C and filterDims ["B"], selRows becomes [1].
            if (filterDimNumbers.contains(number)){
                selRows.add(i);
            }
        }
        dataModel.endInit();
        // The grid is refreshed after endInit and before rows are selected, so the selection
        // applies to the new rows.
        this.getView().updateView(ENTRY);
        if (CollectionUtils.isNotEmpty(selRows)){
            EntryGrid entry = this.getControl(ENTRY);
            int[] rows = selRows.stream().mapToInt(Integer::valueOf).toArray();
            entry.selectRows(rows , 0);
        }
    }

    protected List<String> getEntryEntityRows(){
        EntryGrid entryGrid = (EntryGrid)this.getControl(ENTRY);
        int[] rows = entryGrid.getSelectRows();
        List<String> dimNumbers = new ArrayList<>(16);
        // If nothing is selected, the result is an empty list, which is returned to the parent as
        // "[]".
        if (rows != null) {
            IDataModel dataModel = this.getModel();
            for (int row : rows) {
                dimNumbers.add((String)dataModel.getValue("number", row));
            }
        }
        return dimNumbers;
    }

    protected void setReturnDataToParent(){
        List<String> dimNumbers = getEntryEntityRows();
        // The parent receives a JSON array of dimension numbers, for example ["A","C"], in the
        // same order as the selected rows.
        getView().returnDataToParent(SerializationUtils.toJsonString(dimNumbers));
    }
}
