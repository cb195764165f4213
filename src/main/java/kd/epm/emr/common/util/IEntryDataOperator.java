package kd.epm.emr.common.util;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/** Fills the rows of an entry of a page's model one by one; each row is handed over as a {@link ForObject}. */
public interface IEntryDataOperator {

    IFormView getView();

    /** Clears the entry, then creates count rows and lets rowFiller fill each. */
    default void reloadEntryData(String entryKey, int count, Consumer<Object> rowFiller) {
        getView().getModel().deleteEntryData(entryKey);
        batchCreateEntryData(entryKey, count, rowFiller);
    }

    /** Appends count rows to the entry and lets rowFiller fill each. */
    default void batchCreateEntryData(String entryKey, int count, Consumer<Object> rowFiller) {
        if (count <= 0) {
            return;
        }
        IDataModel model = getView().getModel();
        int[] rows = model.batchCreateNewEntryRow(entryKey, count);
        for (int i = 0; i < rows.length; i++) {
            rowFiller.accept(new ForObject(i, model.getEntryRowEntity(entryKey, rows[i])));
        }
    }

    /** One new row: its position among the new rows and the row itself. */
    class ForObject {
        private final int forIndex;
        private final DynamicObject forRowObjet;

        public ForObject(int forIndex, DynamicObject forRowObjet) {
            this.forIndex = forIndex;
            this.forRowObjet = forRowObjet;
        }

        public int getForIndex() {
            return forIndex;
        }

        public DynamicObject getForRowObjet() {
            return forRowObjet;
        }
    }
}
