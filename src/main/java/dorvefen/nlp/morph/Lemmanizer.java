package dorvefen.nlp.morph;

import dorvefen.util.DBUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Morphology look-ups over JDBC. The morph table (schema in morph/morph_schema.sql on the
 * classpath, filled by {@link MorphDBLoader}) holds one row per morphological reading of a term,
 * numbered in the order the readings appear in the morphology data.
 */
public class Lemmanizer implements ILemmanizer {
    protected Connection con;
    /**
     * getLemma sets this statement's parameters and reads its result set, so look-ups on one
     * instance must not run concurrently.
     */
    protected PreparedStatement lemmaStmt;

    public Lemmanizer(String jdbcURL, String user, String pwd) throws MorphException {
        try {
            con = DriverManager.getConnection(jdbcURL, user, pwd);
            lemmaStmt = con.prepareStatement("SELECT base_word, inflection FROM morph "
                    + "WHERE term = ? AND pos = ? ORDER BY rec_idx");
        } catch (SQLException x) {
            // Releases the connection if preparing the statement failed. shutdown tolerates the
            // null statement.
            shutdown();
            throw new MorphException("Cannot open the morphology database " + jdbcURL + ": "
                    + x.getMessage(), x);
        }
    }

    /**
     * The verb reading of the term; its base word is the infinitive, e.g. "run" for "ran".
     */
    @Override
    public TermMorphRecord getInfinitive(String verb) throws MorphException {
        // The result is null when the term has no verb reading.
        return getLemma(verb, VERB);
    }

    /**
     * The first reading of the term with the given POS, or null if there is none.
     */
    @Override
    public TermMorphRecord getLemma(String term, String posType) throws MorphException {
        ResultSet rs = null;
        try {
            lemmaStmt.setString(1, term);
            lemmaStmt.setString(2, posType);
            rs = lemmaStmt.executeQuery();
            if (rs.next()) {
                // Only the first row is read. Later readings with the same term and POS are
                // ignored.
                return new TermMorphRecord(rs.getString(1), rs.getString(2), posType);
            }
            return null;
        } catch (SQLException x) {
            throw new MorphException("Morphology look-up failed for " + term + " (" + posType
                    + "): " + x.getMessage(), x);
        } finally {
            // A failure to close is ignored so that it cannot replace the result or the original
            // error.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException x) {
                    // nothing to do
                }
            }
        }
    }

    @Override
    public void shutdown() {
        if (lemmaStmt != null)
            DBUtils.close(lemmaStmt);
        if (con != null)
            DBUtils.closeConnection(con);
        // Nulled so that a second shutdown does nothing.
        lemmaStmt = null;
        con = null;
    }
}
