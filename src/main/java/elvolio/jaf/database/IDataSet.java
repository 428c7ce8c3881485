package elvolio.jaf.database;

import elvolio.jaf.common.CParam;

/**
 * Rows of named columns with a cursor that starts before the first row. Rows are numbered from 1.
 */
public interface IDataSet
{
	boolean next();

	/** Moves the cursor back to before the first row. */
	void first();

	CParam getParam(String column);

	CParam getParam(int row, String column);

	void setParam(String column, String value);

	void addNewRow(String[] columns, Object[] values);

	int getRowCount();

	int getMaxRowCount();

	String[] getColumnName();

	/** The data set held in column id of the first row, or null. */
	IDataSet getFindDataSet(String id);

	boolean isError();

	int getErrorCode();

	String getErrorMessage();

	String getErrorClass();

	String getErrorException();
}
