/*
 * Stand-in for the platform API, used only to build and run these services here.
 * Runs SQL with its parameters through JDBC on one database for every route. The JDBC URL is the
 * system property platform.jdbc.url, by default an in-memory H2 database that lives as long as the
 * JVM. The first connection runs the project's schema script, mpdm_schema.sql, from the classpath.
 */
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * algoKey is ignored in this stub, unlike the platform, where it is the key that identifies the
 * query.
 */
public class DB {

    public static final String URL_PROPERTY = "platform.jdbc.url";

    private static final String DEFAULT_URL = "jdbc:h2:mem:mpdm;DB_CLOSE_DELAY=-1";

    private static final String SCHEMA_SCRIPT = "/mpdm_schema.sql";

    private static boolean schemaCreated;

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        try (Connection conn = connect(); PreparedStatement ps = prepare(conn, sql, params);
                ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            String[] fieldNames = new String[meta.getColumnCount()];
            for (int i = 0; i < fieldNames.length; i++) {
                fieldNames[i] = meta.getColumnLabel(i + 1);
            }
            List<Row> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[fieldNames.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = rs.getObject(i + 1);
                }
                rows.add(new Row(fieldNames, values));
            }
            return new DataSet(fieldNames, rows);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        try (Connection conn = connect(); PreparedStatement ps = prepare(conn, sql, params)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection conn = connect(); PreparedStatement ps = prepare(conn, sql, new Object[0])) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Date && !(value instanceof java.sql.Date || value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    private static synchronized Connection connect() throws SQLException {
        Connection conn = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL));
        if (!schemaCreated) {
            try (InputStream in = DB.class.getResourceAsStream(SCHEMA_SCRIPT); Statement st = conn.createStatement()) {
                for (String statement : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!statement.isBlank()) {
                        st.execute(statement);
                    }
                }
            } catch (IOException e) {
                conn.close();
                throw new SQLException("cannot read " + SCHEMA_SCRIPT, e);
            }
            schemaCreated = true;
        }
        return conn;
    }
}
