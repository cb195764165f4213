// Stand-in for the maker's base-service module (kd.epm.epbs.common): the database route of each app.
package kd.epm.epbs.common.enums;

import kd.bos.db.DBRoute;

public enum AppDBRouteEnum {
    EMR("emr");

    private final String route;

    AppDBRouteEnum(String route) {
        this.route = route;
    }

    public DBRoute getDbRoute() {
        return DBRoute.of(route);
    }
}
