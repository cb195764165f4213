package kd.epm.emr.formplugin.template.helper.cellupdate;

/**
 * Description: interface of cell update strategy
 */
public interface CellUpdateStrategy {

	/**
     * update the cell
     */
    void updateCell();
}
