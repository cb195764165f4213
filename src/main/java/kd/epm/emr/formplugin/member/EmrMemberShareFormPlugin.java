/*
 * When members are shared, gives each entity member a default change type through
 * EntityChangeRdUtil; members of any other dimension type are left as they are.
 */
package kd.epm.emr.formplugin.member;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.emr.business.model.member.EntityChangeRdUtil;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.formplugin.model.MemberShareFormPlugin;

public class EmrMemberShareFormPlugin extends MemberShareFormPlugin {

    protected void addDefaultChangeType(EpbsModelCache modelCache,DimTypeEnum dimTypeEnum,Collection<DynamicObject> entityMembers){
        if(dimTypeEnum!=DimTypeEnum.Entity){
            return;
        }
        // Each member in the collection gets the default separately, and an empty collection does
        // nothing.
        for(DynamicObject entityMember:entityMembers){
            //新增-默认变更类型
            EntityChangeRdUtil.addDefaultChangeType(modelCache,dimTypeEnum,entityMember);
        }
    }
}
