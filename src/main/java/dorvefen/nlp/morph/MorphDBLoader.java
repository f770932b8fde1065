/*
 * Copies a morphology file into the morph table. InMemoryLemmanizer first parses the whole file,
 * then the schema script runs. In one transaction, each term's old rows are deleted and its
 * readings are batch-inserted. Each reading's rec_idx is its position in the term's array, which
 * is the order that Lemmanizer's ORDER BY rec_idx relies on.
 */
package dorvefen.nlp.morph;

import dorvefen.util.DBUtils;
import dorvefen.util.FileUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

/**
 * Loads a morphology file in the format {@link InMemoryLemmanizer} reads into the morph table that
 * {@link Lemmanizer} looks up, creating the table from morph/morph_schema.sql if needed. A term
 * already in the table gets the file's readings in place of its old ones.
 */
public class MorphDBLoader {

    /**
     * Returns the number of terms loaded.
     */
    public static int load(Connection con, String morphFile) throws IOException, SQLException {
        // The whole file is read before any database call, so a failure here leaves the database
        // as it was.
        InMemoryLemmanizer iml = new InMemoryLemmanizer(morphFile);
        // Runs before auto-commit is switched off and the load transaction begins.
        createSchema(con);
        // The caller's setting is kept so that the finally block can restore it whether the load
        // commits or fails.
        boolean autoCommit = con.getAutoCommit();
        con.setAutoCommit(false);
        PreparedStatement delStmt = null;
        PreparedStatement insStmt = null;
        try {
            delStmt = con.prepareStatement("DELETE FROM morph WHERE term = ?");
            insStmt = con.prepareStatement("INSERT INTO morph (term, rec_idx, base_word, pos, "
                    + "inflection) VALUES (?, ?, ?, ?, ?)");
            for (Map.Entry<String, TermMorphRecord[]> entry : iml.morphMap.entrySet()) {
                // Deleting first replaces a term's old readings instead of adding to them, so
                // reloading the same file does not duplicate rows.
                delStmt.setString(1, entry.getKey());
                delStmt.executeUpdate();
                TermMorphRecord[] tmrArr = entry.getValue();
                for (int i = 0; i < tmrArr.length; i++) {
                    insStmt.setString(1, entry.getKey());
                    // rec_idx is the array position, so a term's third reading gets 2. Lemmanizer
                    // returns the reading with the lowest rec_idx for a term and POS.
                    insStmt.setInt(2, i);
                    insStmt.setString(3, tmrArr[i].getBaseWord());
                    insStmt.setString(4, tmrArr[i].getPOS());
                    insStmt.setString(5, tmrArr[i].getInflection());
                    insStmt.addBatch();
                }
                // Sends one batch per term, right after that term's delete, so its inserts follow
                // the delete.
                insStmt.executeBatch();
            }
            con.commit();
        } catch (SQLException x) {
            // Undoes this load's deletes and inserts before passing the error on.
            con.rollback();
            throw x;
        } finally {
            DBUtils.close(delStmt);
            DBUtils.close(insStmt);
            con.setAutoCommit(autoCommit);
        }
        // Counts terms, not rows: a term with three readings adds one.
        return iml.morphMap.size();
    }

    /**
     * Runs the statements of morph/morph_schema.sql (separated by ';').
     */
    public static void createSchema(Connection con) throws IOException, SQLException {
        StringBuilder buf = new StringBuilder();
        InputStream in = MorphDBLoader.class.getResourceAsStream("/morph/morph_schema.sql");
        if (in == null)
            throw new IOException("morph/morph_schema.sql is not on the classpath");
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // A line is dropped only when its trimmed start is "--", so text that follows code
                // on the same line is kept.
                if (!line.trim().startsWith("--"))
                    buf.append(line).append('\n');
            }
        } finally {
            FileUtils.close(reader);
        }
        Statement st = con.createStatement();
        try {
            // Blank pieces, such as the one after the last ';', are skipped.
            for (String sql : buf.toString().split(";")) {
                if (sql.trim().length() > 0)
                    st.executeUpdate(sql);
            }
        } finally {
            DBUtils.close(st);
        }
    }

    /**
     * Usage: MorphDBLoader <morph-file>. The database is the one SRLUtils.prepLemmanizer() opens:
     * jdbc.url (or morph.jdbc.url when set), jdbc.user and jdbc.pwd from nlp.properties.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: MorphDBLoader <morph-file>");
            System.exit(1);
        }
        Properties props = FileUtils.loadProperties("nlp.properties");
        String jdbcURL = props.getProperty("jdbc.url");
        // morph.jdbc.url takes precedence over jdbc.url when it is set. The user and password
        // always come from jdbc.user and jdbc.pwd.
        if (props.getProperty("morph.jdbc.url") != null)
            jdbcURL = props.getProperty("morph.jdbc.url");
        Connection con = DriverManager.getConnection(jdbcURL, props.getProperty("jdbc.user"),
                props.getProperty("jdbc.pwd"));
        try {
            int count = load(con, FileUtils.adjustPath(args[0]));
            System.out.println("Loaded " + count + " terms into " + jdbcURL);
        } finally {
            DBUtils.closeConnection(con);
        }
    }
}
