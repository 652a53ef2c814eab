/*
 * Runs as a workflow node that works out, for each service named in an order's target parameter,
 * whether the order's MSISDN and IMSI are free, and reports the usable service names. The
 * targetParam string of the order descriptor is parsed into network-code, service-type and mask
 * values. Each entry is turned into token names through hgc_token_config, and the names are
 * deduplicated. Each name is then queried against hgc_subscription by MSISDN and by IMSI, and
 * names whose rows are in state 0 or 3, or that have no row, are collected. The outputs are a
 * status string (outputvar0), a comma-joined list of those names (outputvar1) and the IMSI rows as
 * column maps (outputvar2). A single pooled connection is used throughout and released in the
 * finally block.
 */
package com.hp.ov.activator.component.extend.spsNewSR;

import com.hp.ov.activator.inventory.ParentOrder;
import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.component.WFProcessNode;
import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;
import com.hp.ov.activator.mwfm.engine.module.extend.OrderDescriptor;
import com.hp.ov.activator.mwfmNLS.MsgHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryValidationCreate_new extends WFProcessNode {

	/**
	 * Configuration keys; each value names a workflow variable. OUTPUTVAR2 names the attribute
	 * that receives the IMSI rows.
	 */
	private String VARIABLE0 = "variable0";
        private String OUTPUTVAR0 = "outputvar0";
        private String OUTPUTVAR1 = "outputvar1";
        private String OUTPUTVAR2 = "outputvar2";

	String variable0;
	String outputvar0;
	String outputvar1;
        String outputvar2;

	HashMap<String, String> suborder_hashmap = new HashMap<String, String>();
	Map suborder_map = new HashMap();
	HashMap map = new HashMap();
	List<Map<String, String>> order_list = new ArrayList<Map<String, String>>();

	@Override
	public void init(HashMap paramHashMap) throws WFConfigException {
		super.init(paramHashMap);
	}

	/**
	 * Parses the token, resolves service names, runs two query loops over the same name list, and
	 * publishes three attributes. Failures are logged and not rethrown.
	 */
	public void nodeEntered() throws WFException {
		PreparedStatement pstmt = null;
		Connection connection = null;
		DatabaseModule databaseModule = null;
		String dbModName = getStringValue("db", "db");

		String imsi = null;
		String msisdn = null;
		int imsi_state = 0;
		int msisdn_state = 0;
		String query_imsi = null;
		String query_msisdn = null;
		boolean imsi_partial_success = false;
                boolean msisdn_partial_success = false;
		String error_detail = null;
		boolean query_result = true;
                boolean msisdn_found = false;
                boolean imsi_found = false;
		int i = 0;
                int ii = 0;
                // service_name_for_return gathers names with duplicates and a trailing comma and
                // is used only for the emptiness test at the end. The deduplicated text is built
                // in service_name_for_return2 and then trimmed into service_name_for_return_final.
                String comma = ",";
                String token = null;
                String ps_net_code = null;
                String ps_service_type = null;
                String token_mask = null;
                String service_name = null;
                String service_name_for_return = "";
                String service_name_for_return2 = "";
                String service_name_for_return_final = "";
                List<String> service_name_list_for_query = new ArrayList<String>();
                ArrayList service_name_list = new ArrayList();
                ArrayList service_name_list_for_return = new ArrayList();
                // HashSets used to drop duplicate names from service_name_list and
                // service_name_list_for_return.
                Set hs;
                Set hs2;

		//get variable name from application UI
		outputvar0 = (String) config.get(OUTPUTVAR0);
		outputvar1 = (String) config.get(OUTPUTVAR1);
                outputvar2 = (String) config.get(OUTPUTVAR2);

		//SQL templates for service name lookup and queries by IMSI and MSISDN

                String sql_get_service_name = "select tokenname from hgc_token_config where psnetcode = ? and psservicetype = ? and tokenmask = ? ";
		String sql_select_imsi = "select * from hgc_subscription where imsi = ? and servicename = ? ";
		String sql_select_msisdn = "select state, imsi from hgc_subscription where msisdn = ? and servicename = ? ";

		// Executed outside the try block, so a failing cast or descriptor call here propagates to
		// the caller instead of being logged.
		OrderDescriptor parentOrder = (OrderDescriptor) getVariableOrConstant(VARIABLE0);
		ParentOrder order = new ParentOrder();
		imsi = parentOrder.getImsi();
		msisdn = parentOrder.getMsisdn();
                // A null target parameter makes token.split throw inside the try, which the
                // generic catch logs, so no outputs are written.
                token = parentOrder.getTargetParam();

                System.out.println("############ start QueryQueryValidationCreate #################");
		System.out.println("imsi: " + imsi + " ; msisdn: " + msisdn);

		try {
			databaseModule = (DatabaseModule) context
					.getModule(dbModName);
			if (databaseModule == null) {
				throw new WFException(MessageFormat.format(MsgHandler
						.getString("640",
								"Unable to find database module: {0}"),
						dbModName));
			}
			connection = databaseModule.getConnection();
			if (connection == null) {
				throw new WFException(
						MessageFormat
								.format(MsgHandler
										.getString("641",
												"Could not get connection from database module: {0} "),
										dbModName));
			}

                        System.out.println("token " + token);
                        // token format: entries separated by ';', fields by '|', key/value by ':'
                        String []sub_target_param = token.split("\\;");
                        System.out.println("token amount : " + Integer.toString(sub_target_param.length));
                        // ps_net_code, ps_service_type and token_mask are not reset between
                        // entries, so an entry that lacks a key reuses the value from the previous
                        // entry.
                        for (i = 0; i < sub_target_param.length; i = i + 1){

                            String []sub_target_param2 = sub_target_param[i].split("\\|");
                            for (int j = 0; j < sub_target_param2.length; j = j + 1){

                                String []sub_target_param3 = sub_target_param2[j].split("\\:");
                                for (int k = 0; k < sub_target_param3.length; k = k + 1){
                                    if (sub_target_param3[k].equals("PsNetCode") ){
                                        // Each key must be followed by its value inside the same
                                        // ':'-separated field; the value is taken from position
                                        // k+1.
                                        ps_net_code = sub_target_param3[k+1];
                                    }
                                    if (sub_target_param3[k].equals("PsServiceType") ){
                                        ps_service_type = sub_target_param3[k+1];
                                    }
                                    if (sub_target_param3[k].equals("Y") || sub_target_param3[k].equals("S")){
                                        token_mask = sub_target_param3[k-1];
                                    }

                                }
                            }

                            System.out.println("0.get servicename " + "PSNetCode : " + ps_net_code + " PsServiceType : " + ps_service_type + " token_mask :" + token_mask);
                            // The previous iteration's statement is closed before a new one is
                            // prepared, so one statement per entry is open at a time.
                            if (pstmt != null) pstmt.close();
                            pstmt = connection.prepareStatement(sql_get_service_name);
                            pstmt.setString(1, ps_net_code);
			    pstmt.setString(2, ps_service_type);
                            pstmt.setString(3, token_mask);
			    pstmt.executeQuery();
			    ResultSet rs0 = null;
                            rs0 = pstmt.getResultSet();

                            // Every matching token name is appended, so the same name can appear
                            // once for each entry that maps to it.
                            while (rs0.next()) {
                                service_name = rs0.getString("tokenname");
                                System.out.println("service_name : " + service_name);
                                service_name_list.add(service_name);
                            }

                        }

                        //remove duplicate if any from service_name_list
                        hs = new HashSet();
                        hs.addAll(service_name_list);
                        service_name_list.clear();
                        service_name_list.addAll(hs);

                        //query by msisdn
                            for(ii = 0; ii < service_name_list.size(); ii++){
                                System.out.println("1.start Query by msisdn: " + msisdn + " service_name : " + service_name_list.get(ii).toString());
				pstmt.clearParameters();
				pstmt.close();
			        pstmt = connection.prepareStatement(sql_select_msisdn);
			        pstmt.setString(1, msisdn);
                                pstmt.setString(2, service_name_list.get(ii).toString());
			        pstmt.executeQuery();
			        ResultSet rs2 = null;
                                rs2 = pstmt.getResultSet();

                                // State 0 or 3 adds the name to the return lists. States 1 and 2
                                // and any other state only print. The continue statements just end
                                // the current row early.
                                while (rs2.next()) {
                                    msisdn_found = true;
                                    msisdn_state = rs2.getInt("state");
                                    query_imsi = rs2.getString("imsi");

                                    System.out.println("found msisdn: " + msisdn + " in state : " + msisdn_state);

                                    if (msisdn_state == 0){
                                        service_name_for_return = service_name_for_return  +  service_name_list.get(ii).toString() + comma;
                                        service_name_list_for_return.add(service_name_list.get(ii).toString());
                                        continue;
                                    }
                                    if (msisdn_state == 1){
                                        System.out.println("state " + msisdn_state);
                                        continue;
                                    }
                                    if (msisdn_state == 2){
                                        System.out.println("state " + msisdn_state);
                                        continue;
                                    }
                                    if (msisdn_state == 3){
                                        service_name_for_return = service_name_for_return  +  service_name_list.get(ii).toString() + comma;
                                        service_name_list_for_return.add(service_name_list.get(ii).toString());
                                        continue;
                                    }
                                    System.out.println("state " + msisdn_state);
                                }
                                // A name with no MSISDN row is treated as free. Example: with
                                // names A and B, an MSISDN row for A in state 1 and none for B
                                // adds only B here.
                                if(!msisdn_found){ // never found
                                    service_name_for_return = service_name_for_return  +  service_name_list.get(ii).toString() + comma;
                                    service_name_list_for_return.add(service_name_list.get(ii).toString());
                                }
		        	// Reset so the next service name starts from "not found".
		        	msisdn_found = false;
                            }

                            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                                //query by imsi
                                for( i=0; i < service_name_list.size(); i = i + 1){
                                    System.out.println("1.start Query by imsi: " + imsi + " service_name : " + service_name_list.get(i).toString());
                		    pstmt.clearParameters();
                		    pstmt.close();
			            pstmt = connection.prepareStatement(sql_select_imsi);
				    pstmt.setString(1, imsi);
                                    pstmt.setString(2, service_name_list.get(i).toString());
                		    pstmt.executeQuery();
                		    ResultSet rs2 = null;
                                    rs2 = pstmt.getResultSet();

			            // Unlike the MSISDN loop, every IMSI row is also copied into a column-name
			            // map for outputvar2, whatever its state.
			            while (rs2.next()) {
                                        imsi_found = true;
                                        imsi_state = rs2.getInt("state");
                                        query_msisdn = rs2.getString("msisdn");

                                        System.out.println("found imsi: " + imsi + " in state : " + imsi_state);
                                        if (imsi_state == 0){
                                            service_name_for_return = service_name_for_return  +  service_name_list.get(i).toString() + comma;
                                            service_name_list_for_return.add(service_name_list.get(i).toString());
                                        }else if (imsi_state == 1){
                                            System.out.println("state " + imsi_state);
                                        }else if (imsi_state == 2){
                                            System.out.println("state " + imsi_state);
                                        }else if (imsi_state == 3){
                                            service_name_for_return = service_name_for_return  +  service_name_list.get(i).toString() + comma;
                                            service_name_list_for_return.add(service_name_list.get(i).toString());
                                        }else{
                                            System.out.println("state " + imsi_state);
                                        }
				    //suborder list result
				        String[] hgc_list = new String[] { rs2.getString("SID"),
						rs2.getString("SUBTYPE"),
						rs2.getString("NETWORKTYPE"),
						rs2.getString("SERVICENAME"),
						rs2.getString("SERVICEATTRIBUTES"),
						rs2.getString("NETWORKCODE"),
						rs2.getString("MSISDN"),
						rs2.getString("IMSI"),
						rs2.getString("STATE"),
						rs2.getString("CREATEDATE"),
						rs2.getString("UPDATEDATE"),
						rs2.getString("ISPARENT__") };

                                        Map<String, String> map = new HashMap<String, String>();
                                        map.put("SID", hgc_list[0]);
                                        map.put("SUBTYPE", hgc_list[1]);
                                        map.put("NETWORKTYPE", hgc_list[2]);
                                        map.put("SERVICENAME", hgc_list[3]);
                                        map.put("SERVICEATTRIBUTES", hgc_list[4]);
                                        map.put("NETWORKCODE", hgc_list[5]);
                                        map.put("MSISDN", hgc_list[6]);
                                        map.put("IMSI", hgc_list[7]);
                                        map.put("STATE", hgc_list[8]);
                                        map.put("CREATEDATE", hgc_list[9]);
                                        map.put("UPDATEDATE", hgc_list[10]);
                                        map.put("ISPARENT__", hgc_list[11]);

                                        list.add(map);
		    	            }
                                    // As with MSISDN, a name with no IMSI row counts as free for
                                    // this query.
                                    if(!imsi_found){
                                        service_name_for_return = service_name_for_return  +  service_name_list.get(i).toString() + comma;
                                        service_name_list_for_return.add(service_name_list.get(i).toString());
			    	    }
				    // Cleared per service name so a hit on one name does not suppress the
				    // absent-row case for the next.
				    imsi_found = false;

			        }//end for , imsi

                                //remove duplicate from service_name_list_for_return
                                hs2 = new HashSet();
                                hs2.addAll(service_name_list_for_return);
                                service_name_list_for_return.clear();
                                service_name_list_for_return.addAll(hs2);

                                // Joins the distinct names with a trailing comma, e.g. A and B
                                // give "A,B,".
                                for(int k = 0; k < service_name_list_for_return.size(); k++){
                                    service_name_for_return2 = service_name_for_return2 + service_name_list_for_return.get(k).toString() + comma;
                                }

                                // Strips the final comma ("A,B," becomes "A,B"). With no names the
                                // result stays "".
                                if (service_name_for_return2.length() > 0 ){
                                     service_name_for_return_final = service_name_for_return2.substring(0,service_name_for_return2.length()-1);
                                }

                                 System.out.println("service_name_for_return_final : " + service_name_for_return_final);

                                Map[] maps = list.toArray(new HashMap[list.size()]);

                                // Names are always added to service_name_for_return and
                                // service_name_list_for_return together, so this test is true
                                // exactly when at least one name was collected. Example: no name
                                // collected gives an empty status and an empty outputvar1.
                                if (service_name_for_return.length() > 0 ){
                                    context.setAttribute(outputvar0, "STATUS=0");
                                    context.setAttribute(outputvar1, service_name_for_return_final);
                                    context.setAttribute(outputvar2, maps);
                                }else{
                                    context.setAttribute(outputvar0, "");
			            context.setAttribute(outputvar1, service_name_for_return_final);
			            context.setAttribute(outputvar2, maps);
                                }

		} catch (SQLException ex) {
			Logger.getLogger(QueryValidationCreate_new.class.getName()).log(
					Level.SEVERE, null, ex);
			ex.printStackTrace();
			context.logError(ex.getMessage());
		} catch (Exception ex) {
			Logger.getLogger(QueryValidationCreate_new.class.getName()).log(
					Level.SEVERE, null, ex);
			ex.printStackTrace();
			context.logError(ex.getMessage());
		} finally {
			// Closes the last open statement and then returns the connection to the module.
			// Release happens only when a connection was obtained, so databaseModule is non-null
			// at that point.
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			} catch (Exception e) {
				System.out.println("Exception1 : " + e.toString());
			}
			if (connection != null) {
				try {
					databaseModule.releaseConnection(connection);
				} catch (Exception e) {
					System.out.println("Exception2 : " + e.toString());

				}
			}
		}
	}

}
