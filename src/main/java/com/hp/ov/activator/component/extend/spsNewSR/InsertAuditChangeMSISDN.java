/*
 * Records one audit entry in AUDIT_RECORD for a step of the Change MSISDN workflow. nodeEntered
 * collects eight workflow values, takes a connection from the configured DatabaseModule, reads the
 * next AUDIT_ID_SEQUENCE value, then inserts it together with the local host name, the collected
 * values and a fixed workflow name, with DATE_TIME set by the database's sysdate. Errors go to the
 * logger and context.logError instead of propagating. The finally block closes both prepared
 * statements and gives the connection back to the module.
 */
package com.hp.ov.activator.component.extend.spsNewSR;

import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.component.WFProcessNode;
import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;
import com.hp.ov.activator.mwfmNLS.MsgHandler;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;

public class InsertAuditChangeMSISDN extends WFProcessNode {

    private String AUDIT_MESSAGE_STRUCTURE = "audit_message_structure";
    String audit_message_structure;

    private String EVENT_TYPE = "event_type";
    private String IDENTIFIER = "identifier";
    private String JOB_ID = "job_id";
    private String MESSAGE = "message";
    private String ORDER_ID = "order_id";
    private String STATE = "state";
    private String STEP_NAME = "step_name";
    private String TYPE = "type";
    /**
     * Reassigned from the workflow on each nodeEntered call using the names in the constants
     * above, then bound into the insert.
     */
    String event_type;
    String identifier;
    String job_id;
    String message;
    String order_id;
    String state;
    String step_name;
    String type;

    public void init(HashMap paramHashMap) throws WFConfigException {
        super.init(paramHashMap);
    }

    public void nodeEntered() throws WFException {

        // Start as null so the finally block can skip closing any statement that was never
        // prepared.
        PreparedStatement pstmt0 = null;
        PreparedStatement pstmt1 = null;
        PreparedStatement pstmt = null;
        PreparedStatement pstmt2 = null;
        Connection connection = null;
        DatabaseModule localDatabaseModule = null;
        String dbModName = getStringValue("db", "db");

        int rowInsert = 0;      
        DateFormat dateFormatDMY = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date now = new Date();
        String string_date_now = dateFormatDMY.format(now);
        java.sql.Date sqlDate = new java.sql.Date(now.getTime());

        boolean insert_ready = false;
        int i = 0;
        int j = 0;

        String comma = ",";
        String insert_statement_suffix = " , 0)";

        ArrayList listSearch = new ArrayList();
        String crdate = "";
        
        String sql_get_audit_sequence = "select AUDIT_ID_SEQUENCE.NEXTVAL from dual";
        // Twelve columns but eleven placeholders, since DATE_TIME takes sysdate; parameter 4
        // therefore fills JOB_ID, and 10 and 11 fill WORKFLOW_TYPE and WORKFLOW_STATE.
        String sql_insert_audit = "INSERT INTO AUDIT_RECORD (AUDIT_ID, HOSTNAME, EVENT_TYPE, DATE_TIME, JOB_ID, WORKFLOW_NAME, STEP_NAME, MESSAGE, IDENTIFIER, ORDER_ID, WORKFLOW_TYPE, WORKFLOW_STATE) VALUES (?,?,?,sysdate,?,?,?,?,?,?,?,?)";
        String audit_sequence = "AUDIT_ID_SEQUENCE";
        String job_sequence = "JOBIDSEQUENCE";

        event_type = getStringValue(EVENT_TYPE);
        identifier = getStringValue(IDENTIFIER);
        job_id = getStringValue(JOB_ID);
        message = getStringValue(MESSAGE);
        order_id = getStringValue(ORDER_ID);
        state = getStringValue(STATE);
        step_name = getStringValue(STEP_NAME);
        type = getStringValue(TYPE);

        System.out.println("Audit Change IMSI : " + event_type + " - " + identifier + " - " + job_id + " - " + message + " - " + order_id + " - " + state + " - " + step_name + " - " + type);
        
        int ii = 0;
        int jj = 0;
        String last_audit = "";

        insert_ready = true;

        // Always entered, because insert_ready is assigned true immediately before this test.
        if (insert_ready) {

            try {

                localDatabaseModule = (DatabaseModule) context.getModule(dbModName);
                if (localDatabaseModule == null) {
                    // Raised within the try, so the generic catch logs it and nodeEntered returns
                    // without writing anything.
                    throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"), new Object[]{dbModName}));
                }

                connection = localDatabaseModule.getConnection();
                if (connection == null) {
                    throw new WFException(MessageFormat.format(MsgHandler.getString("641", "Could not get connection from database module: {0} "), new Object[]{dbModName}));
                }

                pstmt0 = connection.prepareStatement(sql_get_audit_sequence);
                pstmt = connection.prepareStatement(sql_insert_audit);

                int audit_id_seq = 0;
                int job_id_seq = 0;

                pstmt0.executeQuery();
          
                ResultSet rs = null;
                rs = pstmt0.getResultSet();

                // The id comes from the last row read; dual yields a single row, and an empty
                // result would leave 0 as the AUDIT_ID.
                while (rs.next()) {
                    audit_id_seq = rs.getInt(1);
                }
               
                pstmt.setInt(1, audit_id_seq);
                // If the local host cannot be resolved, the error is logged and HOSTNAME is
                // written as null.
                try {
                    InetAddress inetAddress = null;
                    inetAddress = InetAddress.getLocalHost();
                    String hostname = inetAddress.getHostName();
                    String ipaddress = inetAddress.toString();

                    pstmt.setString(2, hostname);
                } catch (UnknownHostException ex) {
                    java.util.logging.Logger.getLogger(InsertAuditChangeMSISDN.class.getName()).log(Level.SEVERE, null, ex);
                    pstmt.setString(2, null);
                }
                pstmt.setString(3, event_type);
                // job_id has to parse as an int, e.g. "57" binds 57; null or text such as "abc"
                // throws NumberFormatException, caught and logged below, and the insert never
                // runs.
                pstmt.setInt(4, Integer.parseInt(job_id));
                // Fixed workflow name separating these audit rows from the Change IMSI node's
                // rows.
                pstmt.setString(5, "Change_MSISDN_Service_Workflow_Manager");
                pstmt.setString(6, step_name);
                pstmt.setString(7, message);
                pstmt.setString(8, identifier);
                pstmt.setString(9, order_id);
                pstmt.setString(10, type);
                pstmt.setString(11,state);
                pstmt.execute();
            } catch (SQLException ex) {
                java.util.logging.Logger.getLogger(InsertECPAuditBatch.class.getName()).log(Level.SEVERE, null, ex);
                ex.printStackTrace();
                context.logError(ex.getMessage());
            } catch (Exception ex) {
                java.util.logging.Logger.getLogger(InsertECPAuditBatch.class.getName()).log(Level.SEVERE, null, ex);
                ex.printStackTrace();
                context.logError(ex.getMessage());
            } finally {
                // A failure while closing is printed only; the connection is still released below.
                try {
                    if (pstmt0 != null) {
                        pstmt0.close();
                    }
                    if (pstmt != null) {
                        pstmt.close();
                    }

                } catch (Exception e) {
                    System.out.println("Exception1 : " + e.toString());
                }

                // A non-null connection implies the module lookup succeeded, so
                // localDatabaseModule can be used for releaseConnection.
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

}
