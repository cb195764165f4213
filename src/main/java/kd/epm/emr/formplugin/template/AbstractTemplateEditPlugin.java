/*
 * Edits template base info in a dialog. New data gets its model and catalog from the show
 * parameters, and one panel is hidden depending on the weave parameter. Unless adding, the fields
 * are filled from the cached base info, and then the parameter page is shown. OK, or Yes on the
 * unsaved-changes prompt, runs save, which validates the input and copies the page into the base
 * info. save then returns the base info byte-serialized to the parent, clears the changed flag and
 * closes. Catalog and business domain lookups are limited to the current model.
 */
package kd.epm.emr.formplugin.template;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.NumberRuleUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 模板编辑抽象，包含基础模板相关信息的编辑
 *
 */
public abstract class AbstractTemplateEditPlugin<T extends TemplateInfo> extends AbstractTemplateBasePlugin<T> implements ITemplateParamService,BeforeF7SelectListener {
	protected static final Log log = LogFactory.getLog(AbstractTemplateEditPlugin.class);

	protected static final String BTNOK = "btnok";
	protected static final String FLEXBASEINFO = "flexbaseinfo";
	protected static final String FLEXDESCRIPTION = "flexdescription";
	protected static final String BTNCANCEL = "btncancel";
	public static final String BUSINESSDOMAIN = "businessdomain";

	/**
	 * Filled by validateInput and applied in getTemplateBaseInfoFromPage only when non-empty, so
	 * validation must run before the page is copied, as save does.
	 */
	protected Map<String, Object> customParams;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTNOK);
		// Either control may be absent from a given form, and the null checks skip registering on
		// it.
		BasedataEdit basedataEdit = this.getControl("templatecatalog");
		if (null != basedataEdit)
			basedataEdit.addBeforeF7SelectListener(this);
		BasedataEdit basedataEdit2 = this.getControl(BUSINESSDOMAIN);
		if (null != basedataEdit2)
			basedataEdit2.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		initPage();
		if (!isAddNewStatus()) {
			fillBackPage();
		}
		showParamsPage(this.setCustomParams());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Assumes every clicked source is a Button; only BTNOK is handled.
		String key = ((Button) evt.getSource()).getKey();
		switch (key) {
			case BTNOK:
				this.save();
				break;

		}
	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String itemKey = ((BasedataEdit) evt.getSource()).getKey();
		if ("templatecatalog".equals(itemKey) || BUSINESSDOMAIN.equals(itemKey)) {
			// Both lookups show only records whose model equals getModelId().
			evt.getCustomQFilters().add(new QFilter("model", "=", getModelId()));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String key = e.getCallBackId();
		switch (key) {
			case BTNCANCEL:
				// Yes runs save, which keeps the form open if validation fails. No clears the
				// changed flag first so that beforeClosed does not prompt again on close.
				if (MessageBoxResult.Yes == e.getResult()) {
					this.save();
				} else {
					this.getModel().setDataChanged(false);
					this.getView().close();
				}
				break;

		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if (isDataChange()) {
			// The close is cancelled while the confirm is open; its answer comes back to
			// confirmCallBack under the id BTNCANCEL.
			this.getView().showConfirm(ResManager.loadKDString("界面数据已变更，是否保存？", "AbstractTemplateEditPlugin_0", "epm-emr-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(BTNCANCEL, this));
			e.setCancel(true);
		}
	}

	protected void initPage() {
		// The model goes into the field named by getModelSign().
		this.getModel().setValue(this.getModelSign(), IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
		this.getModel().setValue("templatecatalog", IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_TEMPLATE_CATALOG_ID")));

		// With no weave parameter the description panel is hidden; with any value the base info
		// panel is hidden instead.
		String type = (String) this.getFormCustomParam("weave");
		if (type == null) {
			this.getView().setVisible(false, FLEXDESCRIPTION);
			// 同组存在其他版本时编码不可修改
			if (IDUtils.isNotEmptyLong(this.getTemplateBaseInfo().getGroup())) {
				QFilter filter = new QFilter("id", "!=", this.getTemplateBaseInfo().getId());
				filter.and("group", "=", this.getTemplateBaseInfo().getGroup());

				// Any other record in the same group locks the number: base info id 10 in group 7
				// plus a record id 11 in group 7 disables the field.
				boolean existHistoryVersion = QueryServiceHelper.exists(this.getTemplateBaseInfo().getDataEntityNumber(), filter.toArray());
				this.getView().setEnable(!existHistoryVersion, "number");
			}
		} else {
			this.getView().setVisible(false, FLEXBASEINFO);
		}

		Object hasAreaSettings = this.getFormCustomParam("hasAreaSettings");
		// The value is turned into a string and parsed, so both Boolean true and the text true
		// disable the business domain field.
		if(hasAreaSettings != null && Boolean.parseBoolean(hasAreaSettings+"")){
			this.getView().setEnable(false, BUSINESSDOMAIN);
		}
	}

	protected void fillBackPage() {
		T templateBaseInfo = getTemplateBaseInfo();
		this.getModel().setValue("number", templateBaseInfo.getNumber());
		this.getModel().setValue("name", templateBaseInfo.getName());
		this.getModel().setValue("templatecatalog", templateBaseInfo.getTemplatecatalogId());
		this.getModel().setValue(BUSINESSDOMAIN, templateBaseInfo.getBusinessDomain());
		this.getModel().setValue("templatetype", templateBaseInfo.getTemplatetype());
		this.getModel().setValue("status", templateBaseInfo.getStatus());
		this.getModel().setValue("versionnumber", templateBaseInfo.getVersionNumber());
		this.getModel().setValue("description", templateBaseInfo.getDescription());
	}

	protected T getTemplateBaseInfoFromPage() {
		// Writes into the memoized base info object itself, so the cached instance changes as
		// well.
		T templateBaseInfo = getTemplateBaseInfo();
		templateBaseInfo.getId();
		templateBaseInfo.setModelId(this.getModelId());
		templateBaseInfo.setNumber((String) this.getModel().getValue("number"));
		templateBaseInfo.setName(this.getModel().getValue("name"));
		DynamicObject catalog = ((DynamicObject) this.getModel().getValue("templatecatalog"));
		// An empty catalog field leaves the previously stored catalog id unchanged; the business
		// domain below works the same way.
		if (null != catalog) {
			templateBaseInfo.setTemplatecatalog(IDUtils.toLong(catalog.getPkValue()));
		}
		templateBaseInfo.setTemplatetype((String) this.getModel().getValue("templatetype"));
		templateBaseInfo.setStatus((String) this.getModel().getValue("status"));
		templateBaseInfo.setDescription((String) this.getModel().getValue("description"));
		if (MapUtils.isNotEmpty(customParams)) {
			templateBaseInfo.setParamsByCustom(customParams);
		}
		// A template without a group gets a fresh global id, while an existing group is kept so
		// its versions stay together.
		if (IDUtils.isNull(templateBaseInfo.getGroup())) {
			templateBaseInfo.setGroup(DBServiceHelper.genGlobalLongId());
		}

		templateBaseInfo.setVersionNumber((BigDecimal) this.getModel().getValue("versionnumber"));

		DynamicObject businessdomain = (DynamicObject) this.getModel().getValue(BUSINESSDOMAIN);
		if (businessdomain != null) {
			templateBaseInfo.setBusinessDomain(businessdomain.getLong("id"));
		}
		return templateBaseInfo;
	}


	protected boolean checkPerm() {
		return true;
	}

	protected boolean validateInput() {
		// Checks run in this order: name, number format, number uniqueness and business domain.
		// The first failure shows a tip and returns false.
		customParams = this.getCustomParams(BTNOK);
		OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
		if (name == null || StringUtils.isEmpty(name.toString())) {
			this.getView().showTipNotification(ResManager.loadKDString("名称不能为空。", "AbstractTemplateEditPlugin_2", "epm-emr-formplugin", new Object[0]));
			return false;
		}
		String number = (String) this.getModel().getValue("number");
		if (!NumberRuleUtils.checkNumber(number)) {
			this.getView().showTipNotification(NumberRuleUtils.getMessage());
			return false;
		} else {
			QFilter filter = new QFilter("number", "=", number).and("model", "=", getModelId());
			if (QueryServiceHelper.exists(this.getTemplateBaseInfo().getDataEntityNumber(), this.getTemplateBaseInfo().getId())) {
				// Excluding this record and its whole group lets versions of the same template
				// share one number.
				filter.and("id", "!=", this.getTemplateBaseInfo().getId());
				filter.and("group", "!=", this.getTemplateBaseInfo().getGroup());
			}

			if (QueryServiceHelper.exists(this.getTemplateBaseInfo().getDataEntityNumber(), filter.toArray())) {
				this.getView().showTipNotification(ResManager.loadKDString("编码已存在。", "AbstractTemplateEditPlugin_1", "epm-emr-formplugin", new Object[0]));
				return false;
			}

			DynamicObject businessdomain = (DynamicObject) this.getModel().getValue(BUSINESSDOMAIN);
			if (businessdomain == null) {
				this.getView().showTipNotification(ResManager.loadKDString("业务模型不能为空。", "AbstractTemplateEditPlugin_3", "epm-emr-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	protected void save() {
		// checkPerm always returns true here, and subclasses can override it to block saving.
		if (this.checkPerm())
			if (this.validateInput()) {
				T templateBaseInfo = getTemplateBaseInfoFromPage();
				// The changed flag is cleared before closing so that beforeClosed does not ask to
				// save again.
				this.getView().returnDataToParent(toByteSerialized(templateBaseInfo));
				this.getModel().setDataChanged(false);
				this.getView().close();
			}
	}

	protected boolean isDataChange() {
		return this.getModel().getDataChanged();
	}
}
