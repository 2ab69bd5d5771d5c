/*
 * Shared setup for the service tests: before each test it makes USER_ID current, registers and
 * grants the mpdm app, and empties the four tables the services write, and rows() reads back what
 * a SQL query returns.
 */
package kd.bd.mpdm.mservice.agent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Does the host's part as the example does: a current user granted the mpdm app, and empty tables.
 */
abstract class AgentTestBase {

    static final long USER_ID = 7001L;
    /**
     * Never granted the app, so tests switch to it to check refusals; setUpHost resets the user
     * for the next test.
     */
    static final long OTHER_USER_ID = 7002L;
    static final String APP_ID = "mpdm-app";
    static final DBRoute ROUTE = new DBRoute("scm");

    @BeforeEach
    void setUpHost() {
        RequestContext.get().setCurrUserId(USER_ID);
        AppMetadataCache.putAppInfo(MpdmPermConst.APP_NUMBER, new AppInfo(APP_ID));
        PermissionServiceHelper.grantBizApp(USER_ID, APP_ID);
        for (String table : new String[]{"t_mpdm_ag_bizdata", "t_mpdm_ag_category", "t_mpdm_rptpage_cache",
                "t_mpdm_agentconfig"}) {
            // Needed because the database outlives each test within one JVM, so rows from earlier
            // tests would otherwise remain.
            DB.execute(ROUTE, "DELETE FROM " + table, new Object[0]);
        }
    }

    /**
     * Copies the dataset into a list so tests can check size and index into it.
     */
    static List<Row> rows(String sql, Object... params) {
        List<Row> rows = new ArrayList<>();
        DB.queryDataSet("test", ROUTE, sql, params).forEach(rows::add);
        return rows;
    }
}
