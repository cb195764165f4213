/*
 * Serves as a dimension picker for authorization sets. It turns the picked rows into detail
 * records and limits the list to dimensions of chosen types. Initialization runs both the list
 * plugin's setup and the interface's default setup. The filter hook then adds a dimension-type
 * condition after the interface's default filter.
 */
package kd.epm.emr.formplugin.dimension;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.permission.data.AuthSetDetailBean;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.formplugin.permission.data.authset.IAuthSetF7Plugin;

public class DimensionListPlugin extends AbstractListPlugin implements IAuthSetF7Plugin {


    @Override
    public void initialize() {
        super.initialize();
        // The interface's default initialize is called separately, because super.initialize() only
        // reaches the list plugin chain.
        IAuthSetF7Plugin.super.initialize();
    }

    public Collection<AuthSetDetailBean> formatAuthSetRecord(ListSelectedRowCollection cols) {
        // Re-queries the selected rows by primary key. Each row is mapped to a bean of (member
        // tree model of its dimension type, number, name), in query order rather than selection
        // order.
        return QueryServiceHelper.query(getView().getBillFormId(), "id,name,number,dtypeid.membertreemodel", new QFilter[]{
                new QFilter("id", QCP.in, cols.getPrimaryKeyValues())
        }).stream().map(e -> new AuthSetDetailBean(e.getString("dtypeid.membertreemodel"), e.getString("number"), e.getString("name"))).collect(Collectors.toList());
    }

    @Override
    public void setAuthSetQFilter(boolean isSource, SetFilterEvent e) {
        IAuthSetF7Plugin.super.setAuthSetQFilter(isSource, e);
        // When the custom parameter "number" is "tplentity", only Entity dimensions are offered.
        // Otherwise Entity, Account, Custom and Version types are allowed.
        if ("tplentity".equals(getView().getFormShowParameter().getCustomParam("number"))) {
            e.getQFilters().add(new QFilter("dtypeid.type",QCP.equals,DimTypeEnum.Entity.getValue()));
        }else{
            e.getQFilters().add(new QFilter("dtypeid.type",QCP.in,Arrays.asList(DimTypeEnum.Entity.getValue(),DimTypeEnum.Account.getValue(),DimTypeEnum.Custom.getValue(),DimTypeEnum.Version.getValue())));
        }
    }
}
