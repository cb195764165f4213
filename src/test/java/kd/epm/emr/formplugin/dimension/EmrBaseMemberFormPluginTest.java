package kd.epm.emr.formplugin.dimension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.emr.formplugin.EmrBaseMemberFormPlugin;
import kd.epm.epbs.business.model.f7.MemberF7Parameter;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** J02: the member form builds its member F7 on the model's currency dimension, and refuses a model that has none. */
public class EmrBaseMemberFormPluginTest {

    @Test
    public void memberF7NeedsACurrencyDimension() throws Exception {
        Host host = BaseData.run(BaseData.script("", "kd.epm.emr.formplugin.EmrBaseMemberFormPlugin", "\"KEY_MODEL_ID\": 1", ""));
        BaseData.assertNoException(host);
        EmrBaseMemberFormPlugin plugin = (EmrBaseMemberFormPlugin) host.getView().getPlugInProxy().getPlugIns().get(0);
        Method m = EmrBaseMemberFormPlugin.class.getDeclaredMethod("getMemberF7Paramter");
        m.setAccessible(true);
        MemberF7Parameter p = (MemberF7Parameter) m.invoke(plugin);
        assertEquals(Long.valueOf(1L), p.getModelId());
        assertEquals(Long.valueOf(14L), p.getDimensionId());
        assertEquals("Currency", p.getDimensionNumber());
        // the mistake: the model loses its currency dimension
        DeleteServiceHelper.delete("epbs_dimension", new QFilter[]{new QFilter("id", "=", 14L)});
        try {
            m.invoke(plugin);
            throw new AssertionError("no error without a currency dimension");
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof KDBizException);
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("体系内不存在币种维度"));
        }
    }
}
