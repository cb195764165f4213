/*
 * Fills and reads the header of the workbench catalog editor and keeps its tab pages in step with
 * the chosen display type. On editing, init loads the stored catalog by id and writes its header
 * values and the rows of the three report tabs into the model. A new catalog instead starts with
 * the "all" display type and the parent and model from the form input. In both paths the
 * display-type combo is built first, dropping the FIDM report option when the model is not an FIDM
 * model. displaytypeChange shows the pages of the selected types and hides the rest, and getData
 * reads the header fields back into a dto.
 */
package kd.epm.emr.formplugin.workbench.catalog;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.epm.emr.business.fidm.FIDMModelHelper;
import kd.epm.emr.business.workbench.category.WorkbenchCategoryHelper;
import kd.epm.emr.business.workbench.category.base.WorkbenchCatalogDisplayTypeEnum;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogDto;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogFormInput;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.common.importscheme.LongUtil;
import kd.epm.emr.formplugin.workbench.EMRWorkbenchCatalogEditPlugin;

/**
 * 工作台目录编辑器-头部内容
**/
public class CatelogEditHeadAreaHelper {

    //表单标识
    protected static final String MODEL = "model";
    protected static final String NUMBER = "number";
    protected static final String NAME = "name";
    protected static final String INSTRUCTION = "instruction";
    //展现类型配置
    public static final String DISPLAYTYPE = "displaytype";
    protected static final String PARENT = "parent";
    /**
     * Key of the tab container in which displaytypeChange activates a page.
     */
    protected static final String TABAP = "tabap";

    public static void propertyChanged(EMRWorkbenchCatalogEditPlugin plugin, PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        // Only a display-type change is acted on; other header fields need no follow-up here.
        switch (name) {
            case DISPLAYTYPE: //展现类型改变
                displaytypeChange(plugin);
                break;
            default:
                break;
        }
    }


    public static void init(EMRWorkbenchCatalogEditPlugin plugin, WorkbenchCatelogFormInput formInput) {
        // Editing loads the stored catalog by the id in the form input; a new catalog starts from
        // a dto holding only display type, model and parent.
        if (formInput.isEdit()) { //编辑，填充数据
            WorkbenchCatelogDto catelogDto = WorkbenchCategoryHelper.getModel(formInput.getId());
            // The combo is built before the other values, so the display type it writes is the one
            // left after any FIDM type is stripped.
            setEMRBizModelComboEdit(plugin, catelogDto);

            plugin.getView().getModel().setValue(MODEL, catelogDto.getModelId());
            plugin.getView().getModel().setValue(NUMBER, catelogDto.getNumber());
            plugin.getView().getModel().setValue(NAME, catelogDto.getName());
            plugin.getView().getModel().setValue(INSTRUCTION, catelogDto.getInstruction());
            plugin.getView().getModel().setValue(PARENT, catelogDto.getParentId());
            //报表录入、报表数据查询内容
            CatelogEditReportAreaHelper.addRows(plugin, catelogDto.getReportRelationList());
            // The FIDM helper clears its grid before adding rows, while the other two helpers only
            // append rows whose ids are new.
            CatelogEditReportQueryAreaHelper.addRows(plugin, catelogDto.getReportQueryRelationList());
            CatelogEditFIDMReportAreaHelper.addRows(plugin,catelogDto.getFidmReportRelationList());

            // A catalog without a valid parent id is a top-level one, and its number is locked.
            if (!LongUtil.isvalidLong(catelogDto.getParentId())) { //无上级目录时编码不可修改
                plugin.getView().setEnable(false, NUMBER);
            }
            // Shows and activates the tab pages for the loaded display type; the new-catalog path
            // does not call this here.
            displaytypeChange(plugin);
        } else {
            WorkbenchCatelogDto workbenchCatelogDto = new WorkbenchCatelogDto();
            // A new catalog starts with every display type, before the combo setup may strip the
            // FIDM type.
            workbenchCatelogDto.setDisplayType(WorkbenchCatalogDisplayTypeEnum.getALLDisplay()); // 默认配置【全部】
            workbenchCatelogDto.setModelId(formInput.getModelId());
            workbenchCatelogDto.setParentId(formInput.getParentId());

            setEMRBizModelComboEdit(plugin, workbenchCatelogDto); //新增进行数据填充

            // 设置父值
            plugin.getView().getModel().setValue(PARENT, formInput.getParentId());
            plugin.getView().getModel().setValue(MODEL, formInput.getModelId());
        }
    }

    protected static void setEMRBizModelComboEdit(EMRWorkbenchCatalogEditPlugin plugin, WorkbenchCatelogDto catelogDto) {
        // 获取下拉值
        ComboEdit comboEdit = (ComboEdit) plugin.getControl(DISPLAYTYPE);
        // One combo item is built per display type, in enum order.
        List<ComboItem> items = Lists.newArrayListWithExpectedSize(WorkbenchCatalogDisplayTypeEnum.values().length);
        for (WorkbenchCatalogDisplayTypeEnum data :
                WorkbenchCatalogDisplayTypeEnum.values()) {

            boolean isAdd = true;

            // Only the FIDM report type depends on the model. When the model is not an FIDM model,
            // that type is left out of the items. Its code is also cut from the dto's display type
            // and the FIDM tab page is hidden, so neither the value nor a page can refer to it.
            if(data== WorkbenchCatalogDisplayTypeEnum.FIDMREPORT && catelogDto!=null) {
                if (!FIDMModelHelper.isInFIDMModelId(catelogDto.getModelId())) { //当前模型不属于FIDM模型时，移除FIDM报表展现类型
                    isAdd = false;
                    String newDisplayValue = removeFIDMReportDisplay(catelogDto.getDisplayType());
                    catelogDto.setDisplayType(newDisplayValue);
                    plugin.getView().setVisible(false, "tpfidmreport");
                }
            }
            if(isAdd) {
                items.add(new ComboItem(new LocaleString(data.getName()), data.getType()));
            }
        }
        comboEdit.setComboItems(items);
        // The dto's display type, possibly stripped above, becomes the field value; with a null
        // dto only the items are replaced.
        if (items.size() > 0 && catelogDto != null) {
            plugin.getView().getModel().setValue(DISPLAYTYPE, catelogDto.getDisplayType());
        }
    }

    protected static String removeFIDMReportDisplay(String displayValue) {
        // Every occurrence of the FIDM type code is removed as plain text and the rest of the
        // string is kept; displayValue must not be null.
        return displayValue.contains(WorkbenchCatalogDisplayTypeEnum.FIDMREPORT.getType()) ? displayValue.replace(WorkbenchCatalogDisplayTypeEnum.FIDMREPORT.getType(), "") : displayValue;
    }

    protected static void displaytypeChange(EMRWorkbenchCatalogEditPlugin plugin) {
        //页签分配
        String displayType = FormHelper.getFormControlValueStr(plugin.getView().getModel().getValue(DISPLAYTYPE));
        // The stored string is turned into enum values by the business helper, and every enum
        // value not in that list is collected as a type to hide.
        List<WorkbenchCatalogDisplayTypeEnum> catalogDisplayTypeEnums = WorkbenchCategoryHelper.getDisplayType(displayType);
        List<WorkbenchCatalogDisplayTypeEnum> catalogNotDisplayTypeEnums = new ArrayList<>(10);
        for (WorkbenchCatalogDisplayTypeEnum typeEnum : WorkbenchCatalogDisplayTypeEnum.values()) {
            if (!catalogDisplayTypeEnums.contains(typeEnum)) {
                catalogNotDisplayTypeEnums.add(typeEnum);
            }
        }
        if (catalogDisplayTypeEnums.size() > 0) {
            //页签可见
            List<String> controlKeys = catalogDisplayTypeEnums.stream().map(m -> getTabPageNumber(m)).collect(Collectors.toList());
            // Pages of the chosen types are shown first. Then the first of them that exists as a
            // control becomes the active page of the tab container, and the loop stops after that
            // single activation.
            plugin.getView().setVisible(true, controlKeys.toArray(new String[0]));
            for (String control :controlKeys) {//激活当前页
                TabPage tabPage =  (TabPage)plugin.getControl(control);
                // A display type may have no matching page on this form; such keys are skipped for
                // activation.
                if (tabPage==null) { //页签不存在
                    continue;
                }
                Tab tab =   (Tab)plugin.getControl(TABAP);
                if (tab!=null) {
                    tab.activeTab(control);
                    break;
                }
            }
        }
        if (catalogNotDisplayTypeEnums.size() > 0) {
            //页签不可见
            List<String> controls = catalogNotDisplayTypeEnums.stream().map(m -> getTabPageNumber(m)).collect(Collectors.toList());
            // Pages of types not chosen are hidden, so an empty display type hides every page and
            // activates none.
            plugin.getView().setVisible(false, controls.toArray(new String[0]));
        }
    }

    protected static String getTabPageNumber(WorkbenchCatalogDisplayTypeEnum typeEnum) {
        // The page key comes from the enum constant name: FIDMREPORT becomes "tpfidmreport", the
        // page hidden by key in setEMRBizModelComboEdit. Locale.ROOT keeps the lowercasing
        // independent of the server locale.
        return "tp" + typeEnum.toString().toLowerCase(Locale.ROOT);
    }

    public static  WorkbenchCatelogDto  getData(EMRWorkbenchCatalogEditPlugin plugin) {
        // Only number, name, display type and instruction are collected; model, parent and tab
        // rows are not read here.
        WorkbenchCatelogDto dto = new WorkbenchCatelogDto();
        dto.setNumber(FormHelper.getFormControlValueStr(plugin.getView().getModel().getValue(NUMBER)));
        dto.setName(FormHelper.getFormControlValueStr(plugin.getView().getModel().getValue(NAME)));
        dto.setDisplayType(FormHelper.getFormControlValueStr(plugin.getView().getModel().getValue(DISPLAYTYPE)));
        dto.setInstruction(FormHelper.getFormControlValueStr(plugin.getView().getModel().getValue(INSTRUCTION)));
        return dto;
    }
}
