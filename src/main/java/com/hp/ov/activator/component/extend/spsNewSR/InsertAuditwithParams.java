/*
 * Parses one delimited audit message from the audit_message_structure parameter into any number of
 * audit records, each with optional name/value parameters, stored in AUDIT_RECORD and
 * AUDIT_RECORD_PARAMS. Records are separated by (AUDIT_REC_000); inside a record, tag pairs hold
 * the column values and (AUDIT_PAR_...) markers hold parameters. Each record takes a fresh
 * sequence key that is bound to its audit row and its parameter rows, linking them. All rows go
 * into two JDBC batches that run only after the whole message parses, audit rows first; errors are
 * logged, not thrown.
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
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InsertAuditwithParams extends WFProcessNode {

    
    /**
     * Parameter key for the message text; the cleaned copy is kept in the field below and replaced
     * on every entry.
     */
    private String AUDIT_MESSAGE_STRUCTURE = "audit_message_structure";
    String audit_message_structure;
     
  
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
        String sql_get_job_sequence      = "select JOBIDSEQUENCE.NEXTVAL from dual";
        // Each record supplies its own time as text in day-month-year, 24-hour hour:minute:second
        // form, which to_date converts on the database side; text in another form is rejected when
        // the batch runs.
        String sql_insert_audit          = "insert into audit_record (AUDIT_ID, HOSTNAME, EVENT_TYPE, DATE_TIME, JOB_ID, WORKFLOW_NAME, STEP_NAME, MESSAGE, IDENTIFIER, ORDER_ID, WORKFLOW_TYPE, WORKFLOW_STATE) values (?,?,?,to_date(?, 'DD-MM-YYYY HH24:MI:SS'),?,?,?,?,?,?,?,?)";
        // Every parameter row repeats its record's AUDIT_ID.
        String sql_insert_audit_params   = "INSERT INTO AUDIT_RECORD_PARAMS (AUDIT_ID, NAME, VALUE) VALUES  (?,?,?)";
        String audit_sequence = "AUDIT_ID_SEQUENCE";
        
        // Newlines are removed because . in the tag patterns does not match line terminators, so a
        // value spanning lines would not be found; the next call strips backspace characters. If
        // the lookup gives null, replace throws outside the try below, so that error is not caught
        // in this method.
        audit_message_structure = getStringValue(AUDIT_MESSAGE_STRUCTURE).replace("\n", "");
        audit_message_structure = audit_message_structure.replaceAll("\b", "");
        System.out.println("== incoming audit_message_structure : " + audit_message_structure );
        
        int ii=0,jj=0;
        int i_plus=0;
        int k=0;
        int i_par1=0;
        int i_par2=0;
        String tmp_str = "";
        String tmp_str2 = "";
        int jjj=1;
        String hostname     = null;
        String eventtype    = null;
        String datetime     = null;
        String jobid        = null;
        String workflow_name = null;
        String step_name    = null;
        String message      = null;
        String identifier   = null;
        String order_id     = null;
        String workflow_type = null;
        String workflow_state = null;

        String[] audit_par_name     = new String[5]; 
        String[] audit_par_value    = new String[5]; 
        String[] audit_par_values   = new String[5]; 
        
        insert_ready = true;
        
        if (!insert_ready) return;
       
        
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
            // The audit and parameter inserts are prepared once and reused for every record
            // through batching.
            pstmt2    = connection.prepareStatement(sql_insert_audit_params);
            
            
            /** Audit Record structure is a set of audit records separated by (AUDIT_REC_000)
             *
             */
 

                int audit_id_seq = 0;
                int job_id_seq = 0;
 
                // Text before the first separator lands at index 0 and is ignored, since the loop
                // starts at 1: "hdr(AUDIT_REC_000)A(AUDIT_REC_000)B" splits into ["hdr","A","B"]
                // and stores records A and B. A message with no separator gives one element, so
                // nothing is inserted.
                String[] audit_record_and_param = audit_message_structure.split("\\(AUDIT_REC_000\\)");
                
 
        		for (i=1; i<audit_record_and_param.length; i++) {
                    
                    
                    //prepare audit id from the sequence (auto increment)
                    pstmt0.close();
                    // Each record gets its own next sequence value; if the query returned no row
                    // the key would stay at the previous record's value.
                    pstmt0 = connection.prepareStatement(sql_get_audit_sequence);
                    pstmt0.executeQuery();
                    ResultSet rs = null;
                    rs  =   pstmt0.getResultSet(); 
                    while(rs.next()) {
                        audit_id_seq = rs.getInt(1);
                    }
                    
                    
                    i_plus++;
                    // A field that this record does not carry is null, not the previous record's.
                    hostname = eventtype = datetime = jobid = workflow_name = step_name = message = identifier = order_id = workflow_type = workflow_state = null;
                    
                    //prepare statement (AUDIT RECORD)
                    Pattern pattern = Pattern.compile("\\(AUDIT_REC_S01\\)(.*?)\\(AUDIT_REC_E01\\)");
                    // Tags 01 to 11 map in order to host name, event type, date time, job id,
                    // workflow name, step name, message, identifier, order id, workflow type and
                    // workflow state. Each value is the shortest text between its start and end
                    // tag; since the while loop keeps overwriting, a pair that appears twice in a
                    // record yields its last occurrence, and an absent pair leaves the field null.
                    Matcher matcher = pattern.matcher(audit_record_and_param[i]);
                    while(matcher.find()) {
                        hostname = matcher.group(1);
                    }
                    pattern = Pattern.compile("\\(AUDIT_REC_S02\\)(.*?)\\(AUDIT_REC_E02\\)");
                    matcher = pattern.matcher(audit_record_and_param[i]);
                    while(matcher.find()) {
                        eventtype = matcher.group(1);
                    }
                    
                    pattern = Pattern.compile("\\(AUDIT_REC_S03\\)(.*?)\\(AUDIT_REC_E03\\)");
                    matcher = pattern.matcher(audit_record_and_param[i]);
                    while(matcher.find()) {
                        datetime = matcher.group(1);
                    }                    
                    
                    pattern = Pattern.compile("\\(AUDIT_REC_S04\\)(.*?)\\(AUDIT_REC_E04\\)");
                    matcher = pattern.matcher(audit_record_and_param[i]);
                    while(matcher.find()) {
                        jobid = matcher.group(1);
                    }                     
                    
                    pattern = Pattern.compile("\\(AUDIT_REC_S05\\)(.*?)\\(AUDIT_REC_E05\\)");
                    matcher = pattern.matcher(audit_record_and_param[i]);
                    while(matcher.find()) {
                        workflow_name = matcher.group(1);
                    }                     
                    
                    pattern = Pattern.compile("\\(AUDIT_REC_S06\\)(.*?)\\(AUDIT_REC_E06\\)");
                    matcher = pattern.matcher(audit_record_and_param[i]);
                    while(matcher.find()) {
                        step_name = matcher.group(1);
                    }                     
                    
                    pattern = Pattern.compile("\\(AUDIT_REC_S07\\)(.*?)\\(AUDIT_REC_E07\\)");
                    matcher = pattern.matcher(audit_record_and_param[i]);
                    while(matcher.find()) {
                        message = matcher.group(1);
                    }                                           

                    pattern = Pattern.compile("\\(AUDIT_REC_S08\\)(.*?)\\(AUDIT_REC_E08\\)");
                    matcher = pattern.matcher(audit_record_and_param[i]);
                    while(matcher.find()) {
                        identifier = matcher.group(1);
                    }                                           

                    pattern = Pattern.compile("\\(AUDIT_REC_S09\\)(.*?)\\(AUDIT_REC_E09\\)");
                    matcher = pattern.matcher(audit_record_and_param[i]);
                    while(matcher.find()) {
                        order_id = matcher.group(1);
                    }                                           

                    pattern = Pattern.compile("\\(AUDIT_REC_S10\\)(.*?)\\(AUDIT_REC_E10\\)");
                    matcher = pattern.matcher(audit_record_and_param[i]);
                    while(matcher.find()) {
                        workflow_type = matcher.group(1);
                    }                                           

                    pattern = Pattern.compile("\\(AUDIT_REC_S11\\)(.*?)\\(AUDIT_REC_E11\\)");
                    matcher = pattern.matcher(audit_record_and_param[i]);
                    while(matcher.find()) {
                        workflow_state = matcher.group(1);
                    }                                           

                                                            
                      
                      
                      
                    // Slot 1 is the record's sequence key and slot 4 the text date, following the
                    // insert's column list.
                    pstmt.setInt(1, audit_id_seq);
                    pstmt.setString(2, hostname);
                    pstmt.setString(3, eventtype);
                    pstmt.setString(4, datetime);
                    // jobid must parse as an integer; a record without the 04 tags gives null
                    // here, and the NumberFormatException aborts the whole message before either
                    // batch runs.
                    pstmt.setInt(5, Integer.parseInt(jobid));
                    pstmt.setString(6, workflow_name);
                    pstmt.setString(7, step_name);
                    pstmt.setString(8, message);
                    pstmt.setString(9, identifier);
                    pstmt.setString(10, order_id);
                    pstmt.setString(11, workflow_type);
                    pstmt.setString(12, workflow_state);                    
                    
                    // Queued only: nothing reaches the table until executeBatch after the loop.
                    pstmt.addBatch();
                    
                    // Parameter groups are separated by (AUDIT_PAR_000); piece 0 also holds the
                    // record's own field tags, and a piece with no (AUDIT_PAR_E02) adds no
                    // parameter row.
                    String[] audit_record_param = audit_record_and_param[i].split("\\(AUDIT_PAR_000\\)");
                    
                    
                    for (j=0; j<audit_record_param.length; j++) {
                        System.out.println("audit_record_param : " + audit_record_param[j]);
                        
                        // Splitting on (AUDIT_PAR_E02) gives one piece per name/value pair, and the
                        // limit -1 keeps the trailing piece after the last (AUDIT_PAR_E02), which the
                        // loop skips. So every pair closed by (AUDIT_PAR_E02) is inserted.
                        String[] tmp_str_array = audit_record_param[j].split("\\(AUDIT_PAR_E02\\)", -1);
                        
                        for (jj=0; jj<tmp_str_array.length-1; jj++) {
                            // Rewriting the middle markers lets one split yield name and value:
                            // "(AUDIT_PAR_S01)imsi(AUDIT_PAR_E01)(AUDIT_PAR_S02)123" becomes
                            // "(AUDIT_PAR_S01)imsi(AUDIT_PAR_S01)123", which splits to ["",
                            // "imsi", "123"], giving name imsi and value 123.
                            tmp_str2 = tmp_str_array[jj].replace("(AUDIT_PAR_E01)(AUDIT_PAR_S02)", "(AUDIT_PAR_S01)");
                            System.out.println("tmp_str2 jj : " + tmp_str2);
                        
                            String[] audit_par_array = tmp_str2.split("\\(AUDIT_PAR_S01\\)");
                                             
                            // A pair lacking either marker splits into fewer than three pieces, so
                            // reading index 2 throws; the general catch logs it and neither batch
                            // runs.
                            System.out.println("== insert audit_par : " + Integer.toString(audit_id_seq) + ", name: " + audit_par_array[1] + " , value " + audit_par_array[2]);
                            

                            // The key of the record queued just above links this parameter to it.
                            pstmt2.setInt(1, audit_id_seq);
                            pstmt2.setString(2, audit_par_array[1]);
                            pstmt2.setString(3, audit_par_array[2]);
                            pstmt2.addBatch();   
                        }
                    }
                }

                // Audit rows are sent before parameter rows, so parameters follow their records;
                // if the first batch throws, the second is skipped.
                pstmt.executeBatch();
                pstmt2.executeBatch(); 
            
            
        }         
          
        catch (SQLException ex) {
            Logger.getLogger(InsertAuditwithParamsEncrypt.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            context.logError(ex.getMessage());
        } 
        catch (Exception ex) {
            Logger.getLogger(InsertAuditwithParamsEncrypt.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            context.logError(ex.getMessage());
        }         
        finally {
            try {
                // Each of the three statements is closed before the connection is handed back.
                if (pstmt0 != null) pstmt0.close();
                if (pstmt != null) pstmt.close();
                if (pstmt2 != null) pstmt2.close();
              } catch (Exception e)  {
                System.out.println("Exception1 : "  + e.toString()); 
	        }
            // A non-null connection means the module was found, since the connection came from it.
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
