package dorvefen.persistent;

import dorvefen.util.DBUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Writes Field records to the field table (persistent/field_schema.sql). The caller owns the
 * connection and its transaction.
 */
public class FieldDAO {

	public void insert(Connection con, Field field) throws SQLException {
		PreparedStatement pst = null;
		try {
			pst = con.prepareStatement("insert into field (name, description) values (?, ?)");
			pst.setString(1, field.getName());
			pst.setString(2, field.getDescription());
			pst.executeUpdate();
		} finally {
			DBUtils.close(pst);
		}
	}
}
