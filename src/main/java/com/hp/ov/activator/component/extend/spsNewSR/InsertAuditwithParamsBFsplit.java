/*
 * Workflow node that turns one tagged text parameter into rows of audit_record and
 * AUDIT_RECORD_PARAMS. On entry it reads the message and splits it into records at each
 * (AUDIT_REC_000) marker. From each record it pulls eleven fields by numbered start/end tag pairs,
 * and name/value pairs from its (AUDIT_PAR_000) pieces. It queues one audit insert per record and
 * one parameter insert per pair, each keyed by an AUDIT_ID newly drawn from the sequence. Both
 * batches run only after every record has been parsed, audit rows first. Errors are logged, not
 * rethrown, and the statements and connection are released in finally.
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
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InsertAuditwithParamsBFsplit
extends WFProcessNode
{
  /**
   * Key passed to getStringValue to fetch the tagged message on each entry.
   */
  private String AUDIT_MESSAGE_STRUCTURE = "audit_message_structure";
  
  /**
   * Overwritten at the start of every nodeEntered call, so nothing from one call carries into the
   * next.
   */
  String audit_message_structure;
  
  @Override
  public void init(HashMap paramHashMap)
    throws WFConfigException
  {
    // No node-specific setup; the message and database module name are read at entry instead.
    super.init(paramHashMap);
  }
  
  public void nodeEntered()
    throws WFException
  {
    PreparedStatement seqStatement = null;
    PreparedStatement seqStatement2 = null;
    PreparedStatement auditStatement = null;
    PreparedStatement paramStatement = null;
    Connection connection = null;
    DatabaseModule dbModule = null;
    String dbModName = getStringValue("db", "db");
    int rowInsert = 0;
    DateFormat dateFormatDMY = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    Date now = new Date();
    String timestamp = dateFormatDMY.format(now);
    java.sql.Date dateCurrent = new java.sql.Date(now.getTime());
    boolean insert_ready = false;
    int j = 0;
    String delimiter = ",";
    String insert_statement_suffix = " , 0)";
    String crdate = "";
    String sql_get_audit_sequence = "select AUDIT_ID_SEQUENCE.NEXTVAL from dual";
    String sql_get_job_sequence = "select JOBIDSEQUENCE.NEXTVAL from dual";
    String sql_insert_audit = "insert into audit_record (AUDIT_ID, HOSTNAME, EVENT_TYPE, DATE_TIME, JOB_ID, WORKFLOW_NAME, STEP_NAME, MESSAGE, IDENTIFIER, ORDER_ID, WORKFLOW_TYPE, WORKFLOW_STATE) values (?,?,?,to_date(?, 'DD-MM-YYYY HH24:MI:SS'),?,?,?,?,?,?,?,?)";
    String sql_insert_audit_params = "INSERT INTO AUDIT_RECORD_PARAMS (AUDIT_ID, NAME, VALUE) VALUES  (?,?,?)";
    String audit_sequence = "AUDIT_ID_SEQUENCE";
    // Newlines are removed because the .*? tag patterns below have no DOTALL flag and would not
    // match a value that crosses a line break.
    this.audit_message_structure = getStringValue(this.AUDIT_MESSAGE_STRUCTURE).replace("\n", "");
    // The string holds the backspace character, so this strips backspace characters from the whole
    // message before any splitting.
    this.audit_message_structure = this.audit_message_structure.replaceAll("\b", "");
    System.out.println("== incoming audit_message_structure : " + this.audit_message_structure);
    int auditloop = 0;
    int auditparloop = 0;
    int audit_rec_num = 0;
    int audit_par_num = 0;
    int audit_par1_num = 0;
    int audit_par2_num = 0;
    String hostname = null;
    String eventtype = null;
    String datetime = null;
    String jobid = null;
    String workflow_name = null;
    String step_name = null;
    String message = null;
    String identifier = null;
    String order_id = null;
    String workflow_type = null;
    String workflow_state = null;
    String[] audit_par_name = new String[5];
    String[] audit_par_value = new String[5];
    String[] audit_par_values = new String[5];
   
   
      // Set unconditionally, so the database path runs on every entry.
      insert_ready = true;
    


    if (insert_ready) {

      try
      {
        // The WFExceptions thrown for a missing module or connection are caught by the generic
        // catch below, logged, and not propagated.
        dbModule = (DatabaseModule)this.context.getModule(dbModName);
        if (dbModule == null) {
          throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"), new Object[] { dbModName }));
        }
        
        connection = dbModule.getConnection();
        if (connection == null) {
          throw new WFException(MessageFormat.format(MsgHandler.getString("641", "Could not get connection from database module: {0} "), new Object[] { dbModName }));
        }
    
        // The audit and parameter statements are prepared once and reused for every queued row;
        // only the sequence query is prepared again per record.
        seqStatement2 = connection.prepareStatement(sql_get_audit_sequence);
        auditStatement = connection.prepareStatement(sql_insert_audit);
        paramStatement = connection.prepareStatement(sql_insert_audit_params);

        int audit_id_seq = 0;
        int job_id_seq = 0;


        
        // For "x(AUDIT_REC_000)A(AUDIT_REC_000)B" this gives ["x", "A", "B"]; if the message
        // starts with the marker, element 0 is "".
        String[] audit_record_and_param = this.audit_message_structure.split("\\(AUDIT_REC_000\\)");

        // Starts at 1 because element 0 is the text before the first record marker and is not a
        // record.
        for (int i = 1; i < audit_record_and_param.length; i++) {
  
         // Closing the previous statement also closes its result set; the fresh query's single row
         // becomes this record's AUDIT_ID, shared by the audit row and all its parameter rows.
         seqStatement2.close();
         seqStatement2 = connection.prepareStatement(sql_get_audit_sequence);
          seqStatement2.executeQuery();
          ResultSet rs2 = null;
          rs2 = seqStatement2.getResultSet();
          while (rs2.next()) {
            audit_id_seq = rs2.getInt(1);
          }

          audit_rec_num++;
          
           // The reluctant .*? stops at the first closing tag. If a tag repeats, the while loop
           // keeps the last match. If a tag is absent, the field is null.
           hostname = eventtype = datetime = jobid = workflow_name = step_name = message = identifier = order_id = workflow_type = workflow_state = null;
           Pattern pattern = Pattern.compile("\\(AUDIT_REC_S01\\)(.*?)\\(AUDIT_REC_E01\\)");
          
           Matcher matcher = pattern.matcher(audit_record_and_param[i]);
           while (matcher.find()) {
          	hostname = matcher.group(1);
           }
          
          pattern = Pattern.compile("\\(AUDIT_REC_S02\\)(.*?)\\(AUDIT_REC_E02\\)");
          matcher = pattern.matcher(audit_record_and_param[i]);
          while (matcher.find()) {
          	eventtype = matcher.group(1);
          }

      
          pattern = Pattern.compile("\\(AUDIT_REC_S03\\)(.*?)\\(AUDIT_REC_E03\\)");
          matcher = pattern.matcher(audit_record_and_param[i]);
          while (matcher.find()) {
          	datetime = matcher.group(1);
          }
          
          
          pattern = Pattern.compile("\\(AUDIT_REC_S04\\)(.*?)\\(AUDIT_REC_E04\\)");
          matcher = pattern.matcher(audit_record_and_param[i]);
          while (matcher.find()) {
          	jobid = matcher.group(1);
          }
          
          pattern = Pattern.compile("\\(AUDIT_REC_S05\\)(.*?)\\(AUDIT_REC_E05\\)");
          matcher = pattern.matcher(audit_record_and_param[i]);
          while (matcher.find()) {
          	workflow_name = matcher.group(1);
          }
          
          pattern = Pattern.compile("\\(AUDIT_REC_S06\\)(.*?)\\(AUDIT_REC_E06\\)");
          matcher = pattern.matcher(audit_record_and_param[i]);
          while (matcher.find()) {
          	step_name = matcher.group(1);
          }
          
          pattern = Pattern.compile("\\(AUDIT_REC_S07\\)(.*?)\\(AUDIT_REC_E07\\)");
          matcher = pattern.matcher(audit_record_and_param[i]);
          while (matcher.find()) {
          	message = matcher.group(1);
          }
          
          
          pattern = Pattern.compile("\\(AUDIT_REC_S08\\)(.*?)\\(AUDIT_REC_E08\\)");
          matcher = pattern.matcher(audit_record_and_param[i]);
          while (matcher.find()) {
          	identifier = matcher.group(1);
          }
          
          pattern = Pattern.compile("\\(AUDIT_REC_S09\\)(.*?)\\(AUDIT_REC_E09\\)");
          matcher = pattern.matcher(audit_record_and_param[i]);
          while (matcher.find()) {
          	order_id = matcher.group(1);
          }
          
          pattern = Pattern.compile("\\(AUDIT_REC_S10\\)(.*?)\\(AUDIT_REC_E10\\)");
          matcher = pattern.matcher(audit_record_and_param[i]);
          while (matcher.find()) {
          	workflow_type = matcher.group(1);
          }
          
          pattern = Pattern.compile("\\(AUDIT_REC_S11\\)(.*?)\\(AUDIT_REC_E11\\)");
          matcher = pattern.matcher(audit_record_and_param[i]);
          while (matcher.find()) {
          	workflow_state = matcher.group(1);
          }
          
  
       
          // The twelve bindings follow the column order of sql_insert_audit, with the sequence
          // value first and tags S01 to S11 after it.
          auditStatement.setInt(1, audit_id_seq);
          auditStatement.setString(2, hostname);
          auditStatement.setString(3, eventtype);     
          // Bound as text and converted by to_date, so the S03 value must follow the mask
          // DD-MM-YYYY HH24:MI:SS.
          auditStatement.setString(4, datetime);
          // A missing or non-numeric S04 tag makes parseInt throw; the generic catch logs it
          // before either batch executes, so nothing from this message is inserted.
          auditStatement.setInt(5, Integer.parseInt(jobid));
          auditStatement.setString(6, workflow_name);
          auditStatement.setString(7, step_name);
          auditStatement.setString(8, message);
          auditStatement.setString(9, identifier);
          auditStatement.setString(10, order_id);
          auditStatement.setString(11, workflow_type);
          auditStatement.setString(12, workflow_state);
          // Only queued; every row is sent together after the last record.
          auditStatement.addBatch();

          
          // For "A(AUDIT_PAR_000)P1(AUDIT_PAR_000)P2" this gives ["A", "P1", "P2"]; piece 0 is
          // scanned too, so parameter tags before the first marker are also read.
          String[] audit_record_param = audit_record_and_param[i].split("\\(AUDIT_PAR_000\\)");

          String tmp_str = "";

          for (int m = 0; m < audit_record_param.length; m++) {
            
            // Both counters restart at 1 for each piece, so slot 0 stays unused and each piece
            // overwrites slots 1 upward. With arrays of 5, a piece can hold at most 4 names and 4
            // values. The insert loop below adds each piece's pairs before the next piece.
            audit_par1_num = 1;
            
            audit_par2_num = 1;

            System.out.println("audit_record_param = " + Integer.toString( m) + " " + audit_record_param[m]);
            
           // Each S01/E01 match is one parameter name, stored at the next slot from 1 upward.
           pattern = Pattern.compile("\\(AUDIT_PAR_S01\\)(.*?)\\(AUDIT_PAR_E01\\)");
            matcher = pattern.matcher(audit_record_param[m]);
            while (matcher.find()) {
              audit_par_name[audit_par1_num] = matcher.group(1);
              System.out.println("== audit_par1 matcher_result : " + Integer.toString(audit_par1_num) + " " + matcher.group(1));
              System.out.println(Integer.toString(audit_par1_num) + " audit_par_name : " + audit_par_name[audit_par1_num]);
              audit_par1_num++;

            }
            
            pattern = Pattern.compile("\\(AUDIT_PAR_S02\\)(.*?)\\(AUDIT_PAR_E02\\)");
            matcher = pattern.matcher(audit_record_param[m]);
            while (matcher.find()) {
            	 System.out.println("== audit_par2 matcher_result : " + Integer.toString(audit_par2_num) + " " + matcher.group(0));
            	 // group(0) includes both tags, which are cut off next, so the result equals
            	 // group(1) with backspace characters removed.
            	 tmp_str = matcher.group(0);
            	 tmp_str = tmp_str.replace("(AUDIT_PAR_S02)", "").replace("(AUDIT_PAR_E02)", "");
            	 tmp_str = tmp_str.replace("\b","");
            	 audit_par_value[audit_par2_num] = tmp_str;
            	 System.out.println(Integer.toString(audit_par2_num) + " audit_par_value : " + audit_par_value[audit_par2_num]);
                 audit_par2_num++;
            }
          


          // The number of names decides how many rows are added, and value a is paired with name a
          // by position: the k-th S02 tag of a piece is the value for its k-th S01 tag.
          for (int a = 1; a < audit_par1_num; a++) {
        	  System.out.println("== insert audit_par : " + Integer.toString(audit_id_seq) + ", name: " + audit_par_name[a] + " , value " + audit_par_value[a]);
        	  
              paramStatement.setInt(1, audit_id_seq);
              paramStatement.setString(2,audit_par_name[a]);
              paramStatement.setString(3,audit_par_value[a]);
              paramStatement.addBatch();
          
          }
          }


        }
        
          
       
          // Audit rows are sent before parameter rows, so each AUDIT_ID that a parameter row
          // carries already exists in audit_record when the second batch runs.
          auditStatement.executeBatch();
          paramStatement.executeBatch();
     
        
      }
      catch (SQLException ex) {
        Logger.getLogger(InsertAuditwithParamsEncrypt.class.getName()).log(Level.SEVERE, null, ex);
        ex.printStackTrace();
        // The exception is not rethrown, so nodeEntered returns normally after any parse or SQL
        // failure.
        this.context.logError(ex.getMessage());
      }
      catch (Exception ex) {
        Logger.getLogger(InsertAuditwithParamsEncrypt.class.getName()).log(Level.SEVERE, null, ex);
        ex.printStackTrace();
        this.context.logError(ex.getMessage());
      }
      finally
      {
        try
        {
          if (seqStatement2 != null) {
            seqStatement2.close();
          }
          if (auditStatement != null) {
            auditStatement.close();
          }
          if (paramStatement != null) {
            paramStatement.close();
          }
          
        }
        catch (Exception ex2) {
          System.out.println("Exception1 : " + ex2.toString());
        }
        // connection is set only after dbModule was found, so dbModule is non-null here; the
        // connection goes back to that module even after an error.
        if (connection != null) {
          try {
            dbModule.releaseConnection(connection);
          }
          catch (Exception ex) {
            System.out.println("Exception2 : " + ex.toString());
          }
        }
      }
    }
  }
}
