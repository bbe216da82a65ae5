/*
 * Hands out JDBC connections through the portal's DataAccess helper and closes them through it
 * again, so each connection taken with getConnection is given back with closeConnection.
 */
package as.asac.asacutils.util;

import com.liferay.portal.kernel.dao.jdbc.DataAccess;
import com.liferay.portal.kernel.exception.SystemException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Connections to the portal's own database, through the portal's DataAccess.
 */
public class LiferayConnection {

	public static Connection getConnection() {
		try {
			return DataAccess.getConnection();
		} catch (SQLException e) {
			// The method declares no checked exceptions, so the SQLException travels as the cause
			// of this SystemException.
			throw new SystemException(e);
		}
	}

	public static void closeConnection(Connection con) {
		DataAccess.cleanUp(con);
	}

}
