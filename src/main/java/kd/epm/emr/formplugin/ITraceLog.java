/*
 * Mixin for form and list plugins. It copies the operation log info cached on the current thread
 * into the OLAP trace, and logs any exception instead of rethrowing it.
 */
package kd.epm.emr.formplugin;

import kd.bos.cache.ThreadCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

/**
 * 封装公共的方法和功能类
 *
 */
public interface ITraceLog {
    Log log = LogFactory.getLog(ITraceLog.class);

    default void setTraceLog(){
        try {
            AppLogInfo logInfo = (AppLogInfo)ThreadCache.get("OperationLogUtil_AppLogInfoCache");
            // With no cached log info on this thread, nothing is traced.
            if (null != logInfo)
                OlapTraceServiceHelper.setTraceLog(logInfo);
        } catch (Exception e) {
            // An exception here is logged only, so the caller's log write carries on.
            log.error("OlapTraceServiceHelper.setTraceLog error",e);

        }
    }
}
