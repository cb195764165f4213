/*
 * Lists data-adjust bills for one model and one business model, and fills a display-only owner
 * text column on each page of rows. The two ids are read first from the page cache, which
 * receiveMessage fills from another page's message, and otherwise from the form's custom
 * parameters. setFilter restricts rows by these ids and by permission. The provider installed in
 * beforeCreateListDataProvider looks up each row's selected owner members and writes their display
 * text into "ownerentry_text".
 */
package kd.epm.emr.formplugin.dataadjust;

import java.util.EventObject;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.TextProp;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.dataadjust.helper.DataAdjustBillHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.permission.model.ModelPermHelper;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.UserUtils;
import kd.epm.epbs.formplugin.AbstractBaseListPlugin;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public class DataAdjustBillListPlugin extends AbstractBaseListPlugin implements DynamicPage, IConsumerService {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList) this.getControl("billlistap");
        // Without this listener the custom provider below would never be installed on the
        // "billlistap" list.
        billList.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The filter is added to the filters the base class already set, so it narrows the rows
        // further.
        e.getQFilters().add(getBillListQFilter());
    }

    public void refreshBillList() {
        BillList billList = this.getBillList();
        billList.clearSelection();
        billList.refresh();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider(){

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // The row type can be shared between pages, so the property is added only when it
                // is missing; adding it again would duplicate the property.
                if (!rows.getDynamicObjectType().getProperties().containsKey("ownerentry_text")) {
                    TextProp showEntity = new TextProp();
                    showEntity.setName("ownerentry_text");
                    rows.getDynamicObjectType().getProperties().add(showEntity);
                }
                // Only the ids of the current page are collected, so the helper lookup covers just
                // the rows being shown.
                Set<Long> billIds = (Set)rows.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
                Map<Long, Map<Long, Long>> billOwnerMemberSelected = DataAdjustBillHelper.getBillOwnerMemberSelected(DataAdjustBillListPlugin.this.getModelId(), DataAdjustBillListPlugin.this.getSelectBizModelId(), billIds);
                EmrModelCache emrModelCache = EmrModelCacheHelper.get(DataAdjustBillListPlugin.this.getModelId());
                for (DynamicObject object : rows) {
                    // A bill with no entry or an empty map keeps "ownerentry_text" unset, so its
                    // cell stays blank.
                    Map<Long, Long> ownerSelected = billOwnerMemberSelected.get(object.getLong("id"));
                    if (ownerSelected != null && !ownerSelected.isEmpty()) {
                        object.set("ownerentry_text", DataAdjustBillHelper.getBillOwnerShowText(emrModelCache, ownerSelected));
                    }
                }
                return rows;
            }
            
        });
    }

    private QFilter getBillListQFilter() {
        long modelId = getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("bizmodel", "=", getSelectBizModelId());
        // Users holding this permission on the model see every bill of the model and business
        // model; the other users get the extra condition below.
        boolean hasAdminPermission = ModelPermHelper.checkPermission(modelId, getBizAppId(), "emr_dataadjustlist", "4W/AQRJAL0WD");
        if (!hasAdminPermission) {
            // without the permission only own bills and bills visible to all are listed
            QFilter permQf = new QFilter("creator", "=", UserUtils.getUserId())
                    .or("visiblecontrol", "=", "2");
            qFilter.and(permQf);
        }
        return qFilter;
    }

    public EpbsOperationResult<Object> receiveMessage(IContext context) {
        String operationKey = context.getOpKey();
        Object data = context.getData();
        if (data instanceof Map) {
            // Both ids go into the page cache as strings, and getModelId and getSelectBizModelId
            // read the cache before the form parameters.
            this.getPageCache().put("model", String.valueOf(((Map<?, ?>)data).get("model")));
            this.getPageCache().put("bizmodel", String.valueOf(((Map<?, ?>)data).get("bizmodel")));
        }
        // The operation is invoked only after the cache is updated, so it works with the ids that
        // came with the message.
        getView().invokeOperation(operationKey);
        return new EpbsOperationResult<>();
    }

    @Override
    public long getModelId() {
        // If the cached value is not a usable id, for example before any message arrived, the id
        // passed when the form was opened is used.
        Long modelId = IDUtils.toLong(this.getPageCache().get("model"));
        if (IDUtils.isNotNull(modelId)) {
            return modelId.longValue();
        }
        return IDUtils.toLong(getFormCustomParam("model")).longValue();
    }

    public long getSelectBizModelId() {
        Long bizModelId = IDUtils.toLong(this.getPageCache().get("bizmodel"));
        if (IDUtils.isNotNull(bizModelId)) {
            return bizModelId.longValue();
        }
        return IDUtils.toLong(getFormCustomParam("bizmodel")).longValue();
    }
}
