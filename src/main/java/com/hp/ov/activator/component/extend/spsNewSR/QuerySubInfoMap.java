package com.hp.ov.activator.component.extend.spsNewSR;

import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.component.WFProcessNode;
import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;
import com.hp.ov.activator.mwfmNLS.MsgHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Workflow node that maps each SERVICE to its STATUS in nmsdata for one IMSI and MSISDN pair. The
 * map is stored under the variable named by the "variable" parameter.
 */
public class QuerySubInfoMap extends WFProcessNode {

	private String BEAN = "bean";
	private String FIND_BY_METHOD = "find_by_method";
	private String PARAM0 = "param0";
	private String PARAM1 = "param1";
	private String RETURN_ARRAY = "return_array";
	private String VARIABLE = "variable";
	String bean;
	String find_by_method;
	String param0;
	String param1;
	String return_array;
	String variable;
	HashMap<String, String> suborder_hashmap = new HashMap<String, String>();
	Map suborder_map = new HashMap();
	HashMap map = new HashMap();
	ArrayList<String[]> suborder_arraylist = new ArrayList<String[]>();
	List<Map<String, String>> order_list = new ArrayList<Map<String, String>>();
	
	/**
	 * Init the node.
	 */
	@Override
	public void init(HashMap paramHashMap) throws WFConfigException {
		// call the super class and forward it the paramHashMap
		super.init(paramHashMap);
	}
	
	/**
	 * nodeEntered.
	 *
	 * Looks up the service statuses for an IMSI and MSISDN and stores them
	 * as a map in the variable.
	 *
	 * @throws WFException
	 */
	public void nodeEntered() throws WFException {
		PreparedStatement pstmt = null;
		Connection connection = null;
		DatabaseModule localDatabaseModule = null;
		String dbModName = getStringValue("db", "db");
		String nms_service=null;
		String nms_status=null;
		int i = 0;
		
         variable = (String)config.get(VARIABLE);
		map = new HashMap();
		String sql_get_service = "select * from nmsdata where imsi = ? and msisdn = ? ";
		bean = this.getStringValue(BEAN);
		find_by_method = this.getStringValue(FIND_BY_METHOD);
		param0 = this.getStringValue(PARAM0);
		param1 = this.getStringValue(PARAM1);
		return_array = this.getStringValue(RETURN_ARRAY);
		System.out.println (bean + " : " + find_by_method + " : " + param0 + " : " + param1 + " : " + return_array);
			
		
		/*	This code help in getting the matched row on a SQL statement. */
		try {
			// A WFException thrown below is caught by the generic catch and only logged, so the
			// variable is not set.
			localDatabaseModule = (DatabaseModule) context.getModule(dbModName);
			//check if database module could be found
			if (localDatabaseModule == null)
				throw new WFException(
						MessageFormat.format(MsgHandler.getString("640",
								"Unable to find database module: {0}"),
								new Object[] { dbModName }));
			
			//Get Connection from database module
			connection = localDatabaseModule.getConnection();
			//check if connection could be found
			if (connection == null)
				throw new WFException(
						MessageFormat.format(MsgHandler.getString("641",
								"Could not get connection from database module: {0} "),
								new Object[] { dbModName }));

			//Prepare the statement.
			pstmt = connection.prepareStatement(sql_get_service);
			//Set the values
			pstmt.setString(1, param0.trim());
			// param0 binds the imsi placeholder and param1 the msisdn one. trim() on a missing
			// parameter throws NullPointerException, which is caught and logged below, leaving the
			// variable unset.
			pstmt.setString(2, param1.trim());
			
			//	execute query
			pstmt.executeQuery();
			System.out.println("start querying");

			ResultSet rs = null;

			// get the results
			rs = pstmt.getResultSet();

			// With no matching rows nothing is added, and the stored value is still a map, never
			// an error string.
			while (rs.next()) {
				nms_service = rs.getString("SERVICE");
				nms_status = rs.getString("STATUS");
				// map is an instance field, made new on each call. A repeated SERVICE keeps the
				// last STATUS read.
				System.out.println("service : " + nms_service + " ; " + "status : " + nms_status);
				//use the datas to build a hashmap and populate
				map.put(nms_service, nms_status);
				//increase size
				i=i+1;
			}
			
			for (i = 0;i < suborder_arraylist.size(); i ++){
				String[] suborder = suborder_arraylist.get(i);
				for (int j = 0;j < suborder.length ; j ++){
					System.out.print ("detail suborder array" + suborder[j]);
				}
				System.out.print ("end sub order array\n");
			}
			
			
			//store the map in the variable
			context.setAttribute(variable, map);
		}
		
		
		//Catch Exception
		catch (SQLException ex) {
			Logger.getLogger(QuerySubInfoMap.class.getName()).log(
					Level.SEVERE, null, ex);
			ex.printStackTrace();
			context.logError(ex.getMessage());

		} catch (Exception ex) {
			Logger.getLogger(QuerySubInfoMap.class.getName()).log(
					Level.SEVERE, null, ex);
			ex.printStackTrace();
			context.logError(ex.getMessage());
		}

		finally {
			
			//Close connection in finally section
			try {
				// Closing the statement also closes its result set, per JDBC.
				if (pstmt != null)
					pstmt.close();
			} catch (Exception ex) {
				System.out.println("Exception1 : " + ex.toString());
			}
			if (connection != null) {
				try {
					localDatabaseModule.releaseConnection(connection);
				} catch (Exception ex) {
					System.out.println("Exception2 : " + ex.toString());
				}
			}
		}
	}

}
