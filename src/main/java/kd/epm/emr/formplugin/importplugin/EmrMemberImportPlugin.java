/*
 * Supplies the parent member-import plugin with an EmrBaseDataF7Parameter as its base-data F7
 * parameter, so the inherited import flow works with that parameter object.
 */
package kd.epm.emr.formplugin.importplugin;

import kd.epm.emr.business.model.f7.EmrBaseDataF7Parameter;
import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;
import kd.epm.epbs.formplugin.model.importplugin.MemberImportPlugin;

/**
 * @description: 导入
 */
public class EmrMemberImportPlugin extends MemberImportPlugin {

    @Override
    protected BaseDataF7Parameter getBaseDataF7Paramter() {
        BaseDataF7Parameter baseDataF7Parameter = new EmrBaseDataF7Parameter();
        return baseDataF7Parameter;
    }
}
