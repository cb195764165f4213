/*
 * Lets an implementer that supplies only getView fill and edit entry rows of that view's model
 * through default methods. reloadEntryData clears the entry, then appends through
 * batchCreateEntryData. That method creates all rows in one batch and hands each to the filler
 * with its position and entry index. createNewRow and batchEditEntryData hand over bare rows
 * instead.
 */
package kd.epm.emr.common.util;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/** Fills the rows of an entry of a page's model one by one; each row is handed over as a {@link ForObject}. */
public interface IEntryDataOperator {

    IFormView getView();

    /** Clears the entry, then creates count rows and lets rowFiller fill each. */
    default void reloadEntryData(String entryKey, int count, Consumer<ForObject> rowFiller) {
        // Deleting first leaves the entry holding only the newly created rows.
        getView().getModel().deleteEntryData(entryKey);
        batchCreateEntryData(entryKey, count, rowFiller);
    }

    /** Appends count rows to the entry and lets rowFiller fill each. */
    default void batchCreateEntryData(String entryKey, int count, Consumer<ForObject> rowFiller) {
        // A zero or negative count creates nothing and never calls rowFiller; after
        // reloadEntryData this leaves the entry empty.
        if (count <= 0) {
            return;
        }
        IDataModel model = getView().getModel();
        // The returned array holds the entry index of each new row, in creation order.
        int[] rows = model.batchCreateNewEntryRow(entryKey, count);
        for (int i = 0; i < rows.length; i++) {
            // forIndex counts from 0 over the new rows only, while rowIndex is the row's place in
            // the whole entry; for example, appending 2 rows gives forIndex 0 and 1.
            rowFiller.accept(new ForObject(i, model.getEntryRowEntity(entryKey, rows[i]), rows[i]));
        }
    }

    /** Appends one row to the entry and lets rowFiller fill it (the row is handed over itself). */
    default void createNewRow(String entryKey, Consumer<Object> rowFiller) {
        IDataModel model = getView().getModel();
        // The filler gets the row object, not a ForObject, so it sees no index.
        rowFiller.accept(model.getEntryRowEntity(entryKey, model.createNewEntryRow(entryKey)));
    }

    /** Lets rowEditor change each row of the entry (the row is handed over itself), then shows the entry again. */
    default void batchEditEntryData(String entryKey, Consumer<Object> rowEditor) {
        for (DynamicObject row : getView().getModel().getEntryEntity(entryKey)) {
            rowEditor.accept(row);
        }
        // Rows are changed on the row objects themselves, so the entry is refreshed once after the
        // loop.
        getView().updateView(entryKey);
    }

    /** One new row: its position among the new rows, the row itself and its index in the entry. */
    class ForObject {
        private final int forIndex;
        private final DynamicObject forRowObjet;
        /**
         * Not final, because the two-argument constructor leaves it 0.
         */
        private int rowIndex;

        public ForObject(int forIndex, DynamicObject forRowObjet) {
            this.forIndex = forIndex;
            this.forRowObjet = forRowObjet;
        }

        public ForObject(int forIndex, DynamicObject forRowObjet, int rowIndex) {
            this(forIndex, forRowObjet);
            this.rowIndex = rowIndex;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public int getForIndex() {
            return forIndex;
        }

        public DynamicObject getForRowObjet() {
            return forRowObjet;
        }
    }
}
