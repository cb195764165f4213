/*
 * Maps each dimension or field key to the header value shown for it in one row or column. Keys
 * keep insertion order, so iteration follows the order in which members were added. addMember
 * overwrites an existing key, so each key holds exactly one value. Header creates these objects
 * with their position as the index.
 */
package kd.epm.emr.common.spread.sheet;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** One row (or column) of a header: the member or value it shows for each dimension or field. */
public class HeadObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, IHeadVo> allMemberMap = new LinkedHashMap<>();
    private int index;

    public HeadObject() {
    }

    public HeadObject(int index) {
        this.index = index;
    }

    /** Position of this row (or column) in its header. */
    public int getIndex() {
        return index;
    }

    public Map<String, IHeadVo> getAllMemberMap() {
        return allMemberMap;
    }

    public IHeadVo getSingleDimMember(String dimNumber) {
        return allMemberMap.get(dimNumber);
    }

    public void addMember(String dimNumber, IHeadVo vo) {
        allMemberMap.put(dimNumber, vo);
    }

    public int size() {
        return allMemberMap.size();
    }
}
