/*
 * Shows the filterable fields of the business entity named by the "entityNumber" custom parameter
 * in the "entryentity" grid and hands the chosen field back to the calling form.
 * afterCreateNewData fills one grid row per field, and afterBindData then highlights the row whose
 * field id equals the "selectfieldid" parameter. Clicking OK or double-clicking a row both lead to
 * returnData, which returns the row's values to the parent and closes the form.
 */
package kd.epm.emr.formplugin.rules.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.util.StringUtils;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.util.CollectionUtils;

/**
 * 业务对象字段选择
 */
public class EmrEntityObjectFieldSelectFormPlugin extends AbstractEmrBaseFormPlugin implements RowClickEventListener {

    /**
     * Registers the OK button and this plugin as the grid's row listener, so a double-click
     * reaches entryRowDoubleClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String entityNumber = (String) this.getFormCustomParam("entityNumber");

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        List<FilterField> filterFields = EntityTypeUtil.getFilterFields(new GetFilterFieldsParameter(dataEntityType));

        // A null or empty field list leaves the grid with no rows, so OK then only shows the tip.
        if (CollectionUtils.isNotEmpty(filterFields)) {
            // All rows are created first, so loop index i addresses row i. For example, three
            // fields fill rows 0, 1 and 2.
            this.getModel().batchCreateNewEntryRow("entryentity", filterFields.size());

            for (int i = 0; i < filterFields.size(); i++) {
                FilterField filterField = filterFields.get(i);
                this.getModel().setValue("displaynumber", filterField.getFullFieldName(), i);
                // The field id stores the same full field name as the display number, so the
                // returned "fieldid" and "displaynumber" always hold equal values.
                this.getModel().setValue("fieldid", filterField.getFullFieldName(), i);
                this.getModel().setValue("displayname", filterField.getFullFieldCaption(), i);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The parameter is turned into text with String.valueOf, so a non-string value can still
        // be matched. A missing parameter stays null and skips the preselection.
        String selectFieldId = (String) Optional.ofNullable(this.getFormCustomParam("selectfieldid")).map(String::valueOf).orElse(null);
        if (StringUtils.isNotEmpty(selectFieldId)) {
            // The counter follows the entry rows in model order, which is taken as the grid row
            // index. Only the first matching row is selected. With no match, no row is selected.
            int focusRowIndex = 0;
            for (DynamicObject dynamicObject : this.getModel().getEntryEntity("entryentity")) {
                if (Objects.equals(dynamicObject.getString("fieldid"), selectFieldId)) {
                    EntryGrid entryentity = this.getControl("entryentity");
                    // 设置选中行
                    entryentity.selectRows(new int[]{focusRowIndex},focusRowIndex);
                    return;
                }
                focusRowIndex++;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(controlKey)) {
            EntryGrid entryentity = this.getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择字段","EmrBaseDataFieldSelectFormPlugin_1","epm-emr-formplugin", new Object[0]));
                return;
            }
            // When several rows are selected, only the first index in the array is returned.
            int row = selectRows[0];
            this.returnData(row);
        }
    }

    /**
     * Builds a map keyed by the three column names from the given row, returns it to the parent,
     * and only then closes this view.
     */
    private void returnData(int row) {
        Map<String, String> returnMap = new HashMap<>();
        returnMap.put("displaynumber", this.getModel().getValue("displaynumber", row).toString());
        returnMap.put("displayname", this.getModel().getValue("displayname", row).toString());
        returnMap.put("fieldid", this.getModel().getValue("fieldid", row).toString());
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowDoubleClick(evt);
        // A double-click returns the clicked row straight away, without a selection check or the
        // OK button.
        this.returnData(evt.getRow());
    }
}
