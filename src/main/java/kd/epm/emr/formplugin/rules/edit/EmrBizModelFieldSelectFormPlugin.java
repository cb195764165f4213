/*
 * Lets the user pick one dimension of a business model and hands it back to the form that opened
 * it. afterCreateNewData fills one entry row per dimension of the model named by the bizmodel
 * parameter and caches the index of the row matching selectfieldid. afterBindData then selects
 * that row. Confirming with btnok or double-clicking a row returns that row's number, name and
 * field id to the parent and closes the view.
 */
package kd.epm.emr.formplugin.rules.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.NumberUtil;

/**
 * @Description 从业务模型中选择维度插件
 */

public class EmrBizModelFieldSelectFormPlugin extends AbstractEmrBaseFormPlugin implements RowClickEventListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both the OK button and row clicks on the grid are routed back to this plugin.
        this.addClickListeners("btnok");
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without a valid bizmodel id the grid stays empty.
        long bizModelId = LongUtil.toLong(getFormCustomParam("bizmodel"));
        if (IDUtils.isNotNull(bizModelId)) {
            BizModelBean bizModelById = EpbsModelCacheHelper.get(this.getModelId()).getBizModelById(bizModelId);
            List<IBizModelDim> bizModelDimCollection =
                    new ArrayList<>(bizModelById.getBizModelDimCollection());
            // All rows are created first so the loop can set values by index i, which lines up
            // with the dimension list.
            getModel().batchCreateNewEntryRow("entryentity", bizModelDimCollection.size());

            long selectFieldId = LongUtil.toLong(getFormCustomParam("selectfieldid"));
            int selectIndex = -1;

            for (int i = 0; i < bizModelDimCollection.size(); i++) {
                IBizModelDim bizModelDim = bizModelDimCollection.get(i);
                getModel().setValue("displaynumber", bizModelDim.getNumber(), i);
                getModel().setValue("displayname", bizModelDim.getNameString(), i);

                getModel().setValue("fieldid", bizModelDim.getId(), i);
                // For example, if selectfieldid equals the id of the third dimension, index 2 is
                // cached; the page cache carries it because the grid selection is only applied
                // later in afterBindData.
                if (IDUtils.isNotNull(selectFieldId) && bizModelDim.getId() == selectFieldId) {
                    selectIndex = i;
                    this.getPageCache().put("selectFieldId", String.valueOf(selectIndex));
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
        // The cache key holds a row index, not a field id, and -1 is the fallback when nothing was
        // cached.
        entryentity.selectRows(NumberUtil.toInt(this.getPageCache().get("selectFieldId"), -1));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String controlKey = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(controlKey)) {
            EntryGrid entryentity = (EntryGrid) this.getControl("entryentity");
            // Only the first selected row is returned; with no selection a tip is shown and the
            // form stays open.
            int[] selectRows = entryentity.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择字段", "EmrBaseDataFieldSelectFormPlugin_1",
                                "epm-emr-formplugin", new Object[0]));
                return;
            }
            this.returnData(selectRows[0]);
        }
    }

    /**
     * Each value is turned into a string with toString, so all three cells must be filled for the
     * chosen row.
     */
    private void returnData(int selectRow) {
        Map<String, String> returnMap = new HashMap<>();
        returnMap.put("displaynumber", getModel().getValue("displaynumber", selectRow).toString());
        returnMap.put("displayname", getModel().getValue("displayname", selectRow).toString());
        returnMap.put("fieldid", getModel().getValue("fieldid", selectRow).toString());
        this.getView().returnDataToParent(returnMap);
        this.getView().close();
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowDoubleClick(evt);
        // A double-click returns the clicked row directly, without the selection check done for
        // btnok.
        this.returnData(evt.getRow());
    }
}
