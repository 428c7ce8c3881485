/*
 * Wraps one JDBC connection and one prepared statement: open() connects with the pool's settings
 * and applies the auto-commit flag, setSQL prepares, setString binds, and select() runs the query
 * and keeps its result set for getResultSet. sqlClose() closes the connection and forgets it.
 */
package elvolio.jaf.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import elvolio.jaf.common.CIni;

/**
 * IQuery on a JDBC connection made from the pool's settings NAME.URL, NAME.USER and NAME.PWD.
 */
public class CQuery implements IQuery
{
	private final String pool;
	private boolean autoCommit = true;
	private Connection con;
	private PreparedStatement stmt;
	private ResultSet rs;

	public CQuery(String pool) {
		this.pool = pool;
	}

	/** A new connection to the pool. */
	public static Connection connect(String pool) throws SQLException {
		// Absent settings come back as empty strings, and DriverManager receives them as they are.
		return DriverManager.getConnection(CIni.getString(pool + ".URL"), CIni.getString(pool + ".USER"), CIni.getString(pool + ".PWD"));
	}

	public void setAutoCommit(boolean autoCommit) {
		// Read only by open(), so it takes effect only when set before open.
		this.autoCommit = autoCommit;
	}

	public void open() throws SQLException {
		con = connect(pool);
		con.setAutoCommit(autoCommit);
	}

	public void setSQL(String sql) throws SQLException {
		stmt = con.prepareStatement(sql);
	}

	public void setString(int index, String value) throws SQLException {
		stmt.setString(index, value);
	}

	public IQuery select() throws SQLException {
		rs = stmt.executeQuery();
		return this;
	}

	public ResultSet getResultSet() {
		return rs;
	}

	public void sqlClose() throws SQLException {
		if (con != null) con.close();
		con = null;
	}
}
