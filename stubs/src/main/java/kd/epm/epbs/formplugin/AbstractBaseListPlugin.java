// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): base of the list plug-ins.
package kd.epm.epbs.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.bd.F7ParamContext;
import kd.epm.epbs.business.bd.model.ModelListHelper;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.common.bean.IOperationTypeInfo;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.model.IMetaDataEntity;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OperationLogUtil;

public class AbstractBaseListPlugin extends AbstractListPlugin
        implements IModelId, IUserMemoryPlugin, IPermItemCheckListener, BeforeF7SelectListener, IMetaDataEntity {

    public static final String BILL_LIST = "billlistap";

    public String getModelSign() {
        return "model";
    }

    /** See AbstractBaseFormPlugin#getModelId: the model field, the custom parameters, the page cache. */
    public long getModelId() {
        return AbstractBaseFormPlugin.readModelIdOf(this, getModelSign());
    }

    public AbstractFormPlugin getPlugin() {
        return this;
    }

    /** The model of a view whose model field is sign (see getModelId). */
    public long getModelId(IFormView view, String sign) {
        return AbstractBaseFormPlugin.readModelId(view, sign);
    }

    public EpbsModelCache getModelCache() {
        return EpbsModelCacheHelper.get(getModelId());
    }

    public Object getFormCustomParam(String key) {
        return getView().getFormShowParameter().getCustomParam(key);
    }

    public Object getValue(String key) {
        return getModel().getValue(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getModelValue(String key) {
        return (T) getModel().getValue(key);
    }

    public void setValue(String key, Object value) {
        getModel().setValue(key, value);
    }

    /** With fireEvent false the value is set without a propertyChanged event. */
    public void setValue(String key, Object value, boolean fireEvent) {
        AbstractBaseFormPlugin.setModelValue(getModel(), key, value, fireEvent);
    }

    public String getMetaDataEntity(IFormView view, String entityNumber) {
        return AbstractBaseFormPlugin.appEntity(view, entityNumber);
    }

    /** The class given as the index-th type argument of the plug-in's generic superclass. */
    public Class getClazz(int index) {
        return AbstractBaseFormPlugin.typeArgument(getClass(), index);
    }

    public BillList getBillList() {
        return getControl(BILL_LIST);
    }

    protected Object getFocusRowPkId() {
        return getBillList().getFocusRowPkId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getBillList().getSelectedRows();
    }

    /** True when rows are selected; otherwise the message is shown. */
    protected boolean isSelectedRows(String msg) {
        if (getSelectedRows().isEmpty()) {
            getView().showTipNotification(msg);
            return false;
        }
        return true;
    }

    /** True when exactly one row is selected; otherwise the message is shown. */
    protected boolean isSelectedOneRow(String msg) {
        if (getSelectedRows().size() != 1) {
            getView().showTipNotification(msg);
            return false;
        }
        return true;
    }

    protected List<Long> getSelectedIds() {
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow row : getSelectedRows()) {
            ids.add(AbstractBaseFormPlugin.toId(row.getPrimaryKeyValue()));
        }
        return ids;
    }

    public void addF7SelectListener(BeforeF7SelectListener listener, String... keys) {
        for (String key : keys) {
            Control control = getControl(key);
            if (control instanceof BasedataEdit) {
                ((BasedataEdit) control).addBeforeF7SelectListener(listener);
            }
        }
    }

    /** This list handles the F7 of these basedata fields (beforeF7Select). */
    public void addBasedataListener(String... keys) {
        addF7SelectListener(this, keys);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7SelectListener(this, getModelSign());
    }

    /** The list starts with the user's remembered model and F7 choices. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        afterCreateNewDataWithUserMemory();
    }

    /** The model F7 offers the models getModelF7Param allows. */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        if (getModelSign().equals(e.getProperty().getName()) && e.getFormShowParameter() instanceof ListShowParameter) {
            ModelListHelper.handleModelShowParam((ListShowParameter) e.getFormShowParameter(), getModelF7Param());
        }
    }

    /** The rows the list loads go through handleDys before they are shown. */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                DynamicObject[] dys = rows.toArray(new DynamicObject[0]);
                handleDys(dys);
                rows.clear();
                rows.addAll(Arrays.asList(dys));
                return rows;
            }
        });
    }

    /** Hook to reorder or adjust the loaded rows of a page of the list; they stay as loaded by default. */
    public void handleDys(DynamicObject[] dys) {
    }

    /** The context of the model F7 of this list. */
    protected F7ParamContext getModelF7Param() {
        return ModelListHelper.createModelF7Ctx(getView());
    }

    /** Fills an empty model field with the remembered model, else with a model the user may use. */
    protected void setDefaultModel() {
        if (getModel().getValue(getModelSign()) != null) {
            return;
        }
        UserMemoryBean bean = getUserMemoryBean();
        long modelId = bean == null ? 0L : AbstractBaseFormPlugin.toId(bean.getModelId());
        if (modelId == 0L) {
            modelId = AbstractBaseFormPlugin.toId(UserQuerySelectHelper.getRandomModelId(ModelListHelper.createModelF7Ctx(getView())));
        }
        if (modelId != 0L) {
            getModel().setValue(getModelSign(), modelId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IUserMemoryPlugin.super.propertyChanged(e);
    }

    /** The numbers of the given records of an entity, in the order found. */
    protected List<String> getEntityDataNumber(String entityNumber, Object[] ids) {
        return AbstractBaseFormPlugin.entityNumbers(entityNumber, ids);
    }

    /**
     * Exports the records of an entity matching the filters (the given fields, "id,number,name" by
     * default) to an Excel file the user downloads.
     */
    protected void exportData(String entityNumber, QFilter[] filters, String fileName, String formId, String selectFields, String orderBy) {
        String fields = selectFields == null ? "id,number,name" : selectFields;
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, fields, filters, orderBy);
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(formId);
            String[] columns = fields.split(",");
            Row head = sheet.createRow(0);
            for (int c = 0; c < columns.length; c++) {
                head.createCell(c).setCellValue(columns[c].trim());
            }
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < columns.length; c++) {
                    Object v = rows.get(r).get(columns[c].trim());
                    row.createCell(c).setCellValue(v == null ? "" : String.valueOf(v));
                }
            }
            book.write(out);
            getView().download(CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", out.toByteArray(), 600));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The log text naming the handled records. */
    protected MultiLangEnumBridge getOpDescriotionByNumber(List<String> numbers) {
        return new MultiLangEnumBridge(String.join(",", numbers));
    }

    public String toByteSerialized(Object obj) {
        return ObjectSerialUtil.toByteSerialized(obj);
    }

    @SuppressWarnings("unchecked")
    public <T> T deSerializedBytes(String data) {
        return (T) ObjectSerialUtil.deSerializedBytes(data);
    }

    public void writeLog(IOperationTypeInfo opName, MultiLangEnumBridge opDescriotion) {
        OperationLogUtil.writeLog(getBizAppId(), getView().getEntityId(), opName, opDescriotion, getModelId());
    }

    public void writeLog(String entityNumber, String baseEntity, IOperationTypeInfo opName, Object[] primaryKeyValues) {
        OperationLogUtil.writeLog(getBizAppId(), entityNumber, opName,
                getOpDescriotionByNumber(getEntityDataNumber(baseEntity, primaryKeyValues)), getModelId());
    }

    /** Logs an operation on records of baseEntity done from this list. */
    public void writeLog(String baseEntity, IOperationTypeInfo opName, Object... primaryKeyValues) {
        writeLog(getView().getEntityId(), baseEntity, opName, primaryKeyValues);
    }

    /** Enables or disables controls on behalf of one source (prefix); see ControlStatus. */
    public void setEnable(IFormView view, IPageCache cache, String prefix, boolean enable, String... keys) {
        ControlStatus.setEnable(view, cache, prefix, enable, keys);
    }

    public void setVisible(IFormView view, IPageCache cache, String prefix, boolean visible, boolean defaultVisible, String... keys) {
        ControlStatus.setVisible(view, cache, prefix, visible, defaultVisible, keys);
    }

    public void resetStatusByKeys(IFormView view, IPageCache cache, boolean status, Collection<String> keys) {
        ControlStatus.resetStatusByKeys(view, cache, status, keys);
    }

    public void resetMultiControlInfo(IFormView view, IPageCache cache, Page page) {
        ControlStatus.resetMultiControlInfo(view, cache, page);
    }

    public String getMultiContrlInfo(IPageCache cache) {
        return ControlStatus.getMultiContrlInfo(cache);
    }

    /** Lets the user download an exported file: registered for the form's permission item, then sent to the client. */
    public void downloadFile(String url, String formId, String permItemId) {
        DownFileUtil.authorizedDownLoadFileUrl(url, getModelId(), getBizAppId(), formId, permItemId);
        getView().download(url);
    }
}
