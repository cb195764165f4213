// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): a panel with a filter grid over dynamic fields, whose condition it hands back.
package kd.epm.epbs.formplugin.common.filtergrid;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Element;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public abstract class AbstractFilterGridPanelPlugin extends AbstractFormPlugin implements BeforeFilterF7SelectListener, DynamicPage {

    public static final String FILTER_GRID = "filtergridap";
    public static final String FILTER_VALUE = "filtergridValue";
    public static final String FILTER_QFILTER = "filtergridValue2";

    /** Adds the fields that can be filtered on to the area. */
    protected abstract void createElements(Area area);

    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    /** The fields of the filter grid: one per element createElements adds. */
    protected List<Map<String, Object>> initDynamicFilterGrid(GetFilterFieldsParameter getFilterFieldsParameter) {
        Area area = new Area(FILTER_GRID);
        createElements(area);
        List<Map<String, Object>> fields = new ArrayList<>();
        for (Element element : area.getElementListList()) {
            Map<String, Object> field = new HashMap<>();
            field.put("fieldName", element.getSign());
            field.put("fieldCaption", element.getName());
            field.put("compareTypes", new ArrayList<>());
            fields.add(field);
        }
        return fields;
    }

    @Override
    public void registerListener(EventObject e) {
        FilterGrid grid = getControl(FILTER_GRID);
        if (grid != null) {
            grid.addBeforeF7SelectListener(this);
        }
    }

    /** The grid filters this form's entity; the condition passed in as "filtergridValue" is shown again. */
    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid grid = getControl(FILTER_GRID);
        if (grid == null) {
            return;
        }
        grid.setEntityNumber(getView().getEntityId());
        String value = (String) getView().getFormShowParameter().getCustomParam(FILTER_VALUE);
        if (value != null) {
            grid.SetValue(SerializationUtils.fromJsonString(value, FilterCondition.class));
        }
    }

    /** Nothing to restrict by default; subclasses open their own member F7s. */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
    }

    /** The grid's condition as a query filter on this form's entity. */
    protected QFilter formatQfilter(FilterCondition filterCondition) {
        FilterBuilder builder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(getView().getEntityId()), filterCondition, true);
        builder.buildFilter(false);
        return builder.getQFilter();
    }

    /** The condition (as JSON) and its query filter, for the page that asks for them. */
    public EpbsOperationResult getFormatResultData() {
        FilterGrid grid = getControl(FILTER_GRID);
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        Map<String, Object> data = new HashMap<>();
        if (condition != null && !condition.getFilterRow().isEmpty()) {
            data.put(FILTER_VALUE, SerializationUtils.toJsonString(condition));
            data.put(FILTER_QFILTER, formatQfilter(condition).toSerializedString());
        }
        return new EpbsOperationResult(true, "", data);
    }
}
