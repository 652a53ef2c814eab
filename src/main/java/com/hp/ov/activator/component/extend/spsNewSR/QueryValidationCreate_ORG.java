/*
 * Runs as a workflow node that checks whether an order's IMSI and MSISDN are free before a
 * subscription is created, by querying the hgc_subscription table once by MSISDN and once by IMSI.
 * The order descriptor is read from the workflow variable configured under "variable0", and a JDBC
 * connection is borrowed from the database module named by the "db" parameter. Row states from
 * both queries decide the outcome. The node writes a status string to the context attribute named
 * by outputvar0 and the IMSI rows, or an empty list, to the attribute named by outputvar1. The
 * statement and connection are released in the finally block.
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
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryValidationCreate_ORG extends WFProcessNode {

	/**
	 * Keys into the node configuration. Their values are the names of the workflow variables to
	 * read from or write to, not the data itself.
	 */
	private String VARIABLE0 = "variable0";
        private String OUTPUTVAR0 = "outputvar0";
        private String OUTPUTVAR1 = "outputvar1";

	String variable0;
	String outputvar0;
	String outputvar1;

	HashMap<String, String> suborder_hashmap = new HashMap<String, String>();
	Map suborder_map = new HashMap();
	HashMap map = new HashMap();
	List<Map<String, String>> order_list = new ArrayList<Map<String, String>>();

	@Override
	public void init(HashMap paramHashMap) throws WFConfigException {
		super.init(paramHashMap);
	}

	/**
	 * Runs the MSISDN query, then the IMSI query, on one borrowed connection, and publishes the
	 * result to the context. Errors are logged and not rethrown, so the node returns normally even
	 * when the queries fail.
	 */
	public void nodeEntered() throws WFException {
		PreparedStatement pstmt = null;
		Connection connection = null;
		DatabaseModule databaseModule = null;
		// Module name comes from the node's "db" parameter and falls back to "db" when it is not
		// set.
		String dbModName = getStringValue("db", "db");

		String nms_service = null;
		String nms_status = null;
		String status = null;
		String parent_order = null;
		String job_id = null;
		String priority = null;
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

		int i = 0;
		ArrayList<String[]> suborder_arraylist = new ArrayList<String[]>();

		//get variable name from application UI
		outputvar0 = (String) config.get(OUTPUTVAR0);
		outputvar1 = (String) config.get(OUTPUTVAR1);
		//SQL templates for queries by IMSI and MSISDN

		String sql_select_imsi = "select * from hgc_subscription where imsi = ?";
		String sql_select_msisdn = "select state, imsi from hgc_subscription where msisdn = ?";

		// This runs before the try block, so a failing cast or lookup here is not caught by the
		// handlers below.
		OrderDescriptor parentOrder = (OrderDescriptor) getVariableOrConstant(VARIABLE0);
		ParentOrder order = new ParentOrder();
		imsi = parentOrder.getImsi();
		msisdn = parentOrder.getMsisdn();

                System.out.println("############ start QueryQueryValidationCreate #################");
		System.out.println("imsi: " + imsi + " ; msisdn: " + msisdn);

		try {
			databaseModule = (DatabaseModule) context
					.getModule(dbModName);
			// 640 and 641 are message keys; the quoted text is the fallback used when no localized
			// message exists.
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

                        System.out.println("1.start Query by msisdn: " + msisdn);

			pstmt = connection.prepareStatement(sql_select_msisdn);
			pstmt.setString(1, msisdn);
			pstmt.executeQuery();
			ResultSet rs2 = null;
                        rs2 = pstmt.getResultSet();

                        // Each row overwrites msisdn_state and query_imsi, so the error text names
                        // the IMSI of the last failing row only.
                        while (rs2.next()) {
                            msisdn_state = rs2.getInt("state");
                            query_imsi = rs2.getString("imsi");

                            // States 1 and 2 mark a failure. States 9 and 3 set the partial flag.
                            // Any other state is only printed. Example: two rows with states 1 and
                            // 3 give query_result=false and msisdn_partial_success=true.
                            if (msisdn_state == 1 || msisdn_state == 2){
                                query_result = false;
                                error_detail = "STATUS=4, Description=MSISDN: " + msisdn + " has been assigned to IMSI: " + query_imsi;
                            }else if(msisdn_state == 9 || msisdn_state == 3){
                                msisdn_partial_success = true;
                            }else{
                                System.out.println("Error state");
                            }
			}

                        System.out.println("2.start Query by IMSI: " + imsi);
                        // The MSISDN statement is closed before the IMSI statement is prepared, so
                        // only one statement is open at a time.
                        pstmt.clearParameters();
                        pstmt.close();
			pstmt = connection.prepareStatement(sql_select_imsi);
			pstmt.setString(1, imsi);
			pstmt.executeQuery();
			ResultSet rs = null;
			rs = pstmt.getResultSet();

                        List<Map<String, String>> list = new ArrayList<Map<String, String>>();

			// Every IMSI row is copied into a column-name map, whatever its state, before the
			// state is checked.
			while (rs.next()) {
                            imsi_state = rs.getInt("state");
                            query_msisdn = rs.getString("msisdn");

				//suborder list result
				String[] hgc_list = new String[] { rs.getString("SID"),
						rs.getString("SUBTYPE"),
						rs.getString("NETWORKTYPE"),
						rs.getString("SERVICENAME"),
						rs.getString("SERVICEATTRIBUTES"),
						rs.getString("NETWORKCODE"),
						rs.getString("MSISDN"),
						rs.getString("IMSI"),
						rs.getString("STATE"),
						rs.getString("CREATEDATE"),
						rs.getString("UPDATEDATE"),
						rs.getString("ISPARENT__") };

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

                            // This runs after the MSISDN loop, so a failing IMSI row replaces any
                            // MSISDN error text.
                            if (imsi_state == 1 || imsi_state == 2){
                                query_result = false;
                                error_detail = "STATUS=4, Description=IMSI: " + imsi + " has been assigned to MSISDN: " + query_msisdn;
                            }else if(imsi_state == 9 || imsi_state == 3){
                                imsi_partial_success = true;
                            }else{
                                System.out.println("unknow State ");
                            }

			}

			// Keeps row order; the array is empty when the IMSI query returns no rows.
			Map[] maps = list.toArray(new HashMap[list.size()]);

                        System.out.println("query_result:" + query_result +  " ,msisdn_partial_success: " + msisdn_partial_success +  " ,imsi_partial_success: " + imsi_partial_success);
                        // An error is reported only when some row had state 1 or 2 and no row in
                        // either query had state 3 or 9. Example: an MSISDN row in state 2 plus an
                        // IMSI row in state 9 still gives STATUS=0. No rows at all also gives
                        // STATUS=0, because query_result stays true.
                        if(!query_result && !msisdn_partial_success && !imsi_partial_success){
                            context.setAttribute(outputvar0, "");
			    context.setAttribute(outputvar0, error_detail);
			    // suborder_arraylist is never filled in this method, so outputvar1 receives an
			    // empty list here.
			    context.setAttribute(outputvar1, suborder_arraylist);
                        }else{
                            context.setAttribute(outputvar0, "STATUS=0");
                            // The IMSI rows are published only when an IMSI row had state 3 or 9.
                            // If only the MSISDN query had such a row, outputvar1 gets the empty
                            // list.
                            if(imsi_partial_success){
                                context.setAttribute(outputvar1, maps);
                            }else{
                                context.setAttribute(outputvar1, suborder_arraylist);
                            }
                        }

		} catch (SQLException ex) {
			Logger.getLogger(QueryValidationCreate_ORG.class.getName()).log(
					Level.SEVERE, null, ex);
			ex.printStackTrace();
			context.logError(ex.getMessage());
		} catch (Exception ex) {
			Logger.getLogger(QueryValidationCreate_ORG.class.getName()).log(
					Level.SEVERE, null, ex);
			ex.printStackTrace();
			context.logError(ex.getMessage());
		} finally {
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
