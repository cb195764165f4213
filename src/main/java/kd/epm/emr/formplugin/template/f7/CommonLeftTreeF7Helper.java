/*
 * Static helpers for the left tree dialog: one creates the tree builder named in the dialog's
 * parameters, and the other restores the dialog's serialized TplTreeF7Context.
 */
package kd.epm.emr.formplugin.template.f7;

import kd.bos.form.IFormView;
import kd.epm.emr.business.template.tree.TplTreeF7Context;
import kd.epm.epbs.common.tree.AbstractTreeBuilder;
import kd.epm.epbs.common.tree.SimpleDynamicTreeBuilder;
import kd.epm.epbs.common.tree.TreeContext;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.ReflectUtils;
import kd.epm.epbs.common.util.StringUtils;

public class CommonLeftTreeF7Helper {

    public static final String TREE_BUILDER_CLASSNAME = "treeBuilderClassName";
    public static final String CONTEXT_CACHE = "contextcache";

    /**
     * The builder class is the one named by treeBuilderClassName, or SimpleDynamicTreeBuilder when
     * that parameter is empty. It is created by reflection and only afterwards given the context,
     * so it must be an AbstractTreeBuilder that can be created without arguments.
     */
    public static AbstractTreeBuilder getTreeBuilder(IFormView view, TreeContext treeContext) {
        String builderStr = (String)view.getFormShowParameter().getCustomParam(TREE_BUILDER_CLASSNAME);
        if (StringUtils.isEmpty(builderStr)) {
            builderStr = SimpleDynamicTreeBuilder.class.getName();
        }
        AbstractTreeBuilder o = (AbstractTreeBuilder) ReflectUtils.newInstance(builderStr);
        o.setContext(treeContext);
        return o;
    }

    public static TplTreeF7Context getCtx(IFormView view) {
        String ctx = (String) view.getFormShowParameter().getCustomParam(CONTEXT_CACHE);
        // Without a contextcache parameter a fresh context for emr_templatecatalog is returned;
        // otherwise the string is deserialized and cast.
        return (TplTreeF7Context) (ctx == null ? new TplTreeF7Context("emr_templatecatalog") : ObjectSerialUtil.deSerializedBytes(ctx));
    }

}
