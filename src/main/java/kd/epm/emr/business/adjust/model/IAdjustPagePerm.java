package kd.epm.emr.business.adjust.model;

import kd.bos.form.IFormView;
import kd.epm.epbs.common.enums.DataPermValEnum;

/** The data permission and the mutex-lock state of an adjustment page, kept in its page cache. */
public interface IAdjustPagePerm {

    IFormView getView();

    default DataPermValEnum getDataPerm() {
        String perm = getView().getPageCache().get("adjust_dataperm");
        return perm == null ? DataPermValEnum.NOT_PERM : DataPermValEnum.valueOf(perm);
    }

    default void setDataPerm(DataPermValEnum perm) {
        getView().getPageCache().put("adjust_dataperm", perm.name());
    }

    default boolean isMutexLocked() {
        return "1".equals(getView().getPageCache().get("adjust_mutexlocked"));
    }

    default void setMutexLocked(boolean locked) {
        getView().getPageCache().put("adjust_mutexlocked", locked ? "1" : "0");
    }
}
