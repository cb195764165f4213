/*
 * Builds and reads property headers, which sit beside a dimension header and show one property
 * value for each member. Keys join the property, dimension and optional field numbers, and the
 * positions of matching property headers are found by scanning the header list.
 * setMemberProperties ties these together. It fetches the values for the placed members from the
 * member service and writes one HeaderObject per member into each matching header, at the member's
 * position inside the area. It then returns the spread cells that show those values.
 */
package kd.epm.emr.business.template.helper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.headerarea.HeaderObject;
import kd.epm.emr.business.template.headerarea.IHeaderInfo;
import kd.epm.emr.business.template.headerarea.IHeaderObject;
import kd.epm.emr.business.template.quote.QuoteTypeEnum;
import kd.epm.emr.business.template.service.ITemplateMemberService;
import kd.epm.emr.common.enums.SysPropEnum;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.spread.command.rangedefined.CellArea;
import kd.epm.emr.common.spread.command.rangedefined.OneCell;
import kd.epm.emr.common.spread.model.IDimMember;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.PropertyEntry;
import kd.epm.epbs.common.util.ICell;
import kd.epm.epbs.common.util.Pair;

/**
 * Property columns beside a dimension header: a property header (type Property) refers to a
 * dimension (and, for a relation field, to the field) and shows each member's property value.
 * A property is keyed "property@dimension" (or "property@dimension@field"); the design page reads a property
 * sign back as the property entity, one separator, the key and "!" with the property quote type.
 */
public class DimPropertyHelper {
    /** The entity of the app's properties, which starts a property sign. */
    public static final String PROPERTY_ENTITY = "emr_propertydefined";

    /**
     * A null or empty field adds nothing: ("p1", "D1", null) gives "p1@D1", and ("p1", "D1", "f1")
     * gives "p1@D1@f1".
     */
    public static String getPropKey(String propNum, String dimNum, String fieldNum) {
        return propNum + "@" + dimNum + (fieldNum == null || fieldNum.isEmpty() ? "" : "@" + fieldNum);
    }

    /**
     * Uses the entry's number, referenced dimension and referenced field, so a custom and a system
     * property with the same number on one dimension get the same key.
     */
    public static String getPropKey(EmrPropertyEntry p) {
        return getPropKey(p.getNumber(), p.getRefDimNumber(), p.getRefField());
    }

    /** The sign of a property item on the design page. */
    public static String getPropertySign(EmrPropertyEntry p) {
        // Entity, underscore, key, "!" and the quote type value: for the key "p1@D1" the sign
        // starts with "emr_propertydefined_p1@D1!".
        return PROPERTY_ENTITY + "_" + getPropKey(p) + "!" + QuoteTypeEnum.PROPERTY.getValue();
    }

    /** The system properties (number, name, description) every dimension has. */
    public static List<EmrPropertyEntry> getSysPropEntryByDimType(DimTypeEnum dimType, String dimNum, String fieldNum) {
        List<EmrPropertyEntry> list = new ArrayList<>();
        for (SysPropEnum p : SysPropEnum.values()) {
            // One entry per SysPropEnum constant, in enum order, each with a null id.
            list.add(new EmrPropertyEntry(null, p.getName(), p.getValue(), dimNum, fieldNum));
        }
        return list;
    }

    /** The custom property of that number on that dimension, else the system property, else null. */
    public static EmrPropertyEntry getPropertyEntry(String dimNum, String propNum, String fieldNum, List<PropertyEntry> all) {
        if (all != null) {
            for (PropertyEntry p : all) {
                // Only the number and the dimension are compared; fieldNum is copied onto the
                // result but is not used to match, and the first match wins.
                if (Objects.equals(p.getNumber(), propNum) && Objects.equals(p.getRefDimNumber(), dimNum)) {
                    EmrPropertyEntry e = new EmrPropertyEntry(p.getId(), p.getName(), p.getNumber(), dimNum, fieldNum);
                    e.setDseq(p.getDseq());
                    return e;
                }
            }
        }
        // Falls back to the system property with that value, so a number that is neither a custom
        // nor a system property gives null.
        SysPropEnum sys = SysPropEnum.getByValue(propNum);
        return sys == null ? null : new EmrPropertyEntry(null, sys.getName(), sys.getValue(), dimNum, fieldNum);
    }

    public static EmrPropertyEntry getPropertyFromHeader(IHeaderInfo h) {
        return new EmrPropertyEntry(h.getId(), h.getName(), h.getNumber(), h.getRefDimension(), h.getRefField());
    }

    /** Property key -> position of the property headers of that dimension (and field) among the headers. */
    public static Map<String, Integer> getDimPropPosMap(String dimNum, String fieldNum, List<IHeaderInfo> headers) {
        Map<String, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < headers.size(); i++) {
            IHeaderInfo h = headers.get(i);
            // Null headers and headers of other types are skipped, and a null field number counts
            // the same as an empty one. Keys use the fieldNum passed in. If two property headers
            // share a number, the later position replaces the earlier one, while the LinkedHashMap
            // keeps the key's first place in its order.
            if (h != null && h.isProperty() && Objects.equals(dimNum, h.getRefDimension())
                    && Objects.equals(emptyToNull(fieldNum), emptyToNull(h.getRefField()))) {
                map.put(getPropKey(h.getNumber(), dimNum, fieldNum), i);
            }
        }
        return map;
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    /**
     * Puts the property values of the members placed from header cell (r, c) into the property
     * headers of their dimension, and returns the cells to show on the header spread.
     */
    public static List<ICell> setMemberProperties(int r, int c, boolean isRow, String dimNum, String fieldNum,
            List<IDimMember> members, IDataAreaSetting area, ITemplateMemberService service) {
        List<IHeaderInfo> headers = isRow ? area.getRowHeaders() : area.getColHeaders();
        Map<String, Integer> pos = getDimPropPosMap(dimNum, fieldNum, headers);
        // Null members are skipped, and the pairs go into a set, so a member placed twice is
        // fetched only once.
        Set<Pair<String, String>> viewMembers = new HashSet<>();
        for (IDimMember m : members) {
            if (m != null) {
                viewMembers.add(Pair.onePair(m.getViewNumber(), m.getNumber()));
            }
        }
        // The result is read as member number, then property number, then value; a null result, or
        // a member or property missing from it, leaves the value null.
        Map<String, Map<String, String>> values = service.getMemberPropValues(dimNum, viewMembers, EnumSet.allOf(SysPropEnum.class));
        CellArea cellArea = new CellArea(area.getAreaRange());
        // start is the cell's offset inside the area along the placing direction. With the area
        // starting at row 5 and r = 7, three members go to header object positions 2, 3 and 4.
        int start = isRow ? r - cellArea.getR() : c - cellArea.getC();
        List<ICell> cells = new ArrayList<>();
        for (Map.Entry<String, Integer> e : pos.entrySet()) {
            IHeaderInfo h = headers.get(e.getValue());
            for (int i = 0; i < members.size(); i++) {
                IDimMember m = members.get(i);
                int idx = start + i;
                // setHeaderObjects can install a list of any size, so it is padded with nulls
                // first; without this, set at an index past the end would throw.
                while (h.getHeaderObjects().size() <= idx) {
                    h.getHeaderObjects().add(null);
                }
                String value = null;
                if (m != null) {
                    Map<String, String> props = values == null ? null : values.get(m.getNumber());
                    value = props == null ? null : props.get(h.getNumber());
                    // Each member gets a new object even when its value is null, so a later call
                    // for the same cell replaces the earlier objects.
                    IHeaderObject ho = new HeaderObject(false, h.getNumber(), value, QuoteTypeEnum.PROPERTY.getValue());
                    ho.setParentNum(m.getNumber());
                    h.getHeaderObjects().set(idx, ho);
                } else {
                    // A null member clears its slot, and its cell is still returned with a null
                    // value, so the spread shows it empty.
                    h.getHeaderObjects().set(idx, null);
                }
                // On the row-header spread a property sits in the column given by its header
                // position, so the cell is at row r + i and column e.getValue(); column headers
                // swap the two.
                cells.add(isRow ? new OneCell(r + i, e.getValue(), value) : new OneCell(e.getValue(), c + i, value));
            }
        }
        return cells;
    }
}
