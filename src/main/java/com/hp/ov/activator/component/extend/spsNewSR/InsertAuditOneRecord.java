/*
 * Writes a single audit row each time the workflow enters this node. Nine node parameters are read
 * into instance fields, the next value of a database sequence becomes the row key, and the local
 * host name, the parameters and the database clock fill the remaining AUDIT_RECORD columns through
 * one prepared insert. The connection is borrowed from a workflow database module and is given
 * back, with both statements closed, in the finally block whatever happens. Errors are logged
 * rather than thrown, so the workflow carries on after a failed insert.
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
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InsertAuditOneRecord extends WFProcessNode {

    
    private String AUDIT_MESSAGE_STRUCTURE = "audit_message_structure";
    String audit_message_structure;
    
    /**
     * Parameter keys; each is looked up once per node entry to fill the matching value field
     * below.
     */
    private String EVENT_TYPE      = "event_type";
    private String IDENTIFIER      = "identifier";
    private String JOB_ID          = "job_id";
    private String MESSAGE         = "message";
    private String ORDER_ID        = "order_id";
    private String STATE           = "state";
    private String STEP_NAME       = "step_name";
    private String TYPE            = "type";
    private String WF_NAME         = "wf_name";

    /**
     * Overwritten at the start of every entry, so values from an earlier entry never reach the
     * insert.
     */
    String event_type;
    String identifier;
    String job_id;
    String message;
    String order_id;
    String state;
    String step_name;
    String type;
    String wf_name;
    
    
     
  
    @Override
    public void init(HashMap params) throws WFConfigException {
        super.init(params);
    }
    
    public void nodeEntered() throws WFException {

        PreparedStatement pstmt0         = null;
        PreparedStatement pstmt1         = null;
        PreparedStatement pstmt          = null;
        PreparedStatement pstmt2         = null;
        Connection        connection     = null;
        DatabaseModule    databaseModule = null;
        String            dbModName      =  getStringValue("db", "db");
        int               rowInsert      = 0;
        
        DateFormat dateFormatDMY = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        java.util.Date now = new java.util.Date();
        String    Date_DMY = dateFormatDMY.format(now);
        java.sql.Date sqlDate = new java.sql.Date(now.getTime());
        boolean insert_ready = false;        
        
        int i=0,j=0;
        String  comma = ",";
        String insert_statement_suffix = " , 0)";
        ArrayList<String> key_list = new ArrayList<String>();
        String crdate = "";
        
        String sql_get_audit_sequence    = "select AUDIT_ID_SEQUENCE.NEXTVAL from dual";
        // The row time comes from sysdate, the database server's clock, not the JVM's; the eleven
        // placeholders bind in order AUDIT_ID, HOSTNAME, EVENT_TYPE, then JOB_ID through
        // WORKFLOW_STATE.
        String sql_insert_audit          = "INSERT INTO AUDIT_RECORD (AUDIT_ID, HOSTNAME, EVENT_TYPE, DATE_TIME, JOB_ID, WORKFLOW_NAME, STEP_NAME, MESSAGE, IDENTIFIER, ORDER_ID, WORKFLOW_TYPE, WORKFLOW_STATE) VALUES (?,?,?,sysdate,?,?,?,?,?,?,?,?)";
        String audit_sequence = "AUDIT_ID_SEQUENCE";
        String job_sequence = "JOBIDSEQUENCE";
        
        event_type          = getStringValue(EVENT_TYPE);  
        identifier          = getStringValue(IDENTIFIER);  
        job_id              = getStringValue(JOB_ID);  
        message             = getStringValue(MESSAGE);  
        order_id            = getStringValue(ORDER_ID); 
        state               = getStringValue(STATE); 
        step_name           = getStringValue(STEP_NAME);  
        type                = getStringValue(TYPE);  
        wf_name             = getStringValue(WF_NAME);         
        
        System.out.println("Audit Change IMSI : " + event_type + " - "  + identifier + " - "  + job_id + " - "  + message + " - "  
                                                  + order_id + " - "  + state + " - "  + step_name + " - "  + type  ) ;
        
        int ii=0,jj=0;
        String last_audit = "";
        
        insert_ready = true;
        
        if (!insert_ready) return;
       
        
        // The WFException thrown when the module or its connection is missing is caught by the
        // general catch below like any other failure, so nodeEntered still returns normally and no
        // row is written.
        try {
            databaseModule = (DatabaseModule) context.getModule(dbModName);
            if (databaseModule == null) {
                throw new WFException(
                        MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"),dbModName));
            }
            
            connection = databaseModule.getConnection();
            if (connection == null) {
                throw new WFException(
                MessageFormat.format(MsgHandler.getString("641", "Could not get connection from database module: {0} "),dbModName));
            }               
            
            pstmt0   = connection.prepareStatement(sql_get_audit_sequence);
            pstmt    = connection.prepareStatement(sql_insert_audit);
            
            
 

                int audit_id_seq = 0;
                int job_id_seq = 0;
 
                //prepare audit id from the sequence (auto increment)
                pstmt0.close();
                // The query yields the next sequence value as the audit key; the loop keeps the
                // last row read, so the key would stay 0 if no row came back.
                pstmt0 = connection.prepareStatement(sql_get_audit_sequence);
                pstmt0.executeQuery();
                ResultSet rs = null;
                rs  =   pstmt0.getResultSet(); 
                while(rs.next()) {
                    audit_id_seq = rs.getInt(1);
                }
                                
                //prepare statement (AUDIT RECORD)
                pstmt.setInt(1, audit_id_seq);

                try {
        	    // A failed host name lookup does not stop the insert: it is logged and HOSTNAME is
        	    // bound as null.
        	    InetAddress inetAddress = InetAddress.getLocalHost();
		    String hostname = inetAddress.getHostName();
	            pstmt.setString(2, hostname);
		} catch (UnknownHostException ex) {
		    Logger.getLogger(InsertAuditOneRecord.class.getName()).log(Level.SEVERE, null, ex);
		    pstmt.setString(2, null);

		}
                
                pstmt.setString(3, event_type);

                // job_id must be a decimal integer: "42" binds 42, while null, an empty string or
                // "4a" throws NumberFormatException, which the general catch logs, leaving no row
                // written.
                pstmt.setInt(4, Integer.parseInt(job_id));

                pstmt.setString(5, wf_name);
                pstmt.setString(6, step_name);
                pstmt.setString(7, message);
                pstmt.setString(8, identifier);
                pstmt.setString(9, order_id);
                pstmt.setString(10, type);
                pstmt.setString(11, state);
                                
                pstmt.execute();
                
            
            
        }         
          
        catch (SQLException ex) {
            Logger.getLogger(InsertECPAuditBatch.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            context.logError(ex.getMessage());
        } 
        catch (Exception ex) {
            Logger.getLogger(InsertECPAuditBatch.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            context.logError(ex.getMessage());
        }         
        finally {
            try {
                // Statements are closed before their connection is handed back to the module.
                if (pstmt0 != null) pstmt0.close();
                if (pstmt != null) pstmt.close();
                          } catch (Exception e)  {
                System.out.println("Exception1 : "  + e.toString()); 
	        }
            // A non-null connection means databaseModule was found, since the connection came from
            // it, so the release call never runs on a null module.
            if (connection != null) {
                try {
                    databaseModule.releaseConnection(connection);
	            } catch (Exception e) {
                    System.out.println("Exception2 : "  + e.toString()); 
                }
            }
        } 
    }    
}
