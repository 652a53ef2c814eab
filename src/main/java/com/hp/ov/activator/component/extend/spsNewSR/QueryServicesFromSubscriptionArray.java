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
 * Workflow node that takes the MSISDN from a comma-separated subscription string and publishes the
 * service names and network codes of its subscriptions. service_array and network_array are
 * instance fields, made new on each nodeEntered call.
 */
public class QueryServicesFromSubscriptionArray extends WFProcessNode {

	private String P_SUBSCRIPTION_ARRAY = "p_subscription_array";
	private String VARIABLE1 = "variable1";
	private String VARIABLE2 = "variable2";
	String p_subscription_array;
	String variable1, variable2;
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
	 * Reads the MSISDN from the subscription array, looks up its active
	 * services and stores the service and network code lists.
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
		
         variable1 = (String)config.get(VARIABLE1);
         variable2 = (String)config.get(VARIABLE2);
		service_array = new ArrayList();
		network_array = new ArrayList();
		// Rows in state 0 are not returned.
		String sql_get_service = "select * from hgc_subscription where msisdn = ? and state in (1,2)";
		p_subscription_array = this.getStringValue(P_SUBSCRIPTION_ARRAY);
		imsi = p_subscription_array.toString();
		System.out.println ("input : " + imsi);
		
		// Needs at least seven fields, or input_message[6] throws ArrayIndexOutOfBoundsException
		// before the try block and it leaves nodeEntered. split drops trailing empty strings:
		// "f0,f1,f2,f3,f4,f5,f6" gives msisdn "f6", but "f0,f1,f2,f3,f4,f5," gives only six
		// elements.
		String[] input_message = p_subscription_array.split(",");
		
		// the MSISDN is the seventh field of the subscription array
		msisdn = input_message[6];
		System.out.println ("############ start QueryValidationChange #################");
		System.out.println ("msisdn " + msisdn);
			
		
		/*	This code help in getting the matched row on a SQL statement. */
		try {
			// A WFException thrown below is caught by the generic catch and only logged, and
			// neither variable is set.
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
				
				
				System.out.println("service : " + hgc_servicename + " ; " + "state : " + hgc_state);
				// The two lists stay parallel, so index k of each comes from the same row.
				// Duplicate names and codes are kept.
				service_array.add(hgc_servicename);
				network_array.add(hgc_networkcode);
				
				i=i+1;
			}
			Map[] maps = list.toArray(new HashMap[list.size()]);
			System.out.println("construct return value");
			// With no rows, both variables get the same String message instead of a list, so
			// consumers must check the type.
			if (i > 0) {
				context.setAttribute(variable1, service_array);
				context.setAttribute(variable2, network_array);
			}
			else {
				error_detail = "no services and resources are there for particular msisdn " + msisdn;
				context.setAttribute(variable1, error_detail);
				context.setAttribute(variable2, error_detail);
			}
		}
		
		
		//Catch Exception
		catch (SQLException ex) {
			Logger.getLogger(QueryServicesFromSubscriptionArray.class.getName()).log(
					Level.SEVERE, null, ex);
			ex.printStackTrace();
			context.logError(ex.getMessage());

		} catch (Exception ex) {
			Logger.getLogger(QueryServicesFromSubscriptionArray.class.getName()).log(
					Level.SEVERE, null, ex);
			ex.printStackTrace();
			context.logError(ex.getMessage());
		}

		finally {
			
			//Close connection in finally section
			try {
				if (pstmt != null)
					pstmt.close();
			} catch (Exception ex) {
				System.out.println("Exception1 : " + ex.toString());
			}
			// Release happens only when a connection was obtained, which means the module lookup
			// succeeded.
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
