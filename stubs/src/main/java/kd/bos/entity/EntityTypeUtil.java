// Stand-in for the host platform (kd.bos): the fields an entity can be filtered by, from its properties.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.FilterField;

public class EntityTypeUtil {
    /** Plain fields by name, basedata fields by their number and name, entry fields (unless only main) as "entry.field". */
    public static List<FilterField> getFilterFields(GetFilterFieldsParameter parameter) {
        List<FilterField> fields = new ArrayList<>();
        add(fields, parameter.getEntityType(), "", "", parameter.isOnlyMainEntityField());
        return fields;
    }

    private static void add(List<FilterField> fields, DynamicObjectType type, String prefix, String captionPrefix, boolean onlyMain) {
        for (IDataEntityProperty p : type.getProperties()) {
            String caption = captionPrefix + p.getDisplayName().getLocaleValue();
            if (p instanceof DynamicCollectionProperty) {
                if (!onlyMain) {
                    add(fields, ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), p.getName() + ".", caption + ".", true);
                }
            } else if (p instanceof DynamicComplexProperty) {
                fields.add(new FilterField(prefix + p.getName() + ".number", caption + ".number"));
                fields.add(new FilterField(prefix + p.getName() + ".name", caption + ".name"));
            } else {
                fields.add(new FilterField(prefix + p.getName(), caption));
            }
        }
    }
}
