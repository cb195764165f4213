/*
 * Lets the user pick one logic entry from a list that the opening form supplies, and sends that
 * choice back to it. When the form opens, afterCreateNewData reads the JSON string from the custom
 * parameter "logicListStr" and fillEntity loads it into the entry grid as number and name rows.
 * Clicking OK calls returnData, which sends the first selected row to the parent as a map with the
 * same logicnumber and logicname keys used on input, then closes the form.
 */
package kd.epm.emr.formplugin.rules.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 分摊表达式 - 计算逻辑规则页面
 *
 */
public class ShareRuleLogicPlugin extends AbstractEmrBaseListPlugin {
    private static final String ENTRYENTITY = "entryentity";
    private static final String BTN_OK = "btnok";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String logicListStr = (String) this.getView().getFormShowParameter().getCustomParam("logicListStr");
        // A blank parameter, or a JSON array with no elements, leaves the grid exactly as the form
        // created it.
        if (StringUtils.isNotBlank(logicListStr)) {
            List<Map<String, String>> logicList = JSONUtils.parseArray(logicListStr, Map.class);
            if (CollectionUtils.isNotEmpty(logicList)) {
                fillEntity(logicList);
            }
        }

    }

    private void fillEntity(List<Map<String, String>> logicList) {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        // Clearing the collection first means the grid holds only the rows from this parameter and
        // nothing that was there before.
        entryEntity.clear();
        for (Map<String, String> map : logicList) {
            DynamicObject newRow = entryEntity.addNew();
            // Keys in each input map are renamed to grid columns: logicnumber becomes number and
            // logicname becomes name. A missing key sets the cell to null.
            newRow.set("number", map.get("logicnumber"));
            newRow.set("name", map.get("logicname"));
        }
        // Refreshes the grid on the client so the rows added to the model are shown.
        this.getView().updateView(ENTRYENTITY);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        switch (controlKey) {
            case BTN_OK:
                returnData();
                break;
            default:
                break;
        }
    }

    /**
     * 返回数据给计算规则
     */
    private void returnData() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据。", "ShareRuleLogicPlugin_1", "epm-emr-formplugin", new Object[0]));
            return;
        }
        // Only the first selected index is used, even when the grid lets several rows be selected.
        int selectRow = selectRows[0];
        // 只允许选单条数据
        Map<String, String> map = new HashMap<>(1);
        map.put("logicnumber", (String) this.getModel().getValue("number", selectRow));
        map.put("logicname", (String) this.getModel().getValue("name", selectRow));
        // The same map is set as the return data and also pushed to the parent before the form
        // closes.
        this.getView().setReturnData(map);
        this.getView().returnDataToParent(map);
        this.getView().close();
    }
}
