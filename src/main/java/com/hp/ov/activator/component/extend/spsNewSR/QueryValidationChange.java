/*
 * Checks whether an IMSI and MSISDN pair has subscriptions in hgc_subscription with state 1 or 2
 * and writes the outcome to the workflow context. nodeEntered trims the two inputs, queries
 * through a connection borrowed from the database module, and builds one map of all twelve columns
 * per row plus a map from service name to status. It then sets a status string, the last row's
 * subtype, the status map, the IMSI and an array of the row maps under configured attribute names.
 * Exceptions are logged, not thrown, and the statement and connection are handed back in the
 * finally block.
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

public class QueryValidationChange extends WFProcessNode{

	private String PARAM0 = "param0";
	private String PARAM1 = "param1";
    private String OUTPUTVAR0= "outputvar0";
    private String OUTPUTVAR1 ="outputvar1";
    private String OUTPUTVAR2 =  "outputvar2";
    private String OUTPUTVAR3 = "outputvar3";
    private String OUTPUTVAR4 = "outputvar4";
    private String OUTPUTVAR5 = "outputvar5";
	
	String param0;
	String param1;
	String outputvar0;
	String outputvar1;
	String outputvar2;
	String outputvar3;
	String outputvar4;
	String outputvar5;
	
	HashMap<String,String> hgc_hashmap = new HashMap();
	
	Map suborder_map = new HashMap();
	/**
	 * Replaced with a new HashMap at the start of each nodeEntered call, so the status map
	 * published to outputvar2 holds only that call's rows.
	 */
	HashMap map = new HashMap();
	
	List<Map<String,String>> order_list = new ArrayList<Map<String,String>>();
	
	@Override
	public void init(HashMap paramHashMap) throws WFConfigException {
		super.init(paramHashMap);
	}
	
public void nodeEntered() throws WFException {
	
	PreparedStatement pstmt = null;
	Connection connection = null;
	DatabaseModule localDatabaseModule = null;
    String dbModName = getStringValue("db", "db");
    
    String hgc_sid =null;
	String hgc_subtype = null;
	String hgc_networktype = null;
	String hgc_servicename = null;
	String hgc_serviceattrubute = null;
	String hgc_networkcode = null;
	String hgc_msisdn= null;
	String hgc_imsi= null;
	String hgc_state= null;
	String hgc_createdate= null;
	String hgc_updatedate= null;
	String hgc_isparent= null;
	
	String status = null;
	String imsi = null;
	String msisdn = null;
	String error_detail = null;
	
	Map hgc_data = new HashMap();
	 int i=0;
	
	List<Map<String,String>> records = new ArrayList<Map<String,String>>();
    
	outputvar0 = (String)config.get(OUTPUTVAR0);	
	outputvar1 = (String)config.get(OUTPUTVAR1);
	outputvar2 = (String)config.get(OUTPUTVAR2);
	outputvar3 = (String)config.get(OUTPUTVAR3);
	outputvar4 = (String)config.get(OUTPUTVAR4);
	outputvar5 = (String)config.get(OUTPUTVAR5);
	map = new HashMap();
	
	String sql_get_service = "select * from hgc_subscription where imsi = ? and msisdn = ? and state in (1,2)";
	
	param0 = getStringValue(PARAM0);
	param1 = getStringValue(PARAM1);
	
	// trim runs before the try, so if getStringValue returns null for param0 or param1 the
	// NullPointerException leaves nodeEntered instead of being logged.
	imsi = param0.trim();
	msisdn = param1.trim();
	
	System.out.println("############ start QueryValidationChange #################");
	System.out.println("imsi : msisdn "+imsi+" : "+msisdn);

	 try {
			localDatabaseModule = (DatabaseModule) context.getModule(dbModName);
			if (localDatabaseModule == null) {
				throw new WFException(MessageFormat.format(MsgHandler.getString("640",
						"Unable to find database module: {0}"), dbModName));
			}

			connection = localDatabaseModule.getConnection();
			if (connection == null) {
				throw new WFException(MessageFormat.format(MsgHandler
						.getString("641",
								"Could not get connection from database module: {0} "),
						dbModName));
			}
			
			// imsi fills the first placeholder and msisdn the second, matching their order in the
			// SQL.
			pstmt = connection.prepareStatement(sql_get_service);
			pstmt.setString(1, imsi);
			pstmt.setString(2, msisdn);
			pstmt.executeQuery();
			
			System.out.println("start querying");
			
				
				ResultSet rs=null;
				rs=pstmt.getResultSet();
				List <Map <String,String>> list = new ArrayList <Map<String,String>>();
				while (rs.next()) {
					Map <String,String> map2 = new HashMap <String,String>();
					String[] hgc_list = new String[12];
					hgc_list[0] = rs.getString("SID");
					hgc_list[1] = rs.getString("SUBTYPE");
					hgc_list[2] = rs.getString("NETWORKTYPE");
					hgc_list[3] = rs.getString("SERVICENAME");
					hgc_list[4] = rs.getString("SERVICEATTRIBUTES");
					hgc_list[5] = rs.getString("NETWORKCODE");
					hgc_list[6] = rs.getString("MSISDN");
					hgc_list[7] = rs.getString("IMSI");
					hgc_list[8] = rs.getString("STATE");
					hgc_list[9] = rs.getString("CREATEDATE");
					hgc_list[10] = rs.getString("UPDATEDATE");
					hgc_list[11] = rs.getString("ISPARENT__");
			
					// These locals are overwritten on every row, so after the loop hgc_subtype
					// holds the last row's SUBTYPE, or null when no row matched.
					hgc_servicename = hgc_list[3];
					hgc_state = hgc_list[8];
					hgc_subtype = hgc_list[1];
					
					map2.put("SID",hgc_list[0]);
					map2.put("SUBTYPE",hgc_list[1]);
					map2.put("NETWORKTYPE",hgc_list[2]);
					map2.put("SERVICENAME",hgc_list[3]);
					map2.put("SERVICEATTRIBUTES",hgc_list[4]);
					map2.put("NETWORKCODE",hgc_list[5]);
					map2.put("MSISDN",hgc_list[6]);
					map2.put("IMSI",hgc_list[7]);
					map2.put("STATE",hgc_list[8]);
					map2.put("CREATEDATE",hgc_list[9]);
					map2.put("UPDATEDATE",hgc_list[10]);
					map2.put("ISPARENT__",hgc_list[11]);
					
					System.out.println("service : " + hgc_servicename + " ; " + "state : " + hgc_state);
					
					// Any STATE other than 0, 1 or 2 leaves status as the previous row set it
					// (null on the first row), and a null STATE throws NullPointerException, which
					// ends the loop through the catch below.
					if (hgc_state.equals("1") || hgc_state.equals("2")) status = "Activated";
					if (hgc_state.equals("0")) status = "Deactivated";
					
					// Keyed by service name, so two rows with the same SERVICENAME keep only the
					// later row's status.
					map.put(hgc_servicename, status);
					list.add(map2);
										
					i++;
				}
			
				// The row maps are copied into an array for outputvar4; list itself is only
				// printed.
				Map[] maps = list.toArray(new HashMap[list.size()]);
				System.out.println("Return Map : " + list.toString());
				System.out.println("construct return value");
				
				// Example: imsi 111 and msisdn 222 with no matching rows leave i at 0, so
				// outputvar0 becomes STATUS=4, Description=MSISDN: 222 has not been assigned to
				// IMSI: 111; one or more rows give STATUS=0.
				if (i>0) context.setAttribute(outputvar0, "STATUS=0");
				else {
					error_detail = "STATUS=4, Description=MSISDN: " + msisdn + " has not been assigned to IMSI: " + imsi;
					context.setAttribute(outputvar0, error_detail);
				}
				// Set even when no row matched, in which case outputvar1 is null, outputvar2 an
				// empty map and outputvar4 an empty array.
				context.setAttribute(outputvar1, hgc_subtype);
				context.setAttribute(outputvar2, map);
				context.setAttribute(outputvar3, imsi);
				context.setAttribute(outputvar4, maps); 
		}
		catch (SQLException ex) {
			Logger.getLogger(QueryValidationChange.class.getName()).log(Level.SEVERE, null, ex);
			ex.printStackTrace();
			context.logError(ex.getMessage());
		} 
		catch (Exception ex) {
			Logger.getLogger(QueryValidationChange.class.getName()).log(Level.SEVERE, null, ex);
			ex.printStackTrace();
			context.logError(ex.getMessage());
		}
		
		finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception ex) {
				System.out.println("Exception1 : " + ex.toString());
			}

			// connection is non-null only after localDatabaseModule was found, so the release call
			// never runs on a null module.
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
