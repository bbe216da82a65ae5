/*
 * Reads MySQL catalog listings through a JDBC connection taken from LiferayConnection and turns
 * them into plain lists. showTables and showColumns each run one SHOW statement, pass the
 * ResultSet to getValues and keep the first column of every row. Both then release the statement
 * and connection through closeConnection in a finally block. A failed statement is logged, and the
 * caller gets whatever names were gathered, possibly an empty list.
 */
package as.asac.asacutils.util;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class AdminDataBaseUtil {

	private static Log log = LogFactoryUtil.getLog(AdminDataBaseUtil.class);

	
	/**
	 * Reads only the result set's metadata, not its rows, so it can run before or after getValues.
	 * JDBC columns are 1-based, so three columns a, b, c are logged as "a,  b,  c".
	 */
	public static List<String> getColumns(ResultSet rs) throws SQLException {
		List<String> columns = new ArrayList<String>();
		ResultSetMetaData rsmd = rs.getMetaData();
		int numberOfColumns = rsmd.getColumnCount();
		String columnsString = "";
		for (int j = 1; j <= numberOfColumns; j++) {
			if (j > 1) {
				columnsString += ",  ";
			}
			String columnName = rsmd.getColumnName(j);
			columnsString += columnName;
			columns.add(columnName);
		}
		log.debug(columnsString);
		return columns;
	}	

	/**
	 * Consumes the cursor to its end, so the same ResultSet yields nothing on a second pass. Every
	 * cell is read with getString, so each array holds Strings or nulls, sized to the column
	 * count.
	 */
	public static List<Object[]> getValues(ResultSet rs) throws SQLException {
		List<Object[]> values = new ArrayList<Object[]>();		
		ResultSetMetaData rsmd = rs.getMetaData();
		int numberOfColumns = rsmd.getColumnCount();
		String valuesString = "";
		while (rs.next()) {
			Object[] row = new Object[numberOfColumns];
			for (int j = 1; j <= numberOfColumns; j++) {
				if (j > 1) {
					valuesString += ",  ";
				}
				String columnValue = rs.getString(j);
				row[j-1] = columnValue;
				valuesString += (columnValue);
			}
			log.debug(valuesString);
			values.add(row);
			// Reset so each debug line shows a single row.
			valuesString = "";
		}
		return values;
	}

	public static List<String> showTables() {
		List<String> tables = new ArrayList<String>();		
		String sql = "Show Tables;";
		String sqlException = "";
		if (Validator.isNotNull(sql)) {
			Connection con = LiferayConnection.getConnection();
			Statement st = null;
			List<Object[]> values = null;
			try {
				st = con.createStatement();
				// The text holds no ";\n", so the loop runs once with the whole statement.
				String[] query = StringUtil.split(sql,";\n");
				for (int i = 0; i < query.length; i++) {
					try {
						ResultSet rs = st.executeQuery(query[i]);
						values = getValues(rs);
						for (Object[] value : values) {
							// The first column of each SHOW TABLES row is the table name, and the
							// cast holds because getValues stored Strings.
							tables.add((String)value[0]);
						}
					} catch (Exception e) {
						log.error(e);
						sqlException = sqlException + e.toString()+ "\n";
					}					
				}
			} catch (Exception e) {
				log.error(e);
				sqlException = sqlException + e.toString() + "\n";
			} finally {
				closeConnection(con, st);
			}
		}
		return tables;
	}

	public static List<String> showColumns(String table) {
		List<String> columns = new ArrayList<String>();		
		// Quote the table name as an identifier so it cannot alter the statement
		String sql = "Show Columns FROM `" + String.valueOf(table).replace("`", "``") + "`;";
		String sqlException = "";
		if (Validator.isNotNull(sql)) {
			Connection con = LiferayConnection.getConnection();
			Statement st = null;
			List<Object[]> values = null;
			try {
				st = con.createStatement();
				String[] query = StringUtil.split(sql,";\n");
				for (int i = 0; i < query.length; i++) {
					try {
						ResultSet rs = st.executeQuery(query[i]);
						values = getValues(rs);
						for (Object[] value : values) {
							// SHOW COLUMNS puts the field name in the first column.
							columns.add((String)value[0]);
						}
					} catch (Exception e) {
						log.error(e);
						sqlException = sqlException + e.toString()+ "\n";
					}					
				}
			} catch (Exception e) {
				log.error(e);
				sqlException = sqlException + e.toString() + "\n";
			} finally {
				closeConnection(con, st);
			}
		}
		return columns;
	}
	
	/**
	 * Closes the statement before handing the connection back to LiferayConnection, and swallows
	 * SQLException so the callers' finally blocks do not throw.
	 */
	public static void closeConnection(Connection con, Statement st) {
		try {
			if (Validator.isNotNull(st)){
				st.close();
			}
			LiferayConnection.closeConnection(con);
		} catch (SQLException e) {}
	}
	
}
