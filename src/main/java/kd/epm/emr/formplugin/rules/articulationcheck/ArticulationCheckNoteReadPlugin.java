/*
 * Read-only variant that loads the page like its parent, then disables description and
 * chkeffecttype and hides the toolbar and newnote, so no save or quit actions and no new note
 * input remain.
 */
package kd.epm.emr.formplugin.rules.articulationcheck;

public class ArticulationCheckNoteReadPlugin extends ArticulationCheckNotePlugin {
    @Override
    protected void loadPage(long reportId) {
        super.loadPage(reportId);
        this.getView().setEnable(false, new String[]{"description"});
        this.getView().setEnable(false, new String[]{"chkeffecttype"});
        this.getView().setVisible(false, new String[]{"toolbarap"});
        this.getView().setVisible(false, new String[]{"newnote"});
    }
}
