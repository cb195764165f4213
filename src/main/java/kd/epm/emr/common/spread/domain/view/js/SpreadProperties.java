/*
 * Groups, by client method, the string keys sent to the spread control. Each nested enum ties its
 * constants to one fixed string, held in a private final field set by the constructor and read
 * back by k(). Argument maps are built from those strings, so the string is what reaches the
 * client, not the constant name. Renaming a constant changes nothing on the wire, but editing its
 * string changes the key the client receives. ContextMenuItemNamesEnum is the exception: its
 * constants carry no string of their own.
 */
package kd.epm.emr.common.spread.domain.view.js;

/** Names of the spread control's client methods and of the keys of their arguments; k() is the key sent. */
public class SpreadProperties {
    public enum InsertMethod {
        INSERTROW("insertRows"), INSERTCOL("insertColumns");

        private final String k;

        InsertMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum HideContextMenuItemsMethod {
        NAME("name"), ISHIDE("isHide");

        private final String k;

        HideContextMenuItemsMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetUpdateFrontFormula {
        SI("si"), OPTIONS("options"), CALLBACK("callback"), INVOKEMETHOD("invokeMethod");

        private final String k;

        SetUpdateFrontFormula(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetWorkSheetOptions {
        CLIPBOARDOPTIONS("clipBoardOptions");

        private final String k;

        SetWorkSheetOptions(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetWorkbookOptions {
        /**
         * These two constants break the upper-case naming of the others; k() still returns the
         * exact option string each was built with.
         */
        allowExtendPasteRange("allowExtendPasteRange"), AllowCopyPasteExcelStyle("allowCopyPasteExcelStyle");

        private final String k;

        SetWorkbookOptions(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum ExportExcelFileMethod {
        FILENAME("fileName");

        private final String k;

        ExportExcelFileMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum FieldInsertMethod {
        /**
         * R, C, RC and CC map to the same strings here and in SetCellStyleMethod, and R and C also
         * recur in SetFrozenSheetMethod, SetFormulaMethod and UpdataValueMethod, so the same keys
         * are sent across several methods.
         */
        R("r"), C("c"), RC("rc"), CC("cc");

        private final String k;

        FieldInsertMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetCellStyleMethod {
        /**
         * Several keys differ from their constant names, such as BACKCOLOR sent as "bc" and
         * HORIZONTALALIGN and DIRECTIONALIGN sent as "hAlign" and "vAlign", so code must match on
         * k() and not on name().
         */
        R("r"), C("c"), RC("rc"), CC("cc"), RANGE("range"), STYLE("style"), BACKCOLOR("bc"), BORDER("border"), BORDERCOLOR("borderColor"), BORDERSTYLE("borderStyle"), HORIZONTALALIGN("hAlign"), DIRECTIONALIGN("vAlign");

        private final String k;

        SetCellStyleMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetFrozenSheetMethod {
        R("r"), C("c"), FLC("flc");

        private final String k;

        SetFrozenSheetMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum SetFormulaMethod {
        /**
         * isUndo is the only constant here whose name matches its key.
         */
        R("r"), C("c"), F("f"), isUndo("isUndo");

        private final String k;

        SetFormulaMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    public enum UpdataValueMethod {
        R("r"), C("c"), V("v");

        private final String k;

        UpdataValueMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    /** Items of the client's context menu, by the names the client knows them. */
    public enum ContextMenuItemNamesEnum {
        /**
         * These constants carry no key field, so the constant names themselves must keep the
         * client's exact spelling and case.
         */
        insertRowOrColumns, deleteRowOrColumns, insertColumns, deleteColumns, insertColMany, pasteAll, pasteFormatting, pasteFormula,
        pasteFormulaFormatting, pasteOptions, pasteValues, pasteValuesFormatting, richText
    }
}
