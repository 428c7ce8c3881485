package elvolio.jpattern.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elvolio.jaf.common.CIni;
import elvolio.jaf.common.CParamSet;
import elvolio.jaf.database.CDataSet;
import elvolio.jaf.database.CQuery;
import elvolio.jaf.database.IDataSet;
import elvolio.jpattern.xmlhandler.CXmlParser;

/**
 * Runs the QUERY of query.xml that a service's _SERVICE_ID names. Its statements share one connection
 * a pool, auto-commit off, until commit() or rollback().
 */
public class CSQLServiceManager
{
	private static final Pattern MARKER = Pattern.compile("#(\\w+)#");
	private final Map<String, Connection> connections = new HashMap<String, Connection>();

	/**
	 * Binds each #name# of the statement to that value of values (NULL when absent). A SELECT gives
	 * its rows, or the page of _PAGE_ROW rows that _PAGE names; any other statement an empty data set.
	 */
	public IDataSet perform(CParamSet values, CParamSet service) throws SQLException {
		Hashtable<String, String> query = CXmlParser.getXmlData("QUERY", service.getParam("_SERVICE_ID").asString(""));
		String statement = query.get("query-statement");
		if (statement == null) {
			throw new SQLException("no QUERY " + service.getParam("_SERVICE_ID").asString(""));
		}
		List<String> names = new ArrayList<String>();
		Matcher marker = MARKER.matcher(statement);
		while (marker.find()) {
			names.add(marker.group(1));
		}
		try (PreparedStatement stmt = connection(query.get("query-pool")).prepareStatement(marker.replaceAll("?"))) {
			for (int i = 0; i < names.size(); i++) {
				stmt.setString(i + 1, values.getParam(names.get(i)).asString(null));
			}
			int pageRow = service.getParam("_PAGE_ROW").asInt(0);
			int skip = pageRow * (service.getParam("_PAGE").asInt(1) - 1);
			if (pageRow > 0) {
				stmt.setMaxRows(skip + pageRow);
			}
			if (!stmt.execute()) {
				return new CDataSet();
			}
			ResultSet rs = stmt.getResultSet();
			for (int i = 0; i < skip && rs.next(); i++);
			return new CDataSet(rs);
		}
	}

	private Connection connection(String pool) throws SQLException {
		String name = pool == null || pool.equals("") ? CIni.getString("POOLNAME") : pool;
		Connection con = connections.get(name);
		if (con == null) {
			con = CQuery.connect(name);
			con.setAutoCommit(false);
			connections.put(name, con);
		}
		return con;
	}

	public void commit() throws SQLException {
		try {
			for (Connection con : connections.values()) {
				con.commit();
			}
		} finally {
			rollback(); // after the commits, this only closes the connections
		}
	}

	/** Rolls back what is not committed and closes the connections. */
	public void rollback() {
		for (Connection con : connections.values()) {
			try (Connection closing = con) {
				closing.rollback();
			} catch (SQLException e) {
			}
		}
		connections.clear();
	}
}
