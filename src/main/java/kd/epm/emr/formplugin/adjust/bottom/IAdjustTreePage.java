/*
 * Defines the shared behaviour of the pages in the adjustment tree area, where the organization
 * tree and template tree are switched. Its default methods give neutral values, such as the id "0"
 * or an empty map, so a page overrides only the accessors it uses. getTreeView finds the bottom
 * tree form from any page, either the page itself or through the page pool in a plugin's page
 * cache. disPatchMsg picks whether a command goes to the parent view, the current view or both,
 * based on the command's receiver.
 */
package kd.epm.emr.formplugin.adjust.bottom;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adjust.proxy.IAdjustPageDispatcher;
import kd.epm.epbs.formplugin.pageinteraction.CommandParam;

/**
 * 描述:
 * 组织，模板树切换的指令接口
 *
 */
public interface IAdjustTreePage extends IAdjustPageDispatcher {
    /**
     * Control keys for the tab container, the two tree tab pages and the two tree views.
     */
    String tabap = "tabap";
    String tabpageap_entity = "myorg_tree";
    String tabpageap_template = "myreport_tree";
    String treeview_entity = "treeview_entity";
    String treeview_template = "treeview_template";

    /**
     * Keys for the active entity, template and report scheme ids.
     */
    String ENTITY_ACTIVE_ID = "entityActiveId";
    String TMPL_ACTIVE_ID = "tmplActiveId";
    String SCHEMA_ACTIVE_ID = "rptSchemeId";

    String REPORT_SCHEME_DIM_MEMBER = "reportSchemeDimMember";

    default void templateTreeNodeFocus(Long templateId) {
    }

    default void orgTreeNodeClick(TreeNodeEvent treeNodeEvent) {
    }

    default void templateTreeNodeClick(TreeNodeEvent treeNodeEvent) {
    }

    String getSender();

    /**
     * Returns "0" rather than null when nothing is selected, so callers can parse the id without a
     * null check.
     */
    default String getSelectTmpId() {
        return "0";
    }

    default void setSelectTmpId(String tmpId) {
    }


    default void setRptSchemeId(String rptSchemeId) {
    }

    default void setRptSchemeDimMember(HashMap<String, Long> map) {
    }

    /**
     * Returns a new empty map on each call, so a caller's changes are never shared between calls.
     */
    default Map<String, Long> getRptSchemeDimMember() {
        return new HashMap<>(8);
    }

    default String getSelectOrgId() {
        return "0";
    }

    default void setSelectOrgId(String orgId) {

    }

    default void activeTreeTab(String tabKey) {
    }

    /**
     * The default returns null, meaning no active tab is known.
     */
    default String getActiveTreeTabKey() {
        return null;
    }

    /**
     * Reads the cache of the bottom tree form, so state written there is seen by every page that
     * resolves the same tree view.
     */
    default IPageCache getTreeViewPageCache(IFormView view) {
        return getTreeView(view).getPageCache();
    }

    default IFormView getTreeView(IFormView view) {
        // The bottom tree form is its own tree view, so no lookup is needed.
        if ("emr_adjusttree_bottom".equals(view.getFormShowParameter().getFormId())) {
            return view;
        }
        FormViewPluginProxy curproxy = ((FormViewPluginProxy) view.getService(FormViewPluginProxy.class));
        IPageCache iPageCache = null;
        // Takes the page cache of the last AbstractFormPlugin in the plugin list; plugins of other
        // types are ignored.
        for (IFormPlugin pl : curproxy.getPlugIns()) {
            if (AbstractFormPlugin.class.isAssignableFrom(pl.getClass())) {
                iPageCache = ((AbstractFormPlugin) AbstractFormPlugin.class.cast(pl)).getPageCache();
            }
        }
        // If no plugin supplies a page cache, there is no pool to search, and null is returned.
        if (iPageCache == null) {
            return null;
        }
        Map<String, String> pagePool = getPagePool(iPageCache);
        // The pool is read as page id to form id: the first entry whose form id is
        // "emr_adjusttree_bottom" gives the page id for view.getView. If no entry matches,
        // findFirst().get() throws NoSuchElementException.
        return view.getView(pagePool.entrySet().stream().filter(p -> p.getValue().equals("emr_adjusttree_bottom")).findFirst().get().getKey());
    }

    /**
     * 未指定receiver时，同时分发给父界面和当前界面；receiver为父界面时只分发给父界面，否则分发给当前界面
     *
     * @param curview 当前界面
     * @param com     指令
     */
    @Override
    default void disPatchMsg(IFormView curview, CommandParam com) {
        String receiver = com.getReceiver();
        if (StringUtils.isEmpty(receiver)) {
            disPatchMsgMsgToParent(curview, com);
            IAdjustPageDispatcher.super.disPatchMsg(curview, com);
        } else {
            // For example, if the receiver equals the parent's form id, only the parent gets the
            // command and the current view gets nothing.
            if (curview.getParentView().getFormShowParameter().getFormId().equals(receiver)) {
                disPatchMsgMsgToParent(curview, com);
            } else {
                IAdjustPageDispatcher.super.disPatchMsg(curview, com);
            }
        }
    }

    default void disPatchMsgMsgToParent(IFormView curview, CommandParam com) {
        // Without a parent there is nowhere to dispatch, so the command is dropped.
        if (curview == null || curview.getParentView() == null) {
            return;
        } // 分发指令

        IAdjustPageDispatcher.super.disPatchMsg(curview.getParentView(), com);
        // Sends the parent's pending actions to the client, so changes made while the command runs
        // on the parent are shown.
        curview.sendFormAction(curview.getParentView());
    }
}
