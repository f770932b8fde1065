package dorvefen.util.nif;

import static org.junit.Assert.assertEquals;

import dorvefen.util.FileUtils;
import dorvefen.util.GenUtils;
import dorvefen.nlp.common.CharSetEncoding;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The animal lookup table from the DISCO table on PostgreSQL (nif.properties: localhost
 * qametasearch), with its schema from nif/disco_animal_schema.sql and two hand-made rows. A dv
 * schema that was there is set aside and put back afterwards.
 */
public class OrganismLookupUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void rowsBecomeAnimalRecordsWithHTMLStripped() throws Exception {
		Connection con = OrganismLookupUtils.getDiscoConnection();
		ResultSet rs = con.createStatement().executeQuery("select 1 from pg_namespace where nspname = 'dv'");
		boolean dvWasThere = rs.next();
		if (dvWasThere)
			con.createStatement().execute("alter schema dv rename to dv_before_test");
		try {
			Statement st = con.createStatement();
			st.execute(FileUtils.loadAsString(new File(getClass().getResource("/nif/disco_animal_schema.sql").toURI()).getPath(),
					CharSetEncoding.UTF8));
			st.execute("insert into dv.nif_0000_08137_1 values ('C57BL/6J','JAX','Mus musculus','000664'),"
					+ " ('<i>Tg(lhx5:GFP)b1205</i>','ZFIN','Danio rerio','ZDB-FISH-1')");
			st.close();
			File out = new File(tmp.getRoot(), "animal_lt.xml");
			OrganismLookupUtils.prepLookupTable(con, out);
			List<?> ars = GenUtils.loadXML(out.getPath()).getChildren("ar");
			assertEquals(2, ars.size());
			Element zf = (Element) ars.get(1);
			assertEquals("Tg(lhx5:GFP)b1205", zf.getAttributeValue("name"));
			assertEquals("Danio rerio", zf.getAttributeValue("species"));
			assertEquals("ZDB-FISH-1", zf.getAttributeValue("catId"));
		} finally {
			con.createStatement().execute("drop schema dv cascade");
			if (dvWasThere)
				con.createStatement().execute("alter schema dv_before_test rename to dv");
			con.close();
		}
	}
}
