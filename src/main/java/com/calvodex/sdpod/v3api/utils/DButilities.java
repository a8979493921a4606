/*
 * Runs select queries over database connections and reduces their results to a single count, a
 * list of row arrays, or a map of rows keyed by a primary key column. Each executor gets a
 * connection from getConnection, runs the query through executeQuery, and closes the dataset and
 * connection with safeClose in a finally block, so both are released even when the query throws.
 * The shared instance is taken from the API interface implementation on the first getInstance
 * call.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DButilities {
    private static DButilities dbUtilities = null;
    private static final Logger LOGGER = Logger.getLogger(DButilities.class.getName());

    public static DButilities getInstance() {
        if (dbUtilities == null) {
            dbUtilities = ApiInterfaceUtil.getApiInterfaceImpl().getDBUtilitiesInstance();
        }
        return dbUtilities;
    }

    @Deprecated
    private static boolean isReadSupportedFromSecondaryDB() {
        try {
            APIRequest apiRequest = APIContext.getAPIRequest();
            // True only when a request is bound to the context, comes from the client, a report,
            // an export or the metrics operation, is a GET, and runs outside a transaction; any
            // exception during the check gives false.
            return (apiRequest != null) && (apiRequest.requestPolicy.fromClient || apiRequest.requestPolicy.fromReport || apiRequest.requestPolicy.export || "metrics".equals(apiRequest.convenienceOperationName)) && EntityOperation.GET.equals(apiRequest.operation) && DataAccess.getTransactionManager().getTransaction() == null;
        } catch (Exception e) {
            return false;
        }
    }

    private Connection getConnection() throws SQLException {
        // Either check is enough to read from the secondary database; otherwise the primary
        // connection is used.
        if (isReadSupportedFromSecondaryDB() || APIFrameworkUtil.isReadSupportedFromSecondaryDB()) {
            return ApiInterfaceUtil.getApiInterfaceImpl().getConnectionFromSecondaryDB();
        }
        return ApiInterfaceUtil.getApiInterfaceImpl().getConnection();
    }

    private DataSet executeQuery(SelectQuery selQuery, Connection connection) throws SQLException, QueryConstructionException {
        try {
            return RelationalAPI.getInstance().executeQuery(selQuery, connection);
        } catch (SQLException e) {
            try {
                LOGGER.log(Level.SEVERE, "error while execute Query {0}", selQuery);
            } catch (Exception e1) {
                // ignore
            }
            throw e;
        }
    }


    public String getSelectQueryAsString(Query selQuery) {
        // Stays empty when SQL construction fails, so callers get an empty string rather than null
        // or an exception.
        String sqlString = "";
        try {
            sqlString = RelationalAPI.getInstance().getSelectSQL(selQuery);
        } catch (QueryConstructionException e) {
            LOGGER.log(Level.WARNING, e, () -> String.format("QueryConstruction as string failed %s", e.getMessage()));
        }
        return sqlString;
    }

    /**
     * Closes in the order dataset, result set, statement, connection; null arguments are skipped
     * and each close swallows its own exception so the later ones still run.
     */
    public static void safeClose(DataSet ds, ResultSet rs, Statement stmt, Connection conn) {
        if (ds != null) {
            try {
                ds.close();
            } catch (Exception e) {
                // ignore
            }
        }
        if (rs != null) {
            try {
                rs.close();
            } catch (Exception e) {
                // ignore
            }
        }
        if (stmt != null) {
            try {
                stmt.close();
            } catch (Exception e) {
                // ignore
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    public long executeAndGetCountFromDB(SelectQuery sqImpl, int col) throws Exception {
        Connection c = null;
        DataSet ds = null;
        long value = 0;
        try {
            c = getConnection();
            ds = executeQuery(sqImpl, c);
            // Only the first row is read; with no rows or a null value the result stays 0. For a
            // count query whose first column holds 42, col 1 gives "42" and then 42L; a value that
            // is not a whole number makes parseLong throw.
            if (ds.next()) {
                if (ds.getValue(col) != null) {
                    value = Long.parseLong(ds.getValue(col) + "");
                }
            }
        } finally {
            safeClose(ds, null, null, c);
        }
        return value;
    }

    public List<Object[]> executeAndGetValueFromDB(SelectQuery sqImpl, boolean withHeader) throws Exception {
        ArrayList<Object[]> toRet = new ArrayList<>();
        Connection c = null;
        DataSet ds = null;
        try {
            c = getConnection();
            ds = executeQuery(sqImpl, c);
            int colCount = ds.getColumnCount();
            Object[] row;
            // With withHeader the first entry holds the column names, so two columns and three
            // rows give four arrays of length 2.
            if (withHeader) {
                row = new Object[colCount];
                for (int i = 0; i < colCount; i++) {
                    row[i] = ds.getColumnName(i + 1);
                }
                toRet.add(row);
            }
            while (ds.next()) {
                row = new Object[colCount];
                for (int i = 0; i < ds.getColumnCount(); i++) {
                    row[i] = ds.getValue(i + 1);
                }
                toRet.add(row);
            }
        } finally {
            safeClose(ds, null, null, c);
        }
        return toRet;
    }

    public Map<Long, Object[]> executeAndGetValueFromDB(SelectQuery sqImpl, String pkColumnName) throws Exception {
        Connection c = null;
        DataSet ds = null;
        Map<Long, Object[]> returnMap = new LinkedHashMap<Long, Object[]>();
        try {
            // pkColumnName must match a column name exactly and that column must hold Long values,
            // since each data row is indexed with pkColumnIndex and its value cast to Long.
            int pkColumnIndex = -1;
            c = getConnection();
            ds = executeQuery(sqImpl, c);

            int colCount = ds.getColumnCount();
            Object[] row = new Object[colCount];
            for (int i = 0; i < colCount; i++) {
                String colName = ds.getColumnName(i + 1);
                row[i] = colName;
                if (pkColumnName.equals(colName)) {
                    pkColumnIndex = i;//since row is indexed from zero
                }
            }
            // Key 0 holds the header row of column names; a data row whose key is 0 replaces it.
            returnMap.put(0L, row);

            while (ds.next()) {
                row = new Object[colCount];
                for (int i = 0; i < ds.getColumnCount(); i++) {
                    row[i] = ds.getValue(i + 1);
                }
                Long pkVal = (Long) row[pkColumnIndex];
                // A repeated key replaces the earlier row's array while the LinkedHashMap keeps
                // that key at its first position.
                returnMap.put(pkVal, row);
            }
        } finally {
            safeClose(ds, null, null, c);
        }
        return returnMap;
    }


}
