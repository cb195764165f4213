// Stand-in for the maker's data platform (kd.epm.epdm.business.etl.vo): how to start an ETL task (task and parameters).
package kd.epm.epdm.business.etl.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class RunningConfig implements Serializable {
    private long taskId;
    private String params;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    /** The parameter rows (number, value, ...) as JSON text. */
    public String listToParams(List<Map<String, Object>> list) {
        return JSON.toJSONString(list);
    }
}
