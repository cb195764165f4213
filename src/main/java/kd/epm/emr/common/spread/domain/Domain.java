package kd.epm.emr.common.spread.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.common.spread.model.Dimension;
import kd.epm.emr.common.spread.model.IDimension;

/** A group of dimensions of a sheet or area (its page dimensions, its viewpoint, its filters). */
public class Domain implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<IDimension> dimensions = new ArrayList<>();

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public boolean isEmpty() {
        return dimensions.isEmpty();
    }

    public void addDimension(IDimension dim) {
        dimensions.add(dim);
    }

    public IDimension getDimension(String key) {
        for (IDimension d : dimensions) {
            if (Dimension.keyOf(d).equals(key)) {
                return d;
            }
        }
        return null;
    }

    public boolean containsDimension(IDimension dim) {
        return getDimension(Dimension.keyOf(dim)) != null;
    }

    /** Puts dim in place of the dimension with the same key (or adds it). */
    public void replaceDimension(IDimension dim) {
        String key = Dimension.keyOf(dim);
        for (int i = 0; i < dimensions.size(); i++) {
            if (Dimension.keyOf(dimensions.get(i)).equals(key)) {
                dimensions.set(i, dim);
                return;
            }
        }
        dimensions.add(dim);
    }
}
