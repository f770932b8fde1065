/*
 * Keeps two doubles, copt and jopt, per name in a SQLite table named opt_params, reached through a
 * single shared instance. getInstance(dbFile) must come first: it loads the driver, opens the
 * static connection and creates the table if it is missing, and until then the no-argument
 * getInstance throws. addOptParams writes a row by checking hasRecord and then issuing an update
 * or an insert. get reads a row back into an OptParams, or returns null. shutdown nulls the
 * connection but keeps the instance, so it must follow the last query.
 */
package dorvefen.nlp.sp;

import dorvefen.util.DBUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Singleton class to store the optimal soft-margin parameters for SVM training.
 * stored in sqlite db.
 * 
 * can vary by train,dev,test set.
 * 
 * 
 */
public class OptParamsRepository {
    /**
     * Shared by the single instance; opened in the constructor and cleared by shutdown.
     */
    static Connection con;
    private static OptParamsRepository instance;

    private OptParamsRepository(String dbFile) throws Exception {
        // Loads the driver class so that DriverManager can resolve the jdbc:sqlite: URL; it throws
        // ClassNotFoundException if the driver is absent.
        Class.forName("org.sqlite.JDBC");
        Statement st = null;

        String dbURL = "jdbc:sqlite:" + dbFile;

        try {
            con = DriverManager.getConnection(dbURL);
            st = con.createStatement();
            st.setQueryTimeout(10);
            // name is the primary key, so each name holds at most one row.
            if (!hasTable(st, "opt_params")) {
                st.executeUpdate("create table opt_params(name text primary key, copt double, jopt double)");
            }
        }
        finally {
            DBUtils.close(st);
        }
    }

    /**
     * dbFile is used only on the first call; later calls return the existing instance even when
     * given another file.
     */
    public static synchronized OptParamsRepository getInstance(String dbFile) throws Exception {
        if (instance == null) {
            instance = new OptParamsRepository(dbFile);
        }
        return instance;
    }

    public static synchronized OptParamsRepository getInstance() {
        if (instance == null) {
            throw new RuntimeException("OptParamsRepository not properly initialized!");
        }
        return instance;
    }

    public static synchronized void shutdown() {
        DBUtils.closeConnection(con);
        con = null;
    }

    /** escapes single quotes for use inside a SQL string literal */
    private static String quote(String s) {
        // Doubles each quote, so O'Brien becomes O''Brien. A null name stays null, and
        // StringBuffer then appends it as the text null.
        return s == null ? null : s.replace("'", "''");
    }

    public void addOptParams(String name, double Copt, double jOpt) throws SQLException {
        Statement st = null;
        try {
            st = con.createStatement();
            st.setQueryTimeout(10);
            StringBuffer sb = new StringBuffer();
            // An existing name has both columns updated. A new name is inserted in column order,
            // so ("x", 1.0, 0.5) becomes insert into opt_params values('x',1.0,0.5).
            if (hasRecord(st, name)) {
                sb.append("update opt_params set copt =").append(Copt);
                sb.append(" , jopt =").append(jOpt);
                sb.append(" where name = '").append(quote(name)).append("'");
                System.out.println(sb.toString());
            }
            else {
                sb.append("insert into opt_params values('").append(quote(name));
                sb.append("',").append(Copt).append(",");
                sb.append(jOpt).append(")");
            }
            st.executeUpdate(sb.toString());
        }
        finally {
            DBUtils.close(st);
        }
    }

    protected boolean hasRecord(Statement st, String name) throws SQLException {
        StringBuffer sb = new StringBuffer();
        ResultSet rs = null;
        try {
            sb.append("select copt from opt_params where name='");
            sb.append(quote(name)).append("'");
            rs = st.executeQuery(sb.toString());
            // Existence is taken from whether any row comes back; the value itself is not read.
            if (!rs.next()) {
                return false;
            }
            else {
                return true;
            }
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    public OptParams get(String name) throws SQLException {
        Statement st = null;
        try {
            st = con.createStatement();
            st.setQueryTimeout(10);

            StringBuffer sb = new StringBuffer();
            sb.append("select copt, jopt from opt_params where name = '");
            sb.append(quote(name)).append("'");
            ResultSet rs = st.executeQuery(sb.toString());
            if (rs.next()) {
                double copt = rs.getDouble(1);
                double jopt = rs.getDouble(2);
                // The constructor takes jopt first, so the two columns are passed in swapped order
                // to match it.
                return new OptParams(jopt, copt);
            }
            // Reached only when no row was found; when a row is returned, closing the statement in
            // finally also closes its result set under JDBC rules.
            rs.close();
        }
        finally {
            DBUtils.close(st);
        }
        return null;
    }

    /**
     * Stores the optimal training params for a particular set of train, dev, test files.
     */
    public static class OptParams {
        double jopt;
        double Copt;

        public OptParams(double jopt, double copt) {
            this.jopt = jopt;
            this.Copt = copt;
        }

        public double getJopt() {
            return jopt;
        }

        public double getCopt() {
            return Copt;
        }
    }

    private boolean hasTable(Statement st, String tableName) {
        ResultSet rs = null;
        try {
            // count(*) returns a row whenever the table exists; any SQLException, such as a
            // missing table, is read as absent.
            rs = st.executeQuery("select count(*) from " + tableName);
            if (!rs.next()) {
                return false;
            }
            return true;
        }
        catch (SQLException x) {
            return false;
        }
        finally {
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (Exception e) {
                }
            }
        }
    }
}
