/*
 * Holds query rows as maps from column label to value, with a cursor that next() moves from before
 * the first row to one past the last. Rows come from a JDBC result set or from addNewRow; the
 * four-argument constructor instead records an error code and message with no rows. getParam reads
 * the row under the cursor or any row by 1-based number, setParam writes into the row under the
 * cursor, and toString renders the message, plain values and nested data sets as text.
 */
package elvolio.jaf.database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elvolio.jaf.common.CParam;

public class CDataSet implements IDataSet
{
	/**
	 * Column names in order of first appearance; addNewRow and setParam append unseen names, so a
	 * row may lack some columns.
	 */
	private final List<String> columns = new ArrayList<String>();
	private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
	/**
	 * 0-based index of the current row: -1 is before the first row, rows.size() is past the last.
	 */
	private int cursor = -1;
	private int errorCode;
	private String errorMessage;
	private String errorClass;
	private String errorException;

	public CDataSet() {
	}

	/** Every row left in rs, under the column labels the driver gives. */
	public CDataSet(ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		String[] names = new String[meta.getColumnCount()];
		for (int i = 0; i < names.length; i++) {
			names[i] = meta.getColumnLabel(i + 1);
			columns.add(names[i]);
		}
		// One array is reused for every row; addNewRow copies each value into a fresh map, so no
		// two rows share it.
		Object[] values = new Object[names.length];
		while (rs.next()) {
			for (int i = 0; i < names.length; i++) {
				// Every value is read as a string, so numbers arrive as text and SQL NULL as null.
				values[i] = rs.getString(i + 1);
			}
			addNewRow(names, values);
		}
	}

	/** A result without rows; code 0 is a message, any other code an error. */
	public CDataSet(int code, String message, String errorClass, String errorException) {
		this.errorCode = code;
		this.errorMessage = message;
		this.errorClass = errorClass;
		this.errorException = errorException;
	}

	public boolean next() {
		// Stops at rows.size(), so with 2 rows successive calls return true, true, false, false
		// and never move further.
		if (cursor < rows.size()) cursor++;
		return cursor < rows.size();
	}

	public void first() {
		cursor = -1;
	}

	public CParam getParam(String column) {
		// cursor + 1 turns the 0-based cursor into a row number; before the first row that is 0,
		// which gives an empty value.
		return getParam(cursor + 1, column);
	}

	public CParam getParam(int row, String column) {
		return new CParam(row < 1 || row > rows.size() ? null : rows.get(row - 1).get(column));
	}

	public void setParam(String column, String value) {
		if (!columns.contains(column)) columns.add(column);
		// next() must have put the cursor on a row; at -1 or past the end rows.get throws
		// IndexOutOfBoundsException.
		rows.get(cursor).put(column, value);
	}

	public void addNewRow(String[] names, Object[] values) {
		Map<String, Object> row = new HashMap<String, Object>();
		for (int i = 0; i < names.length; i++) {
			if (!columns.contains(names[i])) columns.add(names[i]);
			// A repeated name in names keeps its last value for this row.
			row.put(names[i], values[i]);
		}
		rows.add(row);
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getMaxRowCount() {
		return rows.size();
	}

	public String[] getColumnName() {
		return columns.toArray(new String[0]);
	}

	public IDataSet getFindDataSet(String id) {
		// Looks only at row 1; a missing row or column, or a value that is not a data set, gives
		// null.
		Object value = getParam(1, id).toObject();
		return value instanceof IDataSet ? (IDataSet) value : null;
	}

	public boolean isError() {
		return errorCode != 0;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorClass() {
		return errorClass;
	}

	public String getErrorException() {
		return errorException;
	}

	/** The message, if any, then a line a row: plain values as name=value, a nested data set under [name]. */
	public String toString() {
		StringBuilder out = new StringBuilder();
		if (errorMessage != null) {
			out.append(errorCode).append(' ').append(errorMessage).append('\n');
		}
		for (Map<String, Object> row : rows) {
			StringBuilder nested = new StringBuilder();
			for (String column : columns) {
				Object value = row.get(column);
				if (value instanceof IDataSet) {
					// Nested data sets are collected and written after the row's plain values,
					// each under its column name in brackets.
					nested.append('[').append(column).append("]\n").append(value);
				} else {
					out.append(column).append('=').append(value == null ? "" : value).append('\t');
				}
			}
			// A row with a nested set ends with that text in place of the newline.
			out.append(nested.length() == 0 ? "\n" : nested);
		}
		return out.toString();
	}
}
