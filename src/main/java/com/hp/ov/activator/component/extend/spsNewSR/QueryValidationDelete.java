/*
 * Checks whether an IMSI and MSISDN pair, taken from the order descriptor in variable0, has a
 * subscription row in state 1 or 2, and reports the outcome to the workflow context. The
 * connection comes from the database module named by the "db" config value (default "db"). The
 * result goes to the attribute named by outputvar0, and an empty list goes to outputvar1. Errors
 * are logged rather than rethrown. In that case neither attribute is written, and the node returns
 * normally.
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

public class QueryValidationDelete extends WFProcessNode {

    private String VARIABLE0 ="variable0";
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
    public void init(HashMap paramHashMap)
            throws WFConfigException {
        super.init(paramHashMap);
    }
    @Override
    @SuppressWarnings("empty-statement")
    public void nodeEntered()
            throws WFException {
        PreparedStatement pstmt = null;
        Connection connection = null;

        DatabaseModule localDatabaseModule = null;
        String dbModName = getStringValue("db", "db");
        ArrayList<String[]> suborder_arraylist = new ArrayList<String[]>();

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
        boolean query_result = false;

        int rowCount = 0;
        // The config values are attribute names, not values: outputvar0 and outputvar1 name the
        // context attributes that this node writes.
        outputvar0 = ((String) this.config.get(OUTPUTVAR0));
        outputvar1 = ((String) this.config.get(OUTPUTVAR1));

        // The state filter lives in SQL, so every returned row already has state 1 or 2.
        String sql_select_imsi = "select state from hgc_subscription where imsi = ? and msisdn = ? and state in (1,2)";

        // variable0 must resolve to an OrderDescriptor; IMSI and MSISDN are read from it before
        // the try block, so a failure here escapes the catch-and-log handling below.
        OrderDescriptor parentOrder = (OrderDescriptor) getVariableOrConstant(this.VARIABLE0);
        ParentOrder parentOrder_topdown = new ParentOrder();
        imsi = parentOrder.getImsi();
        msisdn = parentOrder.getMsisdn();

        System.out.println("############ start QueryQueryValidationCreate #################");
        System.out.println("imsi: " + imsi +" ; " + "msisdn: " + msisdn );

        try {
            localDatabaseModule = (DatabaseModule) this.context.getModule(dbModName);
            // This WFException is thrown inside the try, so the generic catch below logs it
            // instead of letting it leave the node.
            if (localDatabaseModule == null) {
                throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"), new Object[]{dbModName}));
            }

            connection = localDatabaseModule.getConnection();
            if (connection == null) {
                throw new WFException(MessageFormat.format(MsgHandler.getString("641", "Could not get connection from database module: {0} "), new Object[]{dbModName}));
            }

            pstmt = connection.prepareStatement(sql_select_imsi);
            pstmt.setString(1, imsi);
            pstmt.setString(2, msisdn);
            // The ResultSet returned here is discarded; the rows are read through getResultSet,
            // which returns the set from this same execution.
            pstmt.executeQuery();
            ResultSet rs = null;
            rs = pstmt.getResultSet();

            // Any returned row sets query_result. For example, one row with state 2 yields
            // "STATUS=0", and no rows yields the STATUS=4 description.
            while (rs.next()) {
                System.out.println("found IMSI: "+imsi+" "+"and MSISDN: "+msisdn);
                imsi_state = rs.getInt("state");
                if (imsi_state == 1 || imsi_state == 2) {
                    query_result = true;
                }

            }

            if (!(query_result)) {
                // Example: IMSI 111 and MSISDN 222 with no matching row give "STATUS=4,
                // Description=IMSI: 111 has not been assigned to MSISDN: 222".
                error_detail = "STATUS=4"+", "+"Description=IMSI: "+imsi+" has not been assigned to MSISDN: "+msisdn;

            }
            System.out.println("query_result: "+query_result);
            if (query_result) {
                this.context.setAttribute(this.outputvar0, "STATUS=0");
            } else {

                this.context.setAttribute(this.outputvar0, "");
                this.context.setAttribute(this.outputvar0, error_detail);
            }

            // Nothing in this method adds to suborder_arraylist, so outputvar1 receives an empty
            // list on every successful run.
            this.context.setAttribute(this.outputvar1, suborder_arraylist);

        } catch (SQLException ex) {
            // Both catch blocks log to java.util.logging, stderr and the workflow context; control
            // then continues to the cleanup in finally.
            Logger.getLogger(QueryValidationDelete.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            this.context.logError(ex.getMessage());
        } catch (Exception ex) {
            Logger.getLogger(QueryValidationDelete.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            this.context.logError(ex.getMessage());
        } finally {
            // The statement is closed before the connection goes back to the module. Each step has
            // its own try, so a failed close still lets the release run.
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                System.out.println("Exception1 : " + e.toString());
            }

            // A non-null connection implies that localDatabaseModule was found, because the
            // connection was obtained from it.
            if (connection != null) {
                try {
                    localDatabaseModule.releaseConnection(connection);
                } catch (Exception e) {
                    System.out.println("Exception2 : " + e.toString());
                }
            }
        }

    }
}
