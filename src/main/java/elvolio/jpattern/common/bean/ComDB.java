package elvolio.jpattern.common.bean;

import elvolio.jaf.common.CIni;
import elvolio.jaf.database.CQuery;
import elvolio.jaf.database.IQuery;

/**
 * Gives queries on a database pool; the default pool is the one POOLNAME names.
 */
public class ComDB
{
	private final String pool;

	public ComDB() {
		this(CIni.getString("POOLNAME"));
	}

	public ComDB(String pool) {
		this.pool = pool;
	}

	public IQuery createQuery() {
		return new CQuery(pool);
	}
}
