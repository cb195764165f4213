// Stand-in for the host platform (kd.bos): the server time for filter builders.
package kd.bos.service;

import java.util.Date;

public class TimeService {
    public Date getCurrentSystemTime() {
        return new Date();
    }
}
