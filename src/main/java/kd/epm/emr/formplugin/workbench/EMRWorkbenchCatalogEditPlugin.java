/*
 * Edit form for a workbench catalog node that splits its work across a head-area helper and three
 * report-area helpers (reports, report queries and FIDM reports), forwarding form events to them.
 * The form input supplies the node id, model id and parent id, and afterCreateNewData hands it to
 * the head helper for initial display. Saving gathers the head data and each area's relation list
 * into one DTO, stores it through WorkbenchCategoryHelper, and returns the saved id to the opening
 * page.
 */
package kd.epm.emr.formplugin.workbench;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.epm.emr.business.workbench.category.WorkbenchCategoryHelper;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogDto;
import kd.epm.emr.business.workbench.category.dto.WorkbenchCatelogFormInput;
import kd.epm.emr.common.formview.FormHelper;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.emr.formplugin.workbench.catalog.CatelogEditFIDMReportAreaHelper;
import kd.epm.emr.formplugin.workbench.catalog.CatelogEditHeadAreaHelper;
import kd.epm.emr.formplugin.workbench.catalog.CatelogEditReportAreaHelper;
import kd.epm.emr.formplugin.workbench.catalog.CatelogEditReportQueryAreaHelper;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;

/**
 * @Description 目录节点编辑
 */
public class EMRWorkbenchCatalogEditPlugin extends AbstractEmrBaseFormPlugin implements BeforeF7SelectListener {
	protected static WatchLogger log = EpbsLogFactory.getWatchLogInstance(true,
			EMRWorkbenchCatalogEditPlugin.class);

	protected static final String BTN_SAVE ="btn_save";
	protected static final String BTN_CLOSE ="btn_close";

	/**
	 * Reads the view's form input into WorkbenchCatelogFormInput on every call instead of caching
	 * it, so afterCreateNewData and save each fetch it afresh.
	 */
	public WorkbenchCatelogFormInput getFormInputParam() {
		WorkbenchCatelogFormInput invokeParam = FormHelper.getFormInputParam(getView(),
				WorkbenchCatelogFormInput.class, true);
		return invokeParam;
	}

	@Override
	public void initialize() {
		super.initialize();
	}

    /**
     * Each report-area helper registers its own controls on this plugin. Only the save and close
     * buttons are registered here, and that registration is what routes their clicks to click.
     */
    @Override
    public void registerListener(EventObject e) {
		super.registerListener(e);
        CatelogEditReportAreaHelper.registerListener(this);
        CatelogEditReportQueryAreaHelper.registerListener(this);
        CatelogEditFIDMReportAreaHelper.registerListener(this);
        addClickListeners(BTN_SAVE,BTN_CLOSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        WorkbenchCatelogFormInput formInput=getFormInputParam();
        // 头部数据初始化
        CatelogEditHeadAreaHelper.init(this, formInput);
    }

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Keys match ignoring case. Any other key gets only the parent's handling.
		if(BTN_SAVE.equalsIgnoreCase(key)){
			save();
		}else if(BTN_CLOSE.equalsIgnoreCase(key)){
			this.getView().close();
		}
	}

    @Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key=evt.getItemKey();
        // Every item key goes to all three report helpers in turn; the head helper is not
        // consulted.
        CatelogEditReportAreaHelper.itemClick(this, key);
        CatelogEditReportQueryAreaHelper.itemClick(this, key);
        CatelogEditFIDMReportAreaHelper.itemClick(this, key);
	}

    /**
     * There is no parent call here. The same event object goes to all three report helpers.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        CatelogEditReportAreaHelper.beforeF7Select(this, evt);
        CatelogEditReportQueryAreaHelper.beforeF7Select(this, evt);
        CatelogEditFIDMReportAreaHelper.beforeF7Select(this, evt);
    }

    @Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
        // Only the report and report-query helpers receive closed callbacks; the FIDM helper does
        // not.
        CatelogEditReportAreaHelper.closedCallBack(this, evt);
        CatelogEditReportQueryAreaHelper.closedCallBack(this, evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        CatelogEditHeadAreaHelper.propertyChanged(this,e);
        CatelogEditFIDMReportAreaHelper.propertyChanged(this,e);
    }

	/**
	 * Builds the DTO in this order: head fields first, then id, model and parent from the form
	 * input, then the three relation lists. A KDBizException is shown as a tip and leaves the form
	 * open; any other exception propagates.
	 */
	private void save(){
		WorkbenchCatelogFormInput formInput = getFormInputParam();
		WorkbenchCatelogDto dto = CatelogEditHeadAreaHelper.getData(this);
		dto.setId(formInput.getId());
		dto.setModelId(formInput.getModelId());
		dto.setParentId(formInput.getParentId());
		dto.setReportRelationList(CatelogEditReportAreaHelper.getReportRelation(this));
        dto.setReportQueryRelationList(CatelogEditReportQueryAreaHelper.getReportRelation(this));
        dto.setFidmReportRelationList(CatelogEditFIDMReportAreaHelper.getReportRelation(this));
		try {
			Long id = WorkbenchCategoryHelper.saveCatalog(dto);
			getView().returnDataToParent(id);
        	getView().close();
		} catch (KDBizException kdBizException) {
			getView().showTipNotification(kdBizException.getMessage());
		}
	}
}
