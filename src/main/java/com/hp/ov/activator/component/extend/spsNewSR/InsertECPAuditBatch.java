/*
 * Turns one delimited text value from the process into batched rows in AUDIT_RECORD and
 * AUDIT_RECORD_PARAMS. Each call to nodeEntered reads the value and borrows a connection from the
 * configured database module. For every record it draws fresh audit and job ids from two sequences
 * and queues one audit row and two parameter rows. Both batches are sent only after every record
 * has parsed. Errors are logged and not rethrown, and any connection obtained is handed back in
 * the finally block.
 */
package com.hp.ov.activator.component.extend.spsNewSR;

import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.component.WFProcessNode;
import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;
import com.hp.ov.activator.mwfmNLS.MsgHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class InsertECPAuditBatch extends WFProcessNode {

    /**
     * Key of the process value that holds the records. nodeEntered reads it again on every call,
     * so audit_message_structure holds only the latest input.
     */
    private String AUDIT_MESSAGE_STRUCTURE = "audit_message_structure";
    String audit_message_structure;
    
    @Override
    public void init(HashMap paramHashMap) throws WFConfigException {

        super.init(paramHashMap);
    }

    public void nodeEntered() throws WFException {
        
        PreparedStatement auditSeqStmt = null;
        PreparedStatement jobSeqStmt = null;
        PreparedStatement auditStmt = null;
        PreparedStatement auditParamsStmt = null;
        
        Connection connection = null;
        DatabaseModule databaseModule = null;
        String dbModName = getStringValue("db", "db");
        
        int rowInsert = 0;
        
        DateFormat dateFormatDMY = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date now = new Date();
        String string_date_now = dateFormatDMY.format(now);
        java.sql.Date sql_date_now = new java.sql.Date(now.getTime());
        
        boolean insert_ready = false;
        int i = 0;
        int j = 0;
        String comma = ",";
        String insert_statement_suffix = " , 0)";
        
        ArrayList<String> myList = new ArrayList<String>();
        
        String crdate = "";
        
        String sql_get_audit_sequence = "select AUDIT_ID_SEQUENCE.NEXTVAL from dual";
        String sql_get_job_sequence = "select JOBIDSEQUENCE.NEXTVAL from dual";

        // DATE_TIME is filled by sysdate in the database, which leaves eleven placeholders: 1
        // audit id, 2 host, 3 event type, 4 job id, 5 to 10 workflow name through workflow type,
        // and 11 workflow state.
        String sql_insert_audit = "INSERT INTO AUDIT_RECORD (AUDIT_ID, HOSTNAME, EVENT_TYPE, DATE_TIME, JOB_ID, WORKFLOW_NAME, STEP_NAME, MESSAGE, IDENTIFIER, ORDER_ID, WORKFLOW_TYPE, WORKFLOW_STATE) VALUES (?,?,?,sysdate,?,?,?,?,?,?,?,?)";
        String sql_insert_audit_params = "INSERT INTO AUDIT_RECORD_PARAMS (AUDIT_ID, NAME, VALUE) VALUES  (?,?,?)";

        String audit_sequence = "AUDIT_ID_SEQUENCE";
        String job_sequence = "JOBIDSEQUENCE";
        
        /*
        Get audit_message_structures
        */
        
        audit_message_structure = getStringValue(AUDIT_MESSAGE_STRUCTURE);
        
        int ii = 0;
        int jj = 0;
        String last_audit = "";
        
        insert_ready = true;

        if (insert_ready) {
            
            try {
                
                // A WFException thrown here for a missing module or connection is caught by the
                // catch (Exception) below, so it is logged and nodeEntered still returns normally.
                databaseModule = (DatabaseModule) context.getModule(dbModName);
                if (databaseModule == null) {

                    throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"), dbModName));
                }

                connection = databaseModule.getConnection();

                if (connection == null) {
                    throw new WFException(MessageFormat.format(MsgHandler.getString("641",
                            "Could not get connection from database module: {0} "), dbModName));
                }

                // This is prepared before the loop so the close at the top of each iteration
                // always has a statement to close; each record then prepares it again.
                jobSeqStmt = connection.prepareStatement(sql_get_job_sequence);
                auditStmt = connection.prepareStatement(sql_insert_audit);
                auditParamsStmt = connection.prepareStatement(sql_insert_audit_params);
                
                int audit_id_seq = 0;
                int job_id_seq = 0;
                    
                System.out.println("audit_message_structure : " + audit_message_structure);

                // Records are separated by '|'. An empty value still gives one empty record, which
                // fails at the field lookups below, so nothing is inserted; a null value makes
                // split throw, which is logged below.
                String[] sub_message = audit_message_structure.split("\\|");

                for(i=0; i< sub_message.length; i++) {
                    
                    if (auditSeqStmt != null) auditSeqStmt.close();
                    // Each record takes its own NEXTVAL from both sequences. The while loops keep
                    // the last row read, and a query on dual returns a single row.
                    auditSeqStmt = connection.prepareStatement(sql_get_audit_sequence);
                    auditSeqStmt.executeQuery();
                    
                    java.sql.ResultSet auditRs = null;
        
                    auditRs = auditSeqStmt.getResultSet();

                    while (auditRs.next()) {
                        audit_id_seq = auditRs.getInt(1);
                    }

                    jobSeqStmt.close();
                    jobSeqStmt = connection.prepareStatement(sql_get_job_sequence);
                    jobSeqStmt.executeQuery();

                    java.sql.ResultSet jobRs = null;
                    jobRs = jobSeqStmt.getResultSet();

                    while (jobRs.next()) {
                        job_id_seq = jobRs.getInt(1);
                    }

                    System.out.println("i : " + i + " sub_message : " +  sub_message[i]);
                    
                    // A record splits on commas into an event type, six workflow fields, and a
                    // field whose text before the first '!' is the workflow state. For example,
                    // 'EV,wf,st,msg,id,ord,typ,ST!a;1!b;2' gives event 'EV', placeholders 5 to 10
                    // 'wf' through 'typ', and state 'ST'. A record with fewer than eight fields
                    // throws ArrayIndexOutOfBoundsException.
                    String[] audit_record = sub_message[i].split(",");
                    
                    // Fields 1 to 6 go to placeholders 5 to 10, so ii+4 sends field 1 (workflow
                    // name) to 5 and field 6 (workflow type) to 10.
                    for(ii=1; ii<7; ii++) {
                        System.out.println("audit_record " + audit_record[ii]);
                        auditStmt.setString(ii+4, audit_record[ii]);
                    }
                    
                    //insert Audit data in batch
                    auditStmt.setInt(1, audit_id_seq) ;
                    auditStmt.setString(2, "host01.example");
                    auditStmt.setString(3, audit_record[0]);
                    auditStmt.setInt(4, job_id_seq);
                    
                    /*
                    get audit_record_params
                    */
                    
                    String[] audit_record_params_all = audit_record[7].split("\\!");
                    last_audit = audit_record_params_all[0];
                   
                    System.out.println("last_audit " + last_audit);
                    auditStmt.setString(11,last_audit);
                    
                    auditStmt.addBatch();
                    
                    // The whole record is split again, this time on '!'. Pieces 1 and 2 are
                    // 'name;value' pairs; in the example above they are 'a;1' and 'b;2', giving
                    // parameter rows (id, a, 1) and (id, b, 2). Only these two pieces are read:
                    // extra pieces are ignored, and fewer than three throws.
                    String[] audit_record_params = sub_message[i].split("\\!");
                    
                    for(j=1; j<=2; j++) {
       
                        System.out.println("j : " + j + " audit_record_params : " +  audit_record_params[j]);
                        String[] audit_record_params_sub = audit_record_params[j].split(";");
                        
                        for(jj=0; jj<2; jj++) {
                           System.out.println("jj : " + jj + " audit_record_params_sub : " +  audit_record_params_sub[jj]); 
                        }
                        
                        // Both parameter rows reuse this record's audit id, which ties them to the
                        // audit row queued just above.
                        auditParamsStmt.setInt(1,audit_id_seq);
                        auditParamsStmt.setString(2,audit_record_params_sub[0]);
                        auditParamsStmt.setString(3,audit_record_params_sub[1]);
                        auditParamsStmt.addBatch();
                        
                    }
                                        
                }

                //start insert
                auditStmt.executeBatch(); 
                // The parameter rows are sent after the audit batch. Neither batch runs if any
                // record failed to parse, so one malformed record discards the whole input, but
                // the sequence values already drawn stay used.
                auditParamsStmt.executeBatch();

            } catch (SQLException ex) {
                // SQLException and every other exception are logged three ways and swallowed, so
                // the calling process gets no exception from this node.
                Logger.getLogger(InsertECPAuditBatch.class.getName()).log(Level.SEVERE, null, ex);

                ex.printStackTrace();
                context.logError(ex.getMessage());
            } catch (Exception ex) {
                Logger.getLogger(InsertECPAuditBatch.class.getName()).log(Level.SEVERE, null, ex);

                ex.printStackTrace();
                context.logError(ex.getMessage());
            } finally {
                try {
                    if (auditSeqStmt != null) {
                        auditSeqStmt.close();
                    }
                    if (auditStmt != null) {
                        auditStmt.close();
                    }
                    if (jobSeqStmt != null) {
                        jobSeqStmt.close();
                    }
                    if (auditParamsStmt != null) {
                        auditParamsStmt.close();
                    }

                } catch (Exception e) {
                    System.out.println("Exception1 : " + e.toString());
                }
                // The release has its own try, apart from the statement closes, so an error while
                // closing a statement does not stop the connection from going back to the module.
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
}
