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
 * Workflow node that reads hgc_subscription rows for an MSISDN and publishes them under the
 * variable named by the p_product_map parameter. The map, service_array and network_array fields
 * belong to the instance and are made new on each nodeEntered call.
 */
public class QueryServiceListByMSISDN extends WFProcessNode {

	private String P_SUBSCRIPTION_ARRAY = "p_subscription_array";
	private String P_PRODUCT_MAP = "p_product_map";
	String p_subscription_array;
	String p_product_map;
	HashMap<String, String> hgc_hashmap = new HashMap<String, String>();
	Map suborder_map = new HashMap();
	HashMap map = new HashMap();
	HashMap network_map = new HashMap();
	ArrayList service_array = new ArrayList();
	ArrayList network_array = new ArrayList();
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
	 * Looks up the active subscriptions of an MSISDN and stores them in the
	 * product map variable.
	 *
	 * @throws WFException
	 */
	public void nodeEntered() throws WFException {
		PreparedStatement pstmt = null;
		Connection connection = null;
		DatabaseModule localDatabaseModule = null;
		String dbModName = getStringValue("db", "db");
		String hgc_sid=null;
		String hgc_subtype=null;
		String hgc_networktype=null;
		String hgc_servicename=null;
		String hgc_serviceattrubute=null;
		String hgc_networkcode=null;
		String hgc_msisdn=null;
		String hgc_imsi=null;
		String hgc_state=null;
		String hgc_createdate=null;
		String hgc_updatedate=null;
		String hgc_isparent=null;
		boolean ready_query = false;
		String status = null;
		String imsi = null;
		String msisdn = null;
		String error_detail = null;
		HashMap<String, String> service_hashmap = new HashMap<String, String>();
		int i = 0;
		List<Map<String, String>> service_list = new ArrayList<Map<String, String>>();
		
         p_product_map = (String)config.get(P_PRODUCT_MAP);
		map = new HashMap();
		service_array = new ArrayList();
		network_array = new ArrayList();
		// Rows in state 0 never match this filter, so only states 1 and 2 come back.
		String sql_get_service = "select * from hgc_subscription where msisdn = ? and state in (1,2)";
		p_subscription_array = this.getStringValue(P_SUBSCRIPTION_ARRAY);
		// Throws NullPointerException when p_subscription_array has no value. This happens before
		// the try block, so it leaves nodeEntered.
		imsi = p_subscription_array.toString();
		System.out.println ("input : " + imsi);
		// the MSISDN is the seventh field of the subscription array
		msisdn = p_subscription_array.split(",")[6];
		ready_query = true;
		System.out.println ("############ start QueryValidationChange #################");
		System.out.println ("msisdn " + msisdn);
			
		
		// the query only runs when ready_query is set
		if (ready_query) {
			/*	This code help in getting the matched row on a SQL statement. */
			try {
				// A WFException thrown below is caught by the generic catch and only logged, so
				// the node ends without setting p_product_map.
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
				pstmt.setString(1, msisdn);
				
				//	execute query
				pstmt.executeQuery();
				System.out.println("start querying");

				ResultSet rs = null;

				// get the results
				rs = pstmt.getResultSet();
				
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();

				while (rs.next()) {
					Map<String, String> map2 = new HashMap<String, String>();
					String hgc_list[] = new String[12]; 
					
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
					hgc_servicename = hgc_list[3];
					hgc_state = hgc_list[8];
					hgc_subtype = hgc_list[1];
					hgc_networkcode = hgc_list[5];
					
					//map2 holds the whole row and goes into "list"
					map2.put("SID", hgc_list[0]);
					map2.put("SUBTYPE", hgc_list[1]);
					map2.put("NETWORKTYPE", hgc_list[2]);
					map2.put("SERVICENAME", hgc_list[3]);
					map2.put("SERVICEATTRIBUTES", hgc_list[4]);
					map2.put("NETWORKCODE", hgc_list[5]);
					map2.put("MSISDN", hgc_list[6]);
					map2.put("IMSI", hgc_list[7]);
					map2.put("STATE", hgc_list[8]);
					map2.put("CREATEDATE", hgc_list[9]);
					map2.put("UPDATEDATE", hgc_list[10]);
					map2.put("ISPARENT__", hgc_list[11]);
					// A null STATE makes the equals call below throw NullPointerException. The
					// generic catch logs it and no attribute is set.
					System.out.println("service : " + hgc_servicename + " ; " + "state : " + hgc_state);
					
					//map holds the status per service
					if (hgc_state.equals("1"))
						status = "Activated";
					// A state 2 row matches neither test. It is stored with the status left from
					// the previous row, or null if it is the first row.
					if (hgc_state.equals("0"))
						status = "Deactivated";
					// Keyed by service name, so a later row for the same service replaces the
					// earlier status.
					map.put(hgc_servicename, status);
					list.add(map2);
					service_array.add(hgc_servicename);
					network_array.add(hgc_networkcode);
					i=i+1;
				}
				//rows as an array of maps
				Map[] maps = list.toArray(new HashMap[list.size()]);
				System.out.println("construct return value");
				// Consumers must check the attribute type. It is an array of row maps keyed SID
				// through ISPARENT__ when rows were found, otherwise a String message.
				if (i > 0)
					context.setAttribute(p_product_map, maps);
				else {
					error_detail = "no services and resources are there for particular msisdn " + msisdn;
					context.setAttribute(p_product_map, error_detail);
				}
			}
			
			
			//Catch Exception
			catch (SQLException ex) {
				Logger.getLogger(QueryServiceListByMSISDN.class.getName()).log(
						Level.SEVERE, null, ex);
				ex.printStackTrace();
				context.logError(ex.getMessage());

			} catch (Exception ex) {
				Logger.getLogger(QueryServiceListByMSISDN.class.getName()).log(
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
				// connection is only non-null after localDatabaseModule was found, so the module
				// is there for the release.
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

}
