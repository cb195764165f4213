/*
 * When the form is opened with a focus node id that is neither empty nor "0", it refreshes the
 * left tree around that node and fills the entry grid from a JSON list passed in the "data"
 * parameter. Otherwise nothing is loaded, and "data" is ignored even if present. Each map in the
 * list becomes one row, taking its id, number, name, type and extfield keys.
 */
package kd.epm.emr.formplugin.rules.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.epbs.common.tree.TreeBuilderUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

public class RuleTreeRightF7Plugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String chekNodeId = (String)formShowParameter.getCustomParam("focusNodeId");
        // Both the tree refresh and the grid load depend on this check, so an empty or "0" node id
        // leaves the form blank.
        if(StringUtils.isNotEmpty(chekNodeId) && !"0".equals(chekNodeId)) {
            TreeView treeView = (TreeView)getControl("lefttree");
            // The refresh is skipped if the form has no "lefttree" control, but the grid is still
            // filled.
            if (treeView != null)
                TreeBuilderUtils.refreshTree(treeView, chekNodeId);
            String data = (String)formShowParameter.getCustomParam("data");
            if (StringUtils.isNotEmpty(data))
                Optional.ofNullable((List<Map<String, Object>>) JSONUtils.parse(data, List.class))
                        .ifPresent(dataMapList -> {
                            // An empty list creates no rows.
                            if (!dataMapList.isEmpty()) {
                                // Creates all rows first so rowIndex lines up with the list order.
                                getModel().batchCreateNewEntryRow("entryentity", dataMapList.size());
                                int rowIndex = 0;
                                // Missing keys give null values for those columns.
                                for (Map<String, Object> dataMap : dataMapList) {
                                    this.getModel().setValue("id", dataMap.get("id"), rowIndex);
                                    this.getModel().setValue("number", dataMap.get("number"), rowIndex);
                                    this.getModel().setValue("name", dataMap.get("name"), rowIndex);
                                    this.getModel().setValue("type", dataMap.get("type"), rowIndex);
                                    this.getModel().setValue("extfield", dataMap.get("extfield"), rowIndex);
                                    rowIndex++;
                                }
                            }
                        });
        }
    }
}
