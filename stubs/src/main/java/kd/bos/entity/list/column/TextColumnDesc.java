// Stand-in for the host platform (kd.bos): list column description.
package kd.bos.entity.list.column;

public class TextColumnDesc extends ColumnDesc {
}
