/*
 * Lists business models as an authorization-setting picker and labels the model type column.
 * setAuthSetQFilter reads the model id and the already-assigned entries from form custom
 * parameters, and packageData turns the type code into a readable name.
 */
package kd.epm.emr.formplugin.bizmodel;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.formplugin.AbstractEmrBaseListPlugin;
import kd.epm.epbs.business.permission.data.AuthBizBean;
import kd.epm.epbs.common.bean.tab.TabInfo;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.formplugin.permission.data.authset.IAuthSetF7Plugin;

public class EmrBizModelListPlugin extends AbstractEmrBaseListPlugin implements IAuthSetF7Plugin {

    @Override
    public void initialize() {
        super.initialize();
        // Runs the interface's default initialize after the parent's, so both sets of setup apply.
        IAuthSetF7Plugin.super.initialize();
    }

    @Override
    public void setAuthSetQFilter(boolean isSource, SetFilterEvent e) {
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));

        if(isSource){
            // The source side gets the always-false filter 1 = 0, so it lists no rows.
            e.getQFilters().add(new QFilter("1","=","0"));
        }else{
            // The target side lists enabled models of type "2" in the model passed as "model".
            e.getQFilters().add(new QFilter("model","=",modelId)
                    .and("type","=","2")
                    .and("enable","=","1"));

            // The assigned entries come as a serialized TabInfo. Their map keys are the ids that
            // the not-in filter removes, so models already assigned do not appear again.
            TabInfo<AuthBizBean> tab = (TabInfo<AuthBizBean>)  ObjectSerialUtil.deSerializedBytes((String) this.getView().getFormShowParameter().getCustomParam("authsetvalues"));
            Set<Long> ids = tab.getData().getDatas().keySet();

            if(CollectionUtils.isNotEmpty(ids)) {
                e.getQFilters().add(new QFilter("id","not in",ids));
            }
            e.setOrderBy("dseq");
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);

        // Type labels: "2" reads as relation model. Any other value reads as extended
        // multidimensional when isextmulti is set, and as multidimensional otherwise.
        if (ComboColumnDesc.class.isAssignableFrom(e.getSource().getClass())){
            String fieldKey = ((ComboColumnDesc) e.getSource()).getKey();
            if("type".equals(fieldKey)){
                String value = ResManager.loadKDString("多维模型","EmrBizModelListPlugin_1", "epm-emr-formplugin", new Object[0]);

                if("2".equals(e.getRowData().get("type"))){
                    value = ResManager.loadKDString("关系模型","EmrBizModelListPlugin_2", "epm-emr-formplugin", new Object[0]);
                }else{
                    if(e.getRowData().getBoolean("isextmulti")){
                        value = ResManager.loadKDString("拓展多维模型","EmrBizModelListPlugin_3", "epm-emr-formplugin", new Object[0]);
                    }
                }

                e.setFormatValue(value);
            }
        }
    }
}
