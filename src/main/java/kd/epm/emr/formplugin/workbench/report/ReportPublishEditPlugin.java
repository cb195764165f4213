/*
 * Drives the edit form for a report publish record, which pairs template choices with a menu route
 * where the report is published. Template selection is handed to TemplateSelectHelper at each form
 * lifecycle event this plugin receives, while the plugin itself handles the publish route. The
 * route is picked in a modal menu chooser, and its result comes back through closedCallBack under
 * the action id "showFormChoosePublishRoute". Saving first runs the required-field and helper
 * checks, then fills in a generated number if it is blank, and writes a log entry once the save
 * validates.
 */
package kd.epm.emr.formplugin.workbench.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.epm.emr.business.workbench.report.PublishedMenuHelper;
import kd.epm.emr.common.report.constant.IReportSchemeConstant;
import kd.epm.emr.formplugin.AbstractEmrBaseFormPlugin;
import kd.epm.emr.formplugin.workbench.report.template.TemplateSelectHelper;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.util.ControlValIfNullUtil;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * Listens for search, tree-node check and tree-node click events so they can be forwarded to the
 * template helper.
 */
public class ReportPublishEditPlugin extends AbstractEmrBaseFormPlugin implements IReportSchemeConstant,
		SearchEnterListener,TreeNodeClickListener,TreeNodeCheckListener {

    public void initialize() {
        super.initialize();
        TemplateSelectHelper.of(this).initialize();
    }

    /**
     * Keys of the form controls and model fields used below, including the custom parameter that
     * names the source page.
     */
    public static final String BAR_CONFIRM = "bar_confirm";
    public static final String ROLE = "role";
    public static final String USER = "user";
	public static final String SOURCE = "source";

	/**
	 * The route field holds only the display text; the cloud, app and two menu fields hold the
	 * identifiers behind it.
	 */
	public static final String PUBLISHROUTE = "publishroute";
	public static final String BIZCLOUD    = "bizcloud";
	public static final String BIZCLOUD_ID = "bizcloud_id";
	public static final String BIZAPP      = "bizapp";
	public static final String BIZAPP_ID   = "bizapp_id";
	public static final String BIZMENU     = "bizmenu";
	public static final String BIZMENU_2   = "bizmenu2";

	
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers clicks on the route field, so that clicking it opens the menu chooser.
        addClickListeners(PUBLISHROUTE, ROLE, USER);
        TemplateSelectHelper.of(this).registerListener(e);
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    	
    	// Stores the model id passed in the form's custom parameter "KEY_MODEL_ID" into the field
    	// named by getModelSign().
    	this.getModel().setValue(this.getModelSign(), getFormCustomParam("KEY_MODEL_ID"));
    }
    
    @Override
    public void beforeBindData(EventObject e) {
    	super.beforeBindData(e);
    	
    	// Read before the branch, but only a new record uses these ids.
    	List<Long> selectedIds = getSelectedIds();
    	
        // A new record has no route yet, so only the template list is prepared from the
        // preselected ids.
        if( this.isAddNew() ) {
            TemplateSelectHelper.of(this).initList(selectedIds);
            
        }else {	
        	// The four ids are turned into strings, or null when empty, because the route display
        	// is built from them.
        	String cloudid = this.getModel().getValue(BIZCLOUD_ID)==null?null:this.getModel().getValue(BIZCLOUD_ID).toString();
        	String appid   = this.getModel().getValue(BIZAPP_ID)  ==null?null:this.getModel().getValue(BIZAPP_ID)  .toString();
        	String menuid  = this.getModel().getValue(BIZMENU)    ==null?null:this.getModel().getValue(BIZMENU)    .toString();
        	String menuid2 = this.getModel().getValue(BIZMENU_2)  ==null?null:this.getModel().getValue(BIZMENU_2)  .toString();
        	
        	// Rebuilds the readable route from the stored ids, since only the ids are saved with
        	// the record.
        	this.getModel().setValue(PUBLISHROUTE, PublishedMenuHelper.getPublishRouteDisplay(cloudid,appid,menuid,menuid2));
        }

		TemplateSelectHelper.of(this).beforeBindData(e);

	}

    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        
        OperationStatus op = getView().getFormShowParameter().getStatus();
        // In view mode the confirm button is hidden, so the record cannot be submitted.
        if( op == OperationStatus.VIEW ) {
            // 只能浏览
            getView().setVisible(false, BAR_CONFIRM);
        }
        
        
        TemplateSelectHelper.of(this).afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
    	super.click(evt);
    	
    	String key = ((Control)evt.getSource()).getKey();
        if (PUBLISHROUTE.equals(key)) {
        	
        	// Opens the menu chooser; its answer arrives later in closedCallBack.
        	showFormChoosePublishRoute();
        }

        
        TemplateSelectHelper.of(this).click(evt);

        
    }
    
    /**
     * 打开选择菜单面板
     */
    public void showFormChoosePublishRoute() {
    	FormShowParameter formShowParameter = new FormShowParameter();
        // Opens the platform's menu-selection form in a modal window.
        formShowParameter.setFormId("bos_devp_choosemenu");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // This action id must match the string tested in closedCallBack, or the chosen route would
        // be ignored.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "showFormChoosePublishRoute"));
        getView().showForm(formShowParameter);
        
    }
    
    
    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
    	
    	TemplateSelectHelper.of(this).treeNodeCheck(evt);
		
	}
    
    @Override
    public void search(SearchEnterEvent evt) {
    	
        TemplateSelectHelper.of(this).search(evt);

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        
        
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String opType = formOperate.getType();
        if("save".equals(opType)){
            // Cancels the save if a required field is empty or the helper's template check fails.
            if (ControlValIfNullUtil.validateFail2ShowTips(getView())) {
                // 验证
                e.setCancel(true);
            } else if (!validateSave()) {
            	e.setCancel(true);
            }
            
            // The number is filled in even when the save above was cancelled, so a later save
            // keeps the same generated value.
            Object number = this.getModel().getValue("number");
            if(number==null || StringUtils.isEmpty(number.toString())) {
            	getModel().setValue("number", GlobalIdUtil.genStringId());
            }
            
        }
    }

    /**
     * 保存前验证
     */
    protected boolean validateSave() {
    	
		boolean validateSave = TemplateSelectHelper.of(this).validateSave();
		if(!validateSave) {
			return false;
		}


        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Logs only a Save whose validation passed, using the record's name turned into text as
        // the message.
        if(e.getSource() instanceof Save && e.getOperationResult().getValidateResult().isSuccess()) {
            // 日志
            writeLog((IOperationTypeInfo) OperationTypeEnum.SAVE, new MultiLangEnumBridge(this.getModel().getValue("name")+""));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        
        TemplateSelectHelper.of(this).propertyChanged(e);
    }
    
    
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    	super.closedCallBack(closedCallBackEvent);
    	String actionId = closedCallBackEvent.getActionId();
    	Object returnData = closedCallBackEvent.getReturnData();
    	
    	// Anything other than a Map from this action is ignored, for example when the chooser is
    	// closed without choosing.
    	if ("showFormChoosePublishRoute".equals(actionId) && returnData instanceof Map) {
    		Map<String,Object> returnDataMap = (Map<String, Object>) returnData;
    		// Copies the chooser's cloudid, appid, menuid and menuid2 entries into the model, then
    		// rebuilds the route text from the same map.
    		this.getModel().setValue(BIZCLOUD, returnDataMap.get("cloudid"));
    		this.getModel().setValue(BIZAPP, returnDataMap.get("appid"));
    		this.getModel().setValue(BIZMENU, returnDataMap.get("menuid"));
    		this.getModel().setValue(BIZMENU_2, returnDataMap.get("menuid2"));
    		
    		this.getModel().setValue(PUBLISHROUTE, PublishedMenuHelper.getPublishRouteDisplay(returnDataMap));
    	}
    	
    	
    }
    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    	super.beforeClosed(e);
    	
        // 关闭前清除 tempshowtype 字段的变更标记
    	DynamicObject dataEntity = getModel().getDataEntity(false);
    	DataEntityPropertyCollection properties = dataEntity.getDynamicObjectType().getProperties();
    	// The property is found by comparing names across all of the entity's properties, because
    	// the flag is set by its ordinal.
    	for (IDataEntityProperty property : properties) {
    		if("tempshowtype".equals(property.getName())) {
    			dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
    		}
    	}
    	
    	TemplateSelectHelper.of(this).beforeClosed(e);
       
    }
    

    
    /**
     * @return 来源页面
     */
    protected String getSource() {
    	// Falls back to "emr_template_query" when the caller did not pass a source page.
    	String source = (String) getFormCustomParam(SOURCE);
    	if( source == null ) {
    		source = "emr_template_query";
    	}
    	return source;
    }
    
    /**
     * 是否是新增
     */
    protected boolean isAddNew() {
        // True only when the form was opened in ADDNEW status; edit and view status both return
        // false.
        return OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus();
    }
    
    
	/**
	 * 获取已选内容
	 */
	@SuppressWarnings("unchecked")
	protected List<Long> getSelectedIds() {
		// Reads the preselected ids from the custom parameter "selectedids" as a JSON array; if
		// the parameter is missing, the result is an empty list.
		String str = (String) getFormCustomParam("selectedids");
		if( str != null ) {
			return SerializationUtils.fromJsonString(str, List.class);
		}
		return new ArrayList<>();
	}
    
    
}
