// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the data permission assignment page (permission tabs, one row per granted member set).
package kd.epm.epbs.formplugin.permission.data;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.epm.epbs.business.permission.authset.DataPermAssignPluginService;
import kd.epm.epbs.business.permission.bean.PermDimMemberBean;
import kd.epm.epbs.business.permission.bean.PermMemberBean;
import kd.epm.epbs.business.permission.bean.TabManagerBean;
import kd.epm.epbs.business.permission.bean.TabRowBean;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.bean.tab.TabManager;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class DataRoleRightAuthPlugin extends AbstractBaseFormPlugin implements TabSelectListener {

    public static final String ENTRY = "entryentity";
    public static final String FIRST_TAB = "tabap";
    public static final String DIM_COLUMN = "number_dim";
    private static final String CUR_TAB = "cur_first_tab";
    private static final String CUR_BEAN = "cur_tab_bean";
    private final TabManagerHelper tabManagerHelper = new TabManagerHelper();

    /** Reads the tabs of a first-level tab, kept serialized in the page cache under the tab key. */
    public static class TabManagerHelper {
        public TabManager<TabInfo<TabManagerBean>> getTabManager(IPageCache cache, String firstLevelTab) {
            String data = cache.get(firstLevelTab);
            return data == null ? new TabManager<>() : ObjectSerialUtil.deSerializedBytes(data);
        }
    }

    public TabManagerHelper getTabManagerHelper() {
        return tabManagerHelper;
    }

    public IPageCache getCache() {
        return getPageCache();
    }

    protected DataPermAssignPluginService initService() {
        return new DataPermAssignPluginService();
    }

    /** The entity of the node chosen in the left tree of the opener. */
    protected String getSelectLeftEntityNumber() {
        return (String) getFormCustomParam("leftEntityNumber");
    }

    /** The business model of the node chosen in the left tree of the opener. */
    protected Long getSelectLeftBizModelId() {
        Object id = getFormCustomParam("leftBizModelId");
        return id == null ? 0L : Long.valueOf(id.toString());
    }

    protected AuthTypeEnum getAuthType() {
        Object type = getFormCustomParam("authType");
        for (AuthTypeEnum e : AuthTypeEnum.values()) {
            if (String.valueOf(e.getType()).equals(String.valueOf(type))) {
                return e;
            }
        }
        return AuthTypeEnum.values()[0];
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getControl(FIRST_TAB);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initAftercreateNewData();
    }

    /** Opens the first-level tab the page was opened on. */
    protected void initAftercreateNewData() {
        String tabKey = (String) getFormCustomParam("firstLevelTab");
        if (tabKey != null) {
            changeFirstLevelTab(tabKey);
        }
    }

    /** Keeps the parameters of the left tree for the next request. */
    protected void changeCacheTree(Map<String, Object> params) {
        getPageCache().put("cacheTree", JSON.toJSONString(params));
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        changeFirstLevelTab(tabSelectEvent.getTabKey());
    }

    /** Saves the rows of the tab being left, then shows the chosen one; false when the rows did not pass. */
    protected boolean changeFirstLevelTab(String tabKey) {
        String current = getPageCache().get(CUR_TAB);
        String bean = getPageCache().get(CUR_BEAN);
        if (current != null && bean != null) {
            TabManagerBean data = ObjectSerialUtil.deSerializedBytes(bean);
            if (!requestEntryEntityData(current).apply(data)) {
                return false;
            }
            getPageCache().put(CUR_BEAN, ObjectSerialUtil.toByteSerialized(data));
        }
        getPageCache().put(CUR_TAB, tabKey);
        renderSecondLevelTab(tabKey);
        return true;
    }

    /** Shows the first tab of a first-level tab in the entry. */
    protected void renderSecondLevelTab(String firstLevelTabKey) {
        List<TabInfo<TabManagerBean>> tabs = getTabManagerHelper().getTabManager(getCache(), firstLevelTabKey).getTabs();
        if (tabs.isEmpty() || tabs.get(0).getData() == null) {
            return;
        }
        TabManagerBean data = tabs.get(0).getData();
        getPageCache().put(CUR_BEAN, ObjectSerialUtil.toByteSerialized(data));
        fillEntryEntity(data);
    }

    /** One entry row per permission row, one column per member. */
    protected void fillEntryEntity(TabManagerBean data) {
        getModel().deleteEntryData(ENTRY);
        for (TabRowBean rowBean : data.getTabRowBeans()) {
            int row = getModel().createNewEntryRow(ENTRY);
            List<PermMemberBean> beans = rowBean.getPermMemberBeanList();
            for (int col = 0; beans != null && col < beans.size(); col++) {
                if (beans.get(col) instanceof PermDimMemberBean) {
                    fillEntryRowValue((PermDimMemberBean) beans.get(col), col, row);
                }
            }
        }
    }

    /** Writes a member into a column of an entry row. */
    protected void fillEntryRowValue(PermDimMemberBean bean, int colIndex, int rowIndex) {
        getModel().setValue(DIM_COLUMN + colIndex, bean.getName(), rowIndex);
        getModel().setValue("range_dim" + colIndex, bean.getScope(), rowIndex);
        getModel().setValue("memberid_dim" + colIndex, bean.getMemberid(), rowIndex);
    }

    /** Reads the entry rows back into the tab's permission rows; false stops leaving the tab. */
    protected Function<TabManagerBean, Boolean> requestEntryEntityData(String firstLevelTab) {
        return data -> {
            if (data.getTabRowBeans() != null) {
                data.getTabRowBeans().clear();
            }
            int cols = data.getAuthSetRowBean().getDetails().size();
            for (int row = 0; row < getModel().getEntryRowCount(ENTRY); row++) {
                TabRowBean rowBean = new TabRowBean(data.getGroupId(), GlobalIdUtil.genGlobalLongId());
                for (int col = 0; col < cols; col++) {
                    Object memberId = getModel().getValue("memberid_dim" + col, row);
                    if (memberId != null) {
                        PermDimMemberBean bean = new PermDimMemberBean();
                        bean.setName((String) getModel().getValue(DIM_COLUMN + col, row));
                        bean.setMemberid(memberId.toString());
                        Object scope = getModel().getValue("range_dim" + col, row);
                        bean.setScope(scope == null ? 0 : Integer.parseInt(scope.toString()));
                        rowBean.addPermMemberBean(bean);
                    }
                }
                data.addTabRowBean(rowBean);
            }
            return true;
        };
    }

    /** Which columns the entry shows for a tab; every column of the tab's dimensions by default. */
    protected void customColumn(TabManagerBean bean, AuthTypeTabEnum authTypeTabEnum, List<String> showColumn,
            List<String> hiddenColumn, Map<String, ILocaleString> key2ColumnName) {
        for (int i = 0; i < bean.getAuthSetRowBean().getDetails().size(); i++) {
            showColumn.add(DIM_COLUMN + i);
        }
    }

    /** The column index of a column key such as "number_dim2". */
    protected int getIndex(String key) {
        return Integer.parseInt(key.replaceAll("\\D", ""));
    }

    /** The dimension (or business entity) of a column of the tab shown. */
    protected AuthSetDetailBean getDimNumberMap(int index) {
        TabManagerBean bean = ObjectSerialUtil.deSerializedBytes(getPageCache().get(CUR_BEAN));
        return bean.getAuthSetRowBean().getDetails().get(index);
    }

    /** The first column of a business permission tab holds business records, not members. */
    protected boolean isBizSetColumn(String key) {
        String bean = getPageCache().get(CUR_BEAN);
        return bean != null && getIndex(key) == 0
                && ((TabManagerBean) ObjectSerialUtil.deSerializedBytes(bean)).getAuthType() == AuthTypeEnum.BIZ.getType();
    }
}
