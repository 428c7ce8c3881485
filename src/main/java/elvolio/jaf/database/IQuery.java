package elvolio.jaf.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One statement on a connection of a pool: open(), setSQL, setString, select(), then sqlClose().
 */
public interface IQuery
{
	void setAutoCommit(boolean autoCommit);

	void open() throws SQLException;

	void setSQL(String sql) throws SQLException;

	void setString(int index, String value) throws SQLException;

	IQuery select() throws SQLException;

	ResultSet getResultSet();

	void sqlClose() throws SQLException;
}
