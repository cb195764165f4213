/*
 * Dialog plugin for picking users and user groups. Each row of the "userentry" grid holds a type
 * string and a member id. Rows added from the pickers use the type "bos_user" or "bos_usergroup".
 * Starting rows come from the "users" custom parameter, a serialized map from type to id list, and
 * after binding the dialog selects its rows. Toolbar items open the user or group picker, and the
 * picker's close callback appends rows for ids not yet in the grid and adds them to the selection;
 * "deluser" removes the selected rows. On OK only the selected rows go back to the parent, as a
 * Pair of two maps keyed by type, one with ids and one with localized names, and then the dialog
 * closes.
 */
package kd.epm.emr.formplugin.analysis.docmanage;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

public class EmrDocumentUserPlugin extends AbstractEmrBaseFormPlugin implements BeforeF7SelectListener {

    /**
     * Key of the user grid; some methods use the literal "userentry", which names the same
     * control.
     */
    public static final String USERENTRY_ID = "userentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addListener();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid eg = this.getControl(USERENTRY_ID);
        // Selects rows 0 to endIndex - 1 and focuses row 0; for example, endIndex 3 selects rows
        // 0, 1 and 2.
        int endIndex = eg.getEntryData().getEndIndex();
        if (endIndex != 0) {
            int[] selects =  IntStream.range(0, endIndex).toArray();
            eg.selectRows(selects, 0);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object users = this.getView().getFormShowParameter().getCustomParam("users");
        if (users != null && StringUtils.isNotEmpty(users.toString())) {
            // Each id in each type's list becomes one row, so the map {"bos_user"=[7,8]} creates
            // two rows.
            Map<String, List<Long>> user = (Map<String, List<Long>>) ObjectSerialUtil.deSerializedBytes(users.toString());
            for (Map.Entry<String, List<Long>> type2id : user.entrySet()) {
                String type = type2id.getKey();
                List<Long> ids = type2id.getValue();
                for (Long id : ids) {
                    int rowIndex = this.getModel().createNewEntryRow(USERENTRY_ID);
                    this.getModel().setValue("etype", type, rowIndex);
                    this.getModel().setValue("eusers", id, rowIndex);
                    // The user field and its number field are both set from the same id.
                    this.getModel().setValue("eusersnumber", id, rowIndex);
                }
            }
        }
    }

    /**
     * Registers the OK button, the toolbar, and this plugin as the before-F7 listener of both
     * pickers; the row-click listener only calls the default method.
     */
    private void addListener() {
        addClickListeners("btnok");
        addItemClickListeners("advcontoolbarap");
        BasedataEdit user = this.getControl("baseuser");
        user.addBeforeF7SelectListener(this);
        BasedataEdit usergroup = this.getControl("baseusergroup");
        usergroup.addBeforeF7SelectListener(this);

        EntryGrid usereg = this.getControl("userentry");

        usereg.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                RowClickEventListener.super.entryRowClick(evt);

            }
        });

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The close callback's action id is the field name, which closedCallBack switches on to
        // choose the row type.
        if ("baseuser".equals(evt.getProperty().getName()) || "baseusergroup".equals(evt.getProperty().getName())) {
            CloseCallBack type = new CloseCallBack(this, evt.getProperty().getName());
            evt.getFormShowParameter().setCloseCallBack(type);
            evt.getFormShowParameter().setHasRight(true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The action id picks the base entity name stored in etype for the new rows.
        switch (actionId) {
            case "baseuser":
                setData2UserEntry((ListSelectedRowCollection) evt.getReturnData(), "bos_user");
                break;
            case "baseusergroup":
                setData2UserEntry((ListSelectedRowCollection) evt.getReturnData(), "bos_usergroup");
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Button) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // Only the selected rows are returned, not every row in the grid.
            List<DynamicObject> userList = this.getEntrySelectedAndResultList(USERENTRY_ID);
            // Both maps iterate the same rows in order, so for each type position i in the id list
            // matches position i in the name list; for example, rows (bos_user,7,"A"),
            // (bos_usergroup,9,"G") and (bos_user,8,"B") give bos_user=[7,8] and
            // bos_user=["A","B"].
            Map<String, List<Long>> type2ids = userList.stream()
                    .collect(Collectors.groupingBy(e -> e.getString("etype"),
                            Collectors.mapping(e -> e.getLong("eusers_id"), Collectors.toList())));

            Map<String, List<String>> type2Names = userList.stream()
                    .collect(Collectors.groupingBy(e -> e.getString("etype"),
                            Collectors.mapping(e -> e.getDynamicObject("eusers").getLocaleString("name").getLocaleValue(), Collectors.toList())));

            Pair<Map<String, List<Long>>, Map<String, List<String>>> pair = new Pair<>(type2ids, type2Names);
            this.getView().returnDataToParent(pair);
            this.getView().close();
        }


    }

    private List<DynamicObject> getEntrySelectedAndResultList(String entityid) {
        int[] rows = getEnterySelectRows(entityid);
        List<DynamicObject> list = new ArrayList<>();
        for (int row : rows) {
            // Rows the model does not return are skipped.
            DynamicObject dd = this.getModel().getEntryRowEntity(entityid, row);
            if (dd != null) {
                list.add(dd);
            }
        }
        return list;
    }


    private void setData2UserEntry(ListSelectedRowCollection returnData, String baseType) {
        if (returnData == null) {
            return;
        }
        EntryGrid eg = this.getControl("userentry");
        // The old selection is read before rows are added so it can be restored together with the
        // new rows.
        int[] rowsIndex =eg.getSelectRows();
        Set<Integer> listRows = new HashSet<>();
        ArrayList<Object> oids = this.getOldDisIds();
        returnData.forEach(p -> {
            // An id already in the grid, of either type, is not added again.
            if (!oids.contains(p.getPrimaryKeyValue())) {
                int rowIndex = this.getModel().createNewEntryRow(USERENTRY_ID);
                this.getModel().setValue("etype", baseType, rowIndex);
                this.getModel().setValue("eusers", p.getPrimaryKeyValue(), rowIndex);
                this.getModel().setValue("eusersnumber", p.getPrimaryKeyValue(), rowIndex);
                listRows.add(rowIndex);
            }
        });
        setDefaultSelectRows(eg, listRows, rowsIndex);
    }

    /**
     * Joins the old selection with the new rows in a HashSet, which drops duplicates; the focus
     * goes to the first row in the set's iteration order, and if there are no rows the selection
     * is left unchanged.
     */
    private void setDefaultSelectRows(EntryGrid eg, Set<Integer> listRows, int[] rows) {
        //加上原先选中的行
        for (int row : rows) {
            listRows.add(row);
        }
        if (listRows.size() == 0) {
            return;
        }
        rows = new int[listRows.size()];
        int index = 0;
        for(Integer row : listRows) {
            rows[index++] = row;
        }
        eg.selectRows(rows, rows[0]);
    }

    /**
     * Collects the primary key of each row's user object and skips rows that have none;
     * setData2UserEntry uses these keys to skip duplicates.
     */
    private ArrayList<Object> getOldDisIds() {
        ArrayList<Object> ids = new ArrayList<>();
        this.getModel().getEntryEntity(USERENTRY_ID).forEach(p->{
            if (p.getDynamicObject("eusers") != null) {
                ids.add(p.getDynamicObject("eusers").getPkValue());
            }
        });
        return ids;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "addusergroup":
                MulBasedataEdit userGroup = this.getControl("baseusergroup");
                // Clicking the field opens the group picker; its close callback with action id
                // "baseusergroup" then adds the rows.
                userGroup.click();
                break;
            case "adduser":
                MulBasedataEdit user = this.getControl("baseuser");
                user.click();
                break;
            case "deluser":
                deleteEntryRow(USERENTRY_ID);
                break;
            default:
                break;
        }

    }

    private void deleteEntryRow(String entryId) {
        int[] rows = getEnterySelectRows(entryId);
        // With no selected rows, a tip is shown and nothing is deleted.
        if (rows.length > 0) {
            this.getModel().deleteEntryRows(entryId, rows);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "EmrDocumentUserPlugin_0", "epm-emr-formplugin", new Object[0]));
        }
    }

    private int[] getEnterySelectRows(String entityid) {
        EntryGrid eg = this.getControl(entityid);
        return eg.getSelectRows();
    }
}
