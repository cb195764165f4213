/*
 * Opens the model-extension F7 page with a JSON form input of fields and their preset members,
 * then checks what the page keeps in its page cache, read back through ModelExtendF7Helper. The
 * first test builds one F7 per field the business model knows and skips unknown fields. It then
 * drives the member F8 of the Entity field, clearing it, picking E02 and confirming, and checks
 * that the cache holds only the picked member. The second test sends the page a request message,
 * which opens a member F7 for the Currency field. It also shows that input without display info
 * builds no controls and sends no metadata.
 */
package kd.epm.emr.formplugin.analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.mvc.form.FormView;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendControlF7Item;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendF7Input;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendF7ItemInput;
import kd.epm.emr.business.analysis.f7.dto.ModelExtendInfo;
import kd.epm.emr.business.fidm.dto.MemberDisplayInfo;
import kd.epm.emr.formplugin.analysis.f7.ModelExtendF7Plugin;
import kd.epm.emr.formplugin.analysis.f7.extend.ModelExtendF7Helper;
import kd.epm.emr.formplugin.base.BaseData;
import standin.Host;

/** The model-extension F7 page (emr_f7_area), run through the host stand-in on model M1, business model BM1. */
public class ModelExtendF7PluginTest {

    /**
     * Builds a member as the page expects it, with id, number and name matching rows of
     * BaseData.MODEL.
     */
    static MemberDisplayInfo member(long id, String number, String name) {
        MemberDisplayInfo m = new MemberDisplayInfo();
        m.setId(id);
        m.setNumber(number);
        m.setName(name);
        m.setRange(10);
        return m;
    }

    /**
     * Builds one field entry of the form input; the varargs members become its preselected list,
     * and with none it is an empty list.
     */
    static ModelExtendF7ItemInput item(long fieldId, String name, boolean mutil, MemberDisplayInfo... members) {
        ModelExtendF7ItemInput item = new ModelExtendF7ItemInput();
        item.setFieldId(fieldId);
        item.setName(name);
        item.setMutil(mutil);
        item.setMembers(Arrays.asList(members));
        return item;
    }

    static Host open(ModelExtendF7Input input) {
        // The input is serialized twice, so forminput holds a JSON string literal rather than an
        // object: a text {"a":1} becomes the value "{\"a\":1}".
        String params = "\"forminput\": " + JSON.toJSONString(JSON.toJSONString(input));
        return BaseData.run(BaseData.script("", "emr_f7_area", params, ""));
    }

    @Test
    public void buildsOneF7PerFieldAndTakesTheChosenMembers() {
        // Fields 51 and 52 are relation fields of business model 31 in BaseData.MODEL; 99 has no
        // row there.
        ModelExtendF7Input input = new ModelExtendF7Input(new ModelExtendInfo(1L, 31L), Arrays.asList(
                item(51L, "Entity", true, member(102L, "E01", "Entity 01"), member(103L, "E02", "Entity 02")),
                item(52L, "Currency", false, member(402L, "CNY", "Yuan")),
                item(99L, "Unknown field", false)));
        Host host = open(input);
        BaseData.assertNoException(host);
        FormView view = host.getView();
        // The helper reads the controls from the page cache, so these checks see the page's state
        // and not its rendered output.
        List<ModelExtendControlF7Item> f7s = ModelExtendF7Helper.getF7List(view.getPageCache());
        // the field that is not in the business model gets no control
        assertEquals(2, f7s.size());
        // The order follows the input order, and a multi-select field gets the "mutil" prefix
        // before its field id.
        String entitySign = f7s.get(0).getF7Sign();
        assertTrue(entitySign.startsWith("emr_f7_mutil51_"));
        assertTrue(f7s.get(1).getF7Sign().startsWith("emr_f7_52_"));
        // Both preset Entity members are cached under field 51.
        assertEquals(2, ModelExtendF7Helper.getMemberList(view.getPageCache(), 51L).size());
        assertEquals("CNY", ModelExtendF7Helper.getMemberList(view.getPageCache(), 52L).get(0).getNumber());

        // clicking the multi-select field (its key as the page shows it) opens the member F8 of the Entity dimension
        String out = BaseData.text(host.step("{\"click\": \"" + entitySign + "\"}"));
        assertTrue(out, out.contains("epbs_memberf8"));
        // The F8 opened by the click is the last child view of the page.
        FormView f8 = view.getChildren().get(view.getChildren().size() - 1);
        // Field 51 maps to dimension 11 (Entity) in emr_relationmodelentity, so the selector is
        // scoped to that dimension.
        assertEquals(11L, ((Number) f8.getFormShowParameter().getCustomParam("dimension")).longValue());

        // the selector returns E02 only
        host.step("{\"click\": \"btn_clearselected\", \"form\": \"epbs_memberf8\"}");
        // Node 103 is member E02 in emr_structofentity.
        host.step("{\"node\": \"103\", \"on\": \"lefttree\"}");
        host.step("{\"click\": \"btn_add\"}");
        host.step("{\"click\": \"btn_sure\"}");
        BaseData.assertNoException(host);
        List<MemberDisplayInfo> chosen = ModelExtendF7Helper.getMemberList(view.getPageCache(), 51L);
        assertEquals(1, chosen.size());
        assertEquals("E02", chosen.get(0).getNumber());
    }

    @Test
    public void aRequestMessageOpensTheFieldSelectorAndNoDisplayInfoLeavesThePageEmpty() {
        // Only field 52 is given, with no preset members.
        ModelExtendF7Input input = new ModelExtendF7Input(new ModelExtendInfo(1L, 31L), Arrays.asList(item(52L, "Currency", false)));
        Host host = open(input);
        // the page that shows the fields asks for the F7 of field 52
        host.step("{\"message\": \"f7_open_window_requst\", \"data\": {\"displayInfo\": {\"modelId\": 1, \"emrBizModel\": 31}, \"fieldId\": 52,"
                + " \"mutil\": false, \"members\": []}}");
        // The request opens the F7 as the newest child view of the page.
        FormView f7 = host.getView().getChildren().get(host.getView().getChildren().size() - 1);
        assertEquals("epbs_memberf7", f7.getEntityId());
        // Field 52 maps to dimension 14 (Currency), so the member F7 is scoped to it.
        assertEquals(14L, ((Number) f7.getFormShowParameter().getCustomParam("dimension")).longValue());

        // With null display info the page has no model to resolve fields against.
        Host empty = open(new ModelExtendF7Input(null, Arrays.asList(item(52L, "Currency", false))));
        BaseData.assertNoException(empty);
        assertTrue(ModelExtendF7Helper.getF7List(empty.getView().getPageCache()).isEmpty());
        // No metadata line in the output means the page built no controls at all.
        assertFalse(BaseData.text(empty.getLines()).contains("\"metadata\""));
    }
}
