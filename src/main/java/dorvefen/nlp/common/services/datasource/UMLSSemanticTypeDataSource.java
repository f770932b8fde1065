package dorvefen.nlp.common.services.datasource;

import dorvefen.nlp.common.util.TagSetUtils;
import dorvefen.nlp.tools.UMLSTools;
import dorvefen.nlp.types.PhraseSemTypeInfo;
import dorvefen.nlp.types.UMLSSemanticTypeInfo;
import dorvefen.util.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * UMLS semantic types of a phrase's content word, looked up in the UMLS database that
 * DBUtils.getUMLSConnection() opens (tables MRCONSO, MRXNS_ENG, MRSTY). The connection stays open
 * until shutdown().
 */
public class UMLSSemanticTypeDataSource {
	protected Connection con;
	/**
	 * All look-ups share this one statement and its parameter, so only one look-up may run at a
	 * time.
	 */
	protected PreparedStatement st;

	public UMLSSemanticTypeDataSource() throws Exception {
		con = DBUtils.getUMLSConnection();
		st = con.prepareStatement("select distinct a.cui, c.sty, a.str from MRCONSO a, MRXNS_ENG b, MRSTY c "
				+ " where a.cui = b.cui and a.sui = b.sui and a.cui = c.cui and b.nstr = ?");
	}

	/**
	 * Adds the semantic types of the content word (lowercased, as MRXNS_ENG holds normalized
	 * strings; a hyphenated word without a hit is tried again on its dominant part) to psti.
	 * 
	 * @param posTag the content word's POS tag; only nouns (or an unknown tag) are looked up
	 * @return psti, or null if no semantic type was found
	 */
	public PhraseSemTypeInfo getUMLSSemanticTypes(PhraseSemTypeInfo psti, String posTag)
			throws DataSourceException {
		// A null tag counts as unknown and is looked up.
		if (posTag != null && !TagSetUtils.isNoun(posTag)) {
			return null;
		}
		String cw = psti.getContentWord().toLowerCase();
		try {
			lookup(psti, cw);
			// The second try runs only when the first found nothing, the word has a hyphen and
			// stripping changed it.
			if (!psti.hasSemanticTypes() && cw.indexOf('-') != -1) {
				String normalizedCW = UMLSTools.stripPrefixAndOrSuffix(cw);
				if (!normalizedCW.equals(cw)) {
					lookup(psti, normalizedCW);
				}
			}
		} catch (SQLException x) {
			throw new DataSourceException("UMLS look-up of '" + cw + "' failed", x);
		}
		// Returns null rather than a psti without semantic types.
		return psti.hasSemanticTypes() ? psti : null;
	}

	protected void lookup(PhraseSemTypeInfo psti, String nstr) throws SQLException {
		st.setString(1, nstr);
		ResultSet rs = st.executeQuery();
		try {
			while (rs.next()) {
				// Interned, since the same few semantic type names recur across many rows.
				psti.add(new UMLSSemanticTypeInfo(rs.getString(1), rs.getString(2).intern(), rs.getString(3)));
			}
		} finally {
			// Closed even when reading a row fails.
			rs.close();
		}
	}

	/**
	 * The data source cannot be used after this.
	 */
	public void shutdown() {
		DBUtils.close(st);
		DBUtils.closeConnection(con);
	}
}
