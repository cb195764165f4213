/*
 * Checks two form helpers under Host with the base model seed: opening a modal child from the app
 * home, finding the home page again from that child, and calling setTraceLog when nothing is
 * cached. Each test is independent.
 */
package kd.epm.emr.formplugin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.epm.emr.formplugin.ITraceLog;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** A form opened modally from the app home finds the home page again; tracing never fails its caller. */
public class FormUtilsTest {

    @Test
    public void aModalChildFindsTheAppHome() {
        // With no steps, the host's view is the app home that BaseData opens.
        Host host = BaseData.run("{\"data\": {" + BaseData.MODEL + "}, \"steps\": []}");
        IFormView home = host.getView();
        assertEquals("emr_apphome", home.getEntityId());
        FormShowParameter p = new FormShowParameter();
        p.setCustomParam("KEY_MODEL_ID", "1");
        p.setCustomParam("parent", "0");
        // openModalForm fills in the form id and the Modal show type on the given parameter before
        // the child opens, which the next two asserts read back.
        FormUtils.openModalForm(home, "emr_index_type", p);
        assertEquals("emr_index_type", p.getFormId());
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        // The opened child becomes the host's active view.
        IFormView child = host.getActiveView();
        assertNotSame(home, child);
        assertEquals("emr_index_type", child.getEntityId());
        // From the child, findHomePage reaches the very home view instance, and a null view gives
        // null rather than an exception.
        assertSame(home, FormUtils.findHomePage(child));
        assertNull(FormUtils.findHomePage(null));
    }

    @Test
    public void tracingWithNothingCachedDoesNothing() {
        // Uses only the interface's default method. The test passes as long as no exception is
        // thrown.
        new ITraceLog() { }.setTraceLog();
    }
}
