/*
 * Looks up the rows of hgc_provision_split whose oripsid equals the configured param0 and
 * publishes them to the workflow context as a list of maps. nodeEntered does all the work. It
 * reads its settings, borrows a connection from the database module and runs the query. It turns
 * each row into a map of orderid, oripsid and targetParam, then stores the list under the
 * attribute named by the variable setting. Errors are logged rather than thrown, and the statement
 * and connection are handed back in the finally block whenever they were obtained.
 */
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

public class QuerySubOrder extends WFProcessNode{

	private String BEAN = "bean";
	private String FIND_BY_METHOD = "find_by_method";
	private String PARAM0 = "param0";
	private String PARAM1 = "param1";
	private String RETURN_ARRAY = "return_array";
	private String VARIABLE ="variable";
	private String WHERE = "where";

	String bean;
	String find_by_method;
	String param0;
	String param1;
	String return_array;
	String variable;
	String where;
	
	HashMap<String,String> suborder_hashmap = new HashMap();
	Map suborder_map = new HashMap();
	
	ArrayList<String[]> suborder_arraylist = new ArrayList<String[]>();
	
	/**
	 * Held as an instance field and not cleared in nodeEntered, so each call appends its rows to
	 * whatever this instance's list already holds.
	 */
	List<Map<String,String>> order_list = new ArrayList<Map<String,String>>();
	
	@Override
	public void init(HashMap paramHashMap) throws WFConfigException {
		super.init(paramHashMap);
	}
	public void nodeEntered() throws WFException{
		
		
	PreparedStatement pstmt = null;
	Connection connection = null;
	DatabaseModule localDatabaseModule = null;
    String dbModName = getStringValue("db", "db");
    int i=0;
    
  String sql_get_service = "select * from hgc_provision_split where oripsid=? ";
	 
	    	// The output attribute name comes straight from the raw config map, while the other
	    	// settings are read through getStringValue.
	    	variable = (String)config.get(VARIABLE);	
	    	bean = getStringValue(BEAN);
			find_by_method = getStringValue(FIND_BY_METHOD);
			param0 = getStringValue(PARAM0);
			param1 = getStringValue(PARAM1);
			return_array = getStringValue(RETURN_ARRAY);
			where = getStringValue(WHERE);
			
			System.out.println(bean + " : " + find_by_method + " : " + param0 + " : " + param1 + " : " + return_array + " : " + where); 
			
			try {
	            // Both null checks below throw WFException, but the catch (Exception) block
	            // further down catches it, so the failure is only logged and nodeEntered returns
	            // normally.
	            localDatabaseModule = (DatabaseModule) context.getModule(dbModName);
	            if (localDatabaseModule == null) {
	                throw new WFException( MessageFormat.format(  MsgHandler.getString("640", "Unable to find database module: {0}"), dbModName)  );
	            }

	            connection = localDatabaseModule.getConnection();

	            if (connection == null) {
	                throw new WFException( MessageFormat.format(  MsgHandler.getString("641", "Could not get connection from database module: {0} "), dbModName));
	            }   
	
	          
	            // param0 fills the single oripsid placeholder; the value returned by executeQuery
	            // is discarded and the rows are fetched again through getResultSet.
	            pstmt = connection.prepareStatement(sql_get_service);	
				pstmt.setString(1, param0);
				pstmt.executeQuery();
				System.out.println("start querying");
					
					ResultSet rs2=null;
					rs2=pstmt.getResultSet();
					 
					 while(rs2.next()){
						 
								 	String[] sub_order_detail = new String[5];
						 			sub_order_detail[0]=rs2.getString(1);
						 			sub_order_detail[1]=rs2.getString(2);
						 			// Columns are read by position, 1 and 2 as orderid and oripsid
						 			// and 52 as targetParam, so a result with fewer than 52
						 			// columns makes getString throw SQLException.
						 			sub_order_detail[2]=rs2.getString(52);
						 			
						 			// one map per row, so each list entry keeps its own values
						 			suborder_map = new HashMap();
						 			suborder_map.put("orderid", rs2.getString(1));
						 			suborder_map.put("oripsid", rs2.getString(2));
						 			suborder_map.put("targetParam", rs2.getString(52));
						 			
						 		order_list.add(suborder_map);
						 			System.out.println(" in while rs.next : sub_order_detail[i] " + Integer.toString(i) +" " + sub_order_detail[0] + " : " + sub_order_detail[1] + " : "+sub_order_detail[2]);
						 			i++;
					 }
					 
					 for(i=0; i<suborder_arraylist.size(); i++){
						 String[] suborder = suborder_arraylist.get(i);
						 for(int j=0; j<suborder.length; j++){
							 System.out.print("detail suborder array" + suborder[j]);
						 }
						 System.out.print("end sub order array"+ "\n");
					 }
					 
					// Reached only when the query and every row succeeded; on any exception the
					// attribute is left unset.
					context.setAttribute(variable, order_list);
			}
				
			catch (SQLException ex) {
				Logger.getLogger(QuerySubOrder.class.getName()).log(Level.SEVERE, null, ex);
				ex.printStackTrace();
				context.logError(ex.getMessage());
			} 
			catch (Exception ex) {
				Logger.getLogger(QuerySubOrder.class.getName()).log(Level.SEVERE, null, ex);
				ex.printStackTrace();
				context.logError(ex.getMessage());
			}
			
			finally {
				// The statement is closed first and the connection then returned to its module,
				// each in its own try so a failure in one does not skip the other.
				try {
					if (pstmt != null) {
						pstmt.close();
					}
				} catch (Exception ex) {
					System.out.println("Exception1 : " + ex.toString());
				}

				// connection is non-null only after localDatabaseModule was found, so the release
				// call never runs on a null module.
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
