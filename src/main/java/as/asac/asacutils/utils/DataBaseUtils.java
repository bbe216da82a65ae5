/*
 * Portlet action handlers that run SQL typed by the user against the portal database through a
 * LiferayConnection. query runs each statement as a query and hands the columns and rows of the
 * last successful one to the render phase. update executes each statement and then clears the
 * portal caches. Both split the sql parameter on a semicolon followed by a newline and run every
 * piece on one Statement. Error texts are collected in sqlException instead of stopping the run,
 * and the connection is closed in finally.
 */
package as.asac.asacutils.utils;

import as.asac.asacutils.util.AdminDataBaseUtil;
import as.asac.asacutils.util.LiferayConnection;

import com.liferay.portal.kernel.cache.CacheRegistryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class DataBaseUtils {
	private static Log log = LogFactoryUtil.getLog(DataBaseUtils.class);


	/**
	 * Does nothing for an empty sql parameter. Each piece overwrites columns and values, so only
	 * the last successful query reaches the request; for "select 1;\nselect 2" the result of
	 * select 2 is shown. A failing piece adds one line to sqlException, and the next piece still
	 * runs.
	 */
	public static void query(ActionRequest actionRequest,  ActionResponse actionResponse) throws PortalException, SystemException {
		String sql = ParamUtil.getString(actionRequest, "sql", "");
		String sqlException = "";
		
		if (Validator.isNotNull(sql)) {
		    
		    long startTime = System.currentTimeMillis();
	        
	        Connection con = LiferayConnection.getConnection();
			long endTime = System.currentTimeMillis();
    	    long elapsedTime = endTime - startTime;
    	    
    	    
    	    Statement st = null;
    	    List<String> columns = null;
    	    List<Object[]> values = null;
    	    
    	    try {
        	    st = con.createStatement();
        	    
        	    // Only a semicolon followed by a newline separates statements; several statements
        	    // on one line are sent to the driver as one string.
        	    String[] query = StringUtil.split(sql, ";\n");
        	    
        	    for (int i = 0; i < query .length; i++) {
        	    
            	    try {
            	        startTime = System.currentTimeMillis();
            	        ResultSet rs = st.executeQuery(query[i]);
            	        endTime = System.currentTimeMillis();
            	        elapsedTime = endTime - startTime;
            	        
            	        startTime = System.currentTimeMillis();
                	    columns = AdminDataBaseUtil.getColumns(rs);
                	    values = AdminDataBaseUtil.getValues(rs);
                	    endTime = System.currentTimeMillis();
                	    elapsedTime = endTime - startTime;
            	    }
            	    
            	    catch (Exception e) {
            	        sqlException += e.toString() + "\n";
            		}
        	    }
        	} 
    	    
    	    catch (Exception e) {
    	        sqlException += e.toString() + "\n";
            } 
    	    
    	    finally {
				startTime = System.currentTimeMillis();
                
    	    	AdminDataBaseUtil.closeConnection(con, st);
    	    	endTime = System.currentTimeMillis();
        	    elapsedTime = endTime - startTime;

        	    // Set in finally, so the render gets null attributes when no query succeeded.
        	    actionRequest.setAttribute("columns", columns);
        	    actionRequest.setAttribute("values", values);
    	    }
    	    
    	    // The sql is sent back so the form can show it again, and tabs selects the tab to
    	    // render.
    	    actionResponse.setRenderParameter("sqlException", sqlException);
    	    actionResponse.setRenderParameter("tabs", "tabs-database");
    	    actionResponse.setRenderParameter("sql", sql);
	    }
	}

	/**
	 * Uses execute, so any statement type is accepted. Results and update counts are discarded and
	 * only errors are reported, and unlike query it does not send the sql back.
	 */
	public static void update(ActionRequest actionRequest,  ActionResponse actionResponse) throws PortalException, SystemException {

	    String sql = ParamUtil.getString(actionRequest, "sql", "");
        String sqlException = "";
        if (Validator.isNotNull(sql)) {
            
            Connection con = LiferayConnection.getConnection();
            
            Statement st = null;
            
            try { 
                st = con.createStatement();

                String[] query = StringUtil.split(sql, ";\n");
                
                for (int i = 0; i < query .length; i++) {
                
                    try {
                        st.execute(query[i]);
                    }
                    catch (Exception e) {
                        sqlException += e.toString() + "\n";
                    }
                }
            }
            catch (Exception e) {
                sqlException += e.toString() + "\n";
            }
            finally {
                // The cache clear runs even when statements failed, so cached portal data is
                // dropped and later reads go to the database.
                CacheRegistryUtil.clear();
                AdminDataBaseUtil.closeConnection(con, st);
            }
            
            actionResponse.setRenderParameter("sqlException", sqlException);
            actionResponse.setRenderParameter("tabs", "tabs-database");
        }
}
	
	/**
	 * Copies the string without its \n, \r and \t characters; spaces and other whitespace stay. A
	 * null argument throws NullPointerException on the length call.
	 */
	private static String removeFormattingCharacters(String toBeEscaped) {
		StringBuffer escapedBuffer = new StringBuffer();

	    for (int i=0;i<toBeEscaped.length();i++) {
	      if ((toBeEscaped.charAt(i) != '\n') && (toBeEscaped.charAt(i) != '\r') && (toBeEscaped.charAt(i) != '\t')) {
	        escapedBuffer.append(toBeEscaped.charAt(i));
	      }
	    }
		return escapedBuffer.toString();
	}

	/**
	 * Passes straight through to AdminDataBaseUtil.showTables.
	 */
	public static List<String> getTables() {
		
		return AdminDataBaseUtil.showTables();
	}

}
