/*
 * Holds the two ordered sets of field codes that split an exchange rate scheme's dimensions
 * between filters and grid columns. The no-argument constructor fills a default split, and the
 * setters put an empty set in place of null. The two list getters return copies in set order, and
 * the JSON serializer skips them.
 */
package kd.epm.emr.business.exchangerate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Layout of an exchange rate scheme: the dimension fields (codes of ExchangeRateParamEnum) shown
 * as filters above the grid, and those shown as grid columns, each in its order. Stored as JSON in
 * the scheme's layout.
 */
public class ExchangeRateLayOutPageVo implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * A LinkedHashSet keeps the order in which codes were added and drops a code added twice. A
     * layout therefore never shows the same filter twice, and its order is the display order.
     */
    private LinkedHashSet<String> filterFields = new LinkedHashSet<>();
    private LinkedHashSet<String> listFields = new LinkedHashSet<>();

    /** The layout of a new scheme: year and period as filters, source and target currency as columns. */
    public ExchangeRateLayOutPageVo() {
        filterFields.add(ExchangeRateParamEnum.YEAR.getCode());
        filterFields.add(ExchangeRateParamEnum.PERIOD.getCode());
        listFields.add(ExchangeRateParamEnum.SOURCE.getCode());
        listFields.add(ExchangeRateParamEnum.TARGET.getCode());
    }

    /**
     * The sets are kept as given, not copied. Unlike the setters, this constructor lets a null set
     * through.
     */
    public ExchangeRateLayOutPageVo(LinkedHashSet<String> filterFields, LinkedHashSet<String> listFields) {
        this.filterFields = filterFields;
        this.listFields = listFields;
    }

    public LinkedHashSet<String> getFilterFields() {
        return filterFields;
    }

    public void setFilterFields(LinkedHashSet<String> filterFields) {
        this.filterFields = filterFields == null ? new LinkedHashSet<>() : filterFields;
    }

    public LinkedHashSet<String> getListFields() {
        return listFields;
    }

    public void setListFields(LinkedHashSet<String> listFields) {
        this.listFields = listFields == null ? new LinkedHashSet<>() : listFields;
    }

    /**
     * Excluded from serialization, so the stored JSON holds only filterFields and listFields and
     * not these derived lists. Each call returns a new ArrayList, so changing the list leaves the
     * set untouched.
     */
    @JSONField(serialize = false)
    public List<String> getFilterFieldsList() {
        return new ArrayList<>(filterFields);
    }

    @JSONField(serialize = false)
    public List<String> getListFieldsList() {
        return new ArrayList<>(listFields);
    }
}
