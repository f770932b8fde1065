/*
 * Writes info messages into a logs table of an SQLite database file and keeps one open connection
 * per database name in a shared static map. Callers get an instance through getInstance, which
 * builds it the first time a name is used. The constructor resolves the root directory (the one
 * given, or the log.db.root.dir property), creates it if needed, opens the JDBC connection, and
 * creates or recreates the table. logInfo inserts rows over that connection, and shutdown(String)
 * closes it and removes the name from the map.
 */
package dorvefen.nlp.common.services.log;

import dorvefen.util.DBUtils;
import dorvefen.util.FileUtils;

import commonlib.PropertyUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DBLogService {
    private Connection con;
    private String dbName;
    private String dbRootDir = FileUtils.adjustPath("${home}/dev/java/dorvefen/db/log");
    /**
     * Keyed by the name exactly as passed to getInstance, before any .db suffix is added; every
     * static method that reads or changes it is synchronized.
     */
    private static Map<String, DBLogService> instanceMap = Collections.synchronizedMap(new HashMap<String, DBLogService>());
    /**
     * Each row gets an increasing id from autoincrement, and msg and log_type are declared not
     * null.
     */
    private static final String CREATE_LOG = "create table logs(id integer primary key autoincrement, "
            + "msg text not null, src text, log_type text not null, on_input text, time_stamp timestamp);";

    public enum DBCreationMode {
        APPEND, NEW
    };

    private DBLogService(File dbRootDir, String dbName, DBCreationMode mode) throws Exception {
        if (dbRootDir != null) {
            this.dbRootDir = FileUtils.adjustPath(dbRootDir.getAbsolutePath());
        } else {
            Properties props = PropertyUtils.loadProperties("qametasearch.properties");
            // With no directory given, the root comes from the log.db.root.dir entry of the loaded
            // properties file.
            this.dbRootDir = props.getProperty("log.db.root.dir");
            this.dbRootDir = FileUtils.adjustPath(this.dbRootDir);
        }
        this.dbName = dbName;
        File f = new File(this.dbRootDir);
        if (!f.exists()) {
            f.mkdirs();
        }

        // The extension is added only when it is missing, so "run" becomes "run.db" and "run.db"
        // stays as is.
        if (!this.dbName.endsWith(".db")) {
            this.dbName = this.dbName + ".db";
        }

        // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL
        // built below.
        Class.forName("org.sqlite.JDBC").newInstance();
        File dbFile = new File(this.dbRootDir, this.dbName);
        String dbURL = "jdbc:sqlite:" + dbFile.getCanonicalPath();
        con = DriverManager.getConnection(dbURL);

        // The table is created when it is missing or when NEW is requested. In NEW mode an
        // existing logs table is dropped before the create statement runs.
        boolean hasTable = hasTable("logs");
        if (!hasTable || mode == DBCreationMode.NEW) {
            Statement st = null;
            try {
                st = con.createStatement();
                st.setQueryTimeout(30);
                if (hasTable) {
                    st.executeUpdate("drop table logs");
                }
                System.out.println("creating schema for " + dbFile);
                st.executeUpdate(CREATE_LOG);
            } finally {
                DBUtils.close(st);
            }
        }
    }

    private boolean hasTable(String tableName) throws SQLException {
        PreparedStatement st = null;
        try {
            // SQLite lists its tables in sqlite_master, so one matching row means the table
            // exists.
            st = con.prepareStatement("select name from sqlite_master where type='table' and name = ?");
            st.setQueryTimeout(5);
            st.setString(1, tableName);
            ResultSet rs = st.executeQuery();

            boolean ok = false;
            if (rs.next()) {
                ok = true;
            }

            rs.close();
            return ok;
        } finally {
            DBUtils.close(st);
        }
    }

    private void shutdown() {
        DBUtils.closeConnection(con);
    }

    /**
     * Mode and directory take effect only when no instance exists yet for this name; later calls
     * return the cached one and ignore both.
     */
    public static synchronized DBLogService getInstance(String dbName, File dbRootDir, DBCreationMode mode) throws Exception {
        DBLogService dbLogService = instanceMap.get(dbName);
        if (dbLogService == null) {
            dbLogService = new DBLogService(dbRootDir, dbName, mode);
            instanceMap.put(dbName, dbLogService);
        }
        return dbLogService;
    }

    public static synchronized DBLogService getInstance(String dbName, DBCreationMode mode) throws Exception {
        return getInstance(dbName, null, mode);
    }

    public static synchronized DBLogService getInstance(String dbName) throws Exception {
        return getInstance(dbName, null, DBCreationMode.APPEND);
    }

    /**
     * Because the instance is closed and then removed, the next getInstance for this name
     * reconnects and applies its mode again.
     */
    public static synchronized void shutdown(String dbName) {
        DBLogService dbLogService = instanceMap.get(dbName);
        if (dbLogService != null) {
            dbLogService.shutdown();
            instanceMap.remove(dbName);
        }
    }

    /**
     * The timestamp is the database's local time at insert, and log_type is always 'info'.
     * Failures, including a null message hitting the not-null constraint, are printed and not
     * thrown.
     */
    public void logInfo(String message, String srcClassName, String inputFile) {
        PreparedStatement pst = null;
        try {
            pst = con
                    .prepareStatement("insert into logs (msg, src, log_type, on_input, time_stamp) values(?,?,'info',?, datetime('now','localtime'))");
            pst.setString(1, message);
            pst.setString(2, srcClassName);
            pst.setString(3, inputFile);
            pst.executeUpdate();
        } catch (Exception x) {
            x.printStackTrace();
        } finally {
            DBUtils.close(pst);
        }
    }

    public void logInfo(String message, String srcClassName) {
        logInfo(message, srcClassName, null);
    }

}
