// Stand-in for the maker's base form plug-ins (kd.epm.epbs.formplugin): the dimension panel embedded in a report form (one member field per dimension).
package kd.epm.epbs.formplugin.common.reportform;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.epm.epbs.business.page.model.Area;
import kd.epm.epbs.business.page.model.Page;
import kd.epm.epbs.business.page.model.TextEditElement;
import kd.epm.epbs.business.spi.IConsumerService;
import kd.epm.epbs.common.bean.EpbsContext;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.cache.model.Dimension;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.formplugin.AbstractBaseFormPlugin;
import kd.epm.epbs.formplugin.model.memberf7.bean.EpbsSelectedMember;
import kd.epm.epbs.formplugin.model.memberf7.bean.MultiF7Result;
import kd.epm.epbs.formplugin.pageinteraction.DynamicPage;

public abstract class AbstractDimCotrolPanelPlugin extends AbstractBaseFormPlugin implements DynamicPage, IConsumerService {

    public static final String PANEL = "flexpanelap";
    public static final String QUERY_VALIDATE = "queryValidate";
    public static final String QUERY_DIM_VALUES = "queryDimValues_";
    private static final String MEMBER_CACHE = "dimmember_";

    /** The dimensions the panel offers. */
    protected abstract List<Dimension> getDimensionList();

    /** The text a field shows for the chosen members. */
    protected abstract Object formatControlValue(Dimension dim, Object v);

    /** Opens the member F7 of a dimension field. */
    protected abstract void openF7(String f7Key, String number);

    protected TextEditElement createElement(String number, String name, String entitynumber) {
        return new TextEditElement(name, number, entitynumber);
    }

    /** One field per dimension; the members passed in "dimsvalue" are shown again. */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Page page = new Page();
        Area area = new Area(PANEL);
        for (Dimension dim : getDimensionList()) {
            area.addElement(createElement(dim.getNumber(), dim.getName(), dim.getMemberTreemodel()));
        }
        page.addArea(area);
        setPage(getView(), page);
        page.updatePage(getView());
        String dimsValue = (String) getFormCustomParam("dimsvalue");
        JSONObject values = dimsValue == null || dimsValue.isEmpty() ? new JSONObject() : JSON.parseObject(dimsValue);
        for (Dimension dim : getDimensionList()) {
            Object members = values.get(dim.getNumber());
            if (members instanceof JSONArray) {
                getPageCache().put(MEMBER_CACHE + dim.getNumber(), ((JSONArray) members).toJSONString());
                setValue(dim.getNumber(), formatControlValue(dim, members), false);
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        getDynamicControl(e);
        if (e.getControl() != null && findDimension(e.getKey()) != null) {
            e.getControl().addClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (findDimension(key) != null) {
            openF7(key, key);
        }
    }

    /** The chosen members are kept, shown, and passed to the parent page. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Dimension dim = findDimension(e.getActionId());
        if (dim == null || !(e.getReturnData() instanceof MultiF7Result)) {
            return;
        }
        JSONArray members = new JSONArray();
        for (EpbsSelectedMember m : ((MultiF7Result) e.getReturnData()).getSelectedMemberList()) {
            JSONObject json = new JSONObject();
            json.put("id", m.getId());
            json.put("number", m.getNumber());
            json.put("name", m.getName());
            json.put("scope", m.getScope());
            members.add(json);
        }
        getPageCache().put(MEMBER_CACHE + dim.getNumber(), members.toJSONString());
        setValue(dim.getNumber(), formatControlValue(dim, members), false);
        sendToParent(QUERY_DIM_VALUES + dim.getNumber(), members.isEmpty() ? null : getdimMembers(dim));
    }

    public JSONArray getMemberJSONDataCache(String number) {
        String json = getPageCache().get(MEMBER_CACHE + number);
        return json == null ? null : JSON.parseArray(json);
    }

    /** The members chosen for a dimension, as kept by the panel. */
    protected Object getdimMembers(Dimension dim) {
        return getMemberJSONDataCache(dim.getNumber());
    }

    /** On "queryValidate" the data is every dimension with chosen members. */
    protected EpbsOperationResult queryValidateAndResolve(IContext context) {
        if (!QUERY_VALIDATE.equals(context.getOpKey())) {
            return new EpbsOperationResult();
        }
        Map<String, Object> data = new LinkedHashMap<>();
        for (Dimension dim : getDimensionList()) {
            Object members = getdimMembers(dim);
            if (members != null) {
                data.put(dim.getNumber(), members);
            }
        }
        return new EpbsOperationResult(true, "", data);
    }

    public EpbsOperationResult receiveMessage(IContext context) {
        return queryValidateAndResolve(context);
    }

    private Dimension findDimension(String number) {
        for (Dimension dim : getDimensionList()) {
            if (dim.getNumber().equals(number)) {
                return dim;
            }
        }
        return null;
    }

    private void sendToParent(String opKey, Object data) {
        IFormView parent = getView().getParentView();
        FormViewPluginProxy proxy = parent == null ? null : parent.getService(FormViewPluginProxy.class);
        if (proxy == null) {
            return;
        }
        for (IFormPlugin p : proxy.getPlugIns()) {
            if (p instanceof IConsumerService) {
                ((IConsumerService) p).receiveMessage(new EpbsContext(opKey, data));
            }
        }
    }
}
