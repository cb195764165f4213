/*
 * Follows a template on a multidimensional business model from the list, through area design, to
 * save. DATA adds cube BM2 (id 32) of domain 21 over five dimensions to TemplateAreaTest's data.
 * drop() builds the rankpanel drop event that drags a viewpoint dimension to rows or columns. The
 * single test depends on step order: the area must be confirmed before the row spread has headers,
 * members are then typed and picked there, and the final save writes the emr_tplmemberquote rows
 * checked at the end.
 */
package kd.epm.emr.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Host;

/**
 * A data area laid out on a multidimensional business model: the domain's dimensions are its page
 * dimensions, the others start as viewpoint dimensions and two of them are dragged to rows and columns.
 */
public class TemplateMultiDimAreaTest {
    /** TemplateAreaTest's data plus cube BM2 over the five dimensions. */
    static final String DATA = TemplateAreaTest.DATA
            .replace("\"emr_relationmodelentity\": [", "\"emr_relationmodelentity\": ["
                    + "{\"id\": 61, \"number\": \"Entity\", \"name\": \"Entity\", \"bizmodel\": 32, \"dimension\": 11, \"dseq\": 1},"
                    + "{\"id\": 62, \"number\": \"Year\", \"name\": \"Year\", \"bizmodel\": 32, \"dimension\": 12, \"dseq\": 2},"
                    + "{\"id\": 63, \"number\": \"Period\", \"name\": \"Period\", \"bizmodel\": 32, \"dimension\": 13, \"dseq\": 3},"
                    + "{\"id\": 64, \"number\": \"Currency\", \"name\": \"Currency\", \"bizmodel\": 32, \"dimension\": 14, \"dseq\": 4},"
                    + "{\"id\": 65, \"number\": \"Scenario\", \"name\": \"Scenario\", \"bizmodel\": 32, \"dimension\": 15, \"dseq\": 5},")
            .replace("\"emr_bizmodel\": [", "\"emr_bizmodel\": [{\"id\": 32, \"number\": \"BM2\", \"name\": \"Cube 2\", \"model\": 1,"
                    + " \"businessdomainid\": 21, \"type\": \"1\", \"enable\": \"1\"},");

    /**
     * The args value is itself a JSON string, which is why its quotes are escaped. source names
     * the dragged panel item, for example viewpanel_Year.
     */
    private static String drop(String source) {
        return "{\"event\": \"rankpanel\", \"name\": \"drop\", \"args\": \"{\\\"target\\\":\\\"rankpanel\\\",\\\"source\\\":\\\"" + source
                + "\\\"}\", \"form\": \"emr_area_design\"}";
    }

    @Test
    public void aCubeAreaTakesTwoRowColumnDimensionsAndSavesTheMembersItUses() {
        standin.Store.get().reset();
        // treecheckbox is set to false before node 16 is clicked, and node 16 is the catalog the
        // new template is added to.
        Host host = Host.run("{\"data\": {" + DATA + "}, \"form\": \"emr_templatelist\", \"params\": {\"KEY_MODEL_ID\": 1},"
                + "\"steps\": [{\"set\": \"treecheckbox\", \"value\": false}, {\"node\": \"16\", \"on\": \"templatecatalogtree\"}]}");
        host.step("{\"item\": \"btn_addtemplate\", \"on\": \"toolbarap\"}");
        host.step("{\"set\": \"number\", \"value\": \"T3\", \"form\": \"emr_templateentity\"}");
        host.step("{\"set\": \"name\", \"value\": {\"zh_CN\": \"Cash flow\"}, \"form\": \"emr_templateentity\"}");
        // Domain 21 is BM2's businessdomainid, which lets BM2 be picked as the area's model.
        host.step("{\"set\": \"businessdomain\", \"value\": 21, \"form\": \"emr_templateentity\"}");
        host.step("{\"click\": \"btnok\", \"form\": \"emr_templateentity\"}");
        host.step("{\"cells\": \"B3:C5\", \"form\": \"emr_templateprocess\"}");
        host.step("{\"item\": \"btn_areasetting\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        // Picking BM2 lays out its dimensions: Entity and Currency as page dimensions, Year and
        // Scenario among the viewpoint ones.
        String text = host.step("{\"set\": \"bizmodel\", \"value\": 32, \"form\": \"emr_area_design\"}").toString();
        assertTrue(text, text.contains("\"key\":\"pagepanel_Entity\"") && text.contains("\"key\":\"pagepanel_Currency\"")
                && text.contains("\"key\":\"viewpanel_Year\"") && text.contains("\"key\":\"viewpanel_Scenario\"") && !text.contains("exception"));
        text = host.step("{\"op\": \"confirm\", \"form\": \"emr_area_design\"}").toString();
        // With nothing dragged to rows or columns, confirm is refused because at least two row or
        // column dimensions are required.
        assertTrue(text, text.contains("行列维至少需保留2个维度。"));
        // Dragging Year and Period meets the minimum of two.
        host.step(drop("viewpanel_Year"));
        host.step(drop("viewpanel_Period"));
        text = host.step("{\"op\": \"confirm\", \"form\": \"emr_area_design\"}").toString();
        // A successful confirm asks the client to run showAreaSetting. TemplateAreaTest.answer
        // then sends back an empty Sheet1 so the step can finish.
        assertTrue(text, text.contains("\"invokeMethod\":\"showAreaSetting\"") && !text.contains("exception"));
        text = TemplateAreaTest.answer(host, "{\"name\":\"Sheet1\",\"cells\":[]}").toString();
        // Year goes to the rows, Period to the columns, Scenario stays a viewpoint of the area
        assertTrue(text, text.contains("\"key\":\"epbs_fymembertree!year!rowdimpanel!1\"") && text.contains("\"key\":\"epbs_periodmembertree!period!coldimpanel!1\"")
                && text.contains("\"key\":\"epbs_scenariomembertree!scenario!areaviewpanel!1\"") && !text.contains("exception"));

        // a member typed into the rows' header is found by its number and shown by its name; a variable is kept as one
        text = host.step("{\"type\": {\"A3\": \"FY2024\", \"A4\": \"$Cur-1\"}, \"on\": \"rowspread\", \"form\": \"emr_templateprocess\"}").toString();
        // FY2024 is shown by its name, 2024, and $Cur-1 is kept as a variable with its display
        // label.
        assertTrue(text, text.contains("\"v\":\"2024\"") && text.contains("\"v\":\"当前-1\"") && !text.contains("exception"));
        // the cell's F7 offers the year's members (a dimension without views) and starts with the cell's 2024: 2025 replaces it
        text = host.step("{\"spread\": \"f7Click\", \"post\": {\"invokeParams\": {\"cell\": {\"r\": 2, \"c\": 0}}}, \"on\": \"rowspread\", \"form\": \"emr_templateprocess\"}").toString();
        // The member F7 opens with FY2024 (member 202) already in its entry rows.
        assertTrue(text, text.contains("\"entry\":\"entryentity\",\"rows\":[{\"memberid\":202,\"number\":\"FY2024\""));
        // Removing row 0 drops 2024. Node 203 is then added and confirmed, which writes 2025 into
        // A3.
        host.step("{\"select\": [0], \"on\": \"entryentity\", \"form\": \"epbs_memberf8float\"}");
        host.step("{\"click\": \"btn_remove\", \"form\": \"epbs_memberf8float\"}");
        host.step("{\"node\": \"203\", \"on\": \"lefttree\", \"form\": \"epbs_memberf8float\"}");
        host.step("{\"click\": \"btn_add\", \"form\": \"epbs_memberf8float\"}");
        text = host.step("{\"click\": \"btn_sure\", \"form\": \"epbs_memberf8float\"}").toString();
        assertTrue(text, text.contains("{\"r\":2,\"c\":0,\"v\":\"2025\"}") && !text.contains("exception"));

        text = host.step("{\"click\": \"addrowproplab\", \"form\": \"emr_templateprocess\"}").toString();
        // The row property page opens for Year, identified as Year#12, its number and dimension
        // id.
        assertTrue(text, text.contains("\"formId\":\"epbs_dimpropertysetting\"") && text.contains("\"id\":\"Year#12\"") && !text.contains("exception"));
        // the year's name is shown beside it on the rows
        host.step("{\"select\": [1], \"on\": \"propertyentity\", \"form\": \"epbs_dimpropertysetting\"}");
        host.step("{\"rowClick\": 1, \"on\": \"propertyentity\", \"form\": \"epbs_dimpropertysetting\"}");
        text = host.step("{\"click\": \"btnok\", \"form\": \"epbs_dimpropertysetting\"}").toString();
        // The chosen name property comes back as a locked text column for Year.
        assertTrue(text, text.contains("\"dims\":[{\"number\":\"Year\"") && text.contains("\"name\":\"名称\",\"lock\":\"new,edit\",\"type\":\"TextEditElement\"")
                && !text.contains("exception"));
        text = host.step("{\"click\": \"rowfieldsortlab\", \"form\": \"emr_templateprocess\"}").toString();
        // The field sort page lists the Year column under tx_Dimension_Year and is closed without
        // changes.
        assertTrue(text, text.contains("\"formId\":\"emr_field_sort\"") && text.contains("\"key\":\"tx_Dimension_Year\"") && !text.contains("exception"));
        host.step("{\"op\": \"close\", \"form\": \"emr_field_sort\"}");

        // As in TemplateDesignTest, the save waits for the client's sheet answer before it
        // completes.
        host.step("{\"item\": \"btn_save\", \"on\": \"toolbarap\", \"form\": \"emr_templateprocess\"}");
        text = TemplateAreaTest.answer(host, "{\"name\":\"Sheet1\",\"cells\":[]}").toString();
        assertTrue(text, text.contains("模板保存成功。"));
        DynamicObject saved = QueryServiceHelper.queryOne("emr_templateentity", "id", new QFilter[] {new QFilter("number", "=", "T3")});
        Set<String> quoted = new TreeSet<>();
        // Quote rows are keyed as type:number and collected in a TreeSet, so the expected string
        // is sorted and has no duplicates.
        for (DynamicObject q : QueryServiceHelper.query("emr_tplmemberquote", "number,type", new QFilter[] {new QFilter("template", "=", saved.getLong("id"))})) {
            quoted.add(q.getString("type") + ":" + q.getString("number"));
        }
        // the business model (type 6), the viewpoint member, the page dimensions' default members and the picked
        // row member (type 1), the row variable (type 5)
        assertEquals("[1:Actual, 1:Currency, 1:Entity, 1:FY2025, 5:Cur, 6:BM2]", quoted.toString());
    }
}
