/*
 * Hosts the epdm_importscheme bill as a child page inside this form's "contentpanelap" container
 * and relays this form's toolbar clicks to it. afterCreateNewData opens the child with the
 * domain-based data-model filter and the caller's custom params, caching the child page id in
 * subPageId_cache and any scheme id in id_cache. itemClick turns a button into an operation key
 * for getCustomParams, which messages the child and refreshes id_cache from the first saved
 * primary key. changeButtonState then reads id_cache and the record's billstatus to toggle the
 * enable and disable buttons. When the child closes it sends "refresh_back", and this form closes
 * as well.
 */
package kd.epm.emr.formplugin.importscheme;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.importscheme.ImportSchemeConstant;
import kd.epm.epbs.business.spi.inet.InetPluginProviderService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.page.InteractivePageUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;

public class EMRImportSchemePlugin extends AbstractBaseFormPlugin implements InetPluginProviderService<Map<String, Object>, DynamicObjectCollection> {

    /**
     * Page-cache key under which afterCreateNewData stores the page id of the embedded child bill.
     */
    private static final String SUBPAGEID_CACHE = "subPageId_cache";
    /**
     * Page-cache key for the current scheme id: written when the form opens and after successful
     * operations, removed after save-and-new, and read by changeButtonState and getBillStatus.
     */
    private static final String ID_CACHE = "id_cache";
    private static final String BTN_SAVEANDNEW = "btn_saveandnew";

    private static final String BTN_ENABLE = "btn_enable";

    private static final String BTN_DISABLE = "btn_disable";

    @Override
    public void initialize() {
        super.initialize();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Keeps the dirty flag from before the programmatic setValue calls and restores it
        // afterwards, so copying model and domain from the custom params does not mark the form as
        // modified.
        boolean dataChanged = getModel().getDataChanged();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> map = formShowParameter.getCustomParams();
        Object domain = map.get("domain");
        Object model = map.get("model");
        getModel().setValue("model", model);
        getModel().setValue("domain", domain);
        getView().updateView("model");
        getView().updateView("domain");
        getModel().setDataChanged(dataChanged);
        changeButtonState();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> map = formShowParameter.getCustomParams();
        Object domain = map.get("domain");
        // A missing or zero domain, or a domain with no usable cube numbers, still gives a
        // non-blank filter on id = 0.
        String datamodelFilter = getDatamodelFilter(domain);
        Object id = formShowParameter.getCustomParam("id");
        // Defaults to false when the caller passed no "iscopy" param; a value that is present must
        // be a Boolean for the cast.
        boolean iscopy = formShowParameter.getCustomParam("iscopy") == null ? false : (boolean)formShowParameter.getCustomParam("iscopy");
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        billShowParameter.setParentPageId(this.getView().getPageId());
        billShowParameter.setFormId("epdm_importscheme");
        billShowParameter.getOpenStyle().setTargetKey("contentpanelap");
        billShowParameter.setStatus(formShowParameter.getStatus());
        billShowParameter.setHasRight(true);
        // Only an existing scheme id opens the child on that record and seeds id_cache, so the
        // button state can be resolved right away.
        if (!ObjectUtils.isEmpty(id)) {
            billShowParameter.setPkId(id);
            this.getPlugin().getPageCache().put("id_cache", id.toString());
        }
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Falls back to a fresh map so "hideflexpanelap" can always be added before the params are
        // handed to the child.
        if (MapUtils.isEmpty(customParams)) {
            customParams = new HashMap(16);
        }
        customParams.put("hideflexpanelap", "T");
        billShowParameter.setCustomParams(customParams);
        if (StringUtils.isNotBlank(datamodelFilter)) {
            billShowParameter.setCustomParam("filter", datamodelFilter);
        }
        billShowParameter.setStatus(formShowParameter.getStatus());
        billShowParameter.setCloseCallBack(formShowParameter.getCloseCallBack());
        // A copy opens the child in ADDNEW status, so saving produces a new record.
        if (iscopy) {
            billShowParameter.setCustomParam("iscopy", iscopy);
            billShowParameter.setStatus(OperationStatus.ADDNEW);
        }
        // This callback is the one the child keeps, so closing the child reaches closedCallBack
        // here with action id "refresh_back".
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "refresh_back"));
        // The page id is obtained and cached through InteractivePageUtil under the child's form
        // id, and is also kept in subPageId_cache.
        billShowParameter.setPageId(InteractivePageUtil.getPageIdAndCache(this.getPageCache(), billShowParameter.getFormId()));
        String pageId = billShowParameter.getPageId();
        this.getPlugin().getPageCache().put("subPageId_cache", pageId);
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Each of the four buttons maps to the operation key sent to the child; any other item
        // sends nothing, but the button state is still refreshed after every click.
        switch (key) {
            case "btn_save":
                getCustomParams("save");
                break;
            case BTN_SAVEANDNEW:
                getCustomParams("saveandnew");
                break;
            case BTN_ENABLE:
                getCustomParams("enable");
                break;
            case BTN_DISABLE:
                getCustomParams("disable");
                break;
            default:
                break;
        }
        changeButtonState();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Closing the child also closes this wrapper form.
        if ("refresh_back".equals(actionId)) {
            this.getView().close();
        }

    }
    /**
     * Builds an OR of number-prefix filters from the cube numbers of the epbs_bizmodel rows in the
     * given domain, skipping blank numbers. For example, cube numbers "C1" and "C2" give number
     * like "C1%" or number like "C2%". The result is returned serialized. A domain id that is not
     * numeric makes Long.parseLong throw.
     */
    public String getDatamodelFilter(Object domainId) {
        String filterStr = "";
        QFilter filter = null;
        if (null == domainId || Long.parseLong(domainId.toString()) == 0L) {
            filter = new QFilter("id", "=", 0L);
        }else {
            List<String> collect = QueryServiceHelper.query(this.getMetaDataEntity(getView(),"epbs_bizmodel"),"cubenumber",new QFilter("businessdomainid", "=", domainId).toArray())
                    .stream()
                    .map(c -> c.getString("cubenumber"))
                    .collect(Collectors.toList());
            if (collect != null && collect.size() > 0) {
                for (int i = 0; i < collect.size(); i++) {
                    String number = collect.get(i);
                    if (!StringUtils.isBlank(number)) {
                        if (filter == null) {
                            filter = new QFilter("number", "like", number + "%");
                        } else {
                            filter.or("number", "like", number + "%");
                        }
                    }
                }
            }
            if (filter==null){
                filter = new QFilter("id", "=", 0L);
            }
        }
        if (filter!=null){
            filterStr = filter.toSerializedString();
        }
        return filterStr;
    }

    /**
     * Sends the operation key to the child as an EpbsContext and returns its result. On success,
     * the first successful primary key becomes the cached scheme id. Save-and-new then removes
     * that id whether or not the save succeeded, so the buttons go back to the no-record state.
     */
    public EpbsOperationResult getCustomParams(String opKey) {
        EpbsContext message = new EpbsContext(opKey, null);
        EpbsOperationResult epbsOperationResult = sendMessage("epdm_importscheme", message);
        boolean success = epbsOperationResult.isSuccess();
        if (success) {
            OperationResult data = (OperationResult)epbsOperationResult.getData();
            if (data != null) {
                List<Object> successPkIds = data.getSuccessPkIds();
                if (CollectionUtils.isNotEmpty(successPkIds)) {
                    Object id = successPkIds.get(0);
                    this.getPlugin().getPageCache().put("id_cache", id.toString());
                }
            }
        }

        if ("saveandnew".equals(opKey)) {
            this.getPlugin().getPageCache().remove("id_cache");
        }

        return epbsOperationResult;
    }

    private void changeButtonState() {
        Object customParam = getView().getFormShowParameter().getCustomParam("");
        if (null != customParam) {
            getView().setEnable(false, BTN_SAVEANDNEW);
        }
        // The enable and disable buttons are only active when the cached id still exists as an
        // epdm_importscheme record. Billstatus B turns off enable and turns on disable; any other
        // status does the reverse.
        String idStr = this.getPlugin().getPageCache().get(ID_CACHE);
        if (StringUtils.isNotBlank(idStr) && QueryServiceHelper.exists("epdm_importscheme", Long.parseLong(idStr))) {
            String billStatus = this.getBillStatus();
            boolean enableStatus = ImportSchemeConstant.BillStatus.B.name().equals(billStatus);
            getView().setEnable(!enableStatus, BTN_ENABLE);
            getView().setEnable(enableStatus, BTN_DISABLE);
        }else {
            // With no cached id, or when the record no longer exists, neither enable nor disable
            // can be clicked.
            getView().setEnable(false, BTN_ENABLE, BTN_DISABLE);
        }
    }

    /**
     * Returns "" when no id is cached or no row matches, and changeButtonState treats that as a
     * status other than B.
     */
    private String getBillStatus(){
        String billStatus = "";
        String idStr = this.getPlugin().getPageCache().get(ID_CACHE);
        if (StringUtils.isNotBlank(idStr)) {
            DynamicObject dyn = QueryServiceHelper.queryOne("epdm_importscheme", "id, billstatus", new QFilter("id", "=", Long.parseLong(idStr)).toArray());
            if (dyn != null) {
                billStatus = dyn.getString("billstatus");
            }
        }
        return billStatus;
    }
}
