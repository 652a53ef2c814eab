/*
 * Takes an encrypted audit message from the node parameters, decrypts it, and parses the plain
 * text into audit_record and AUDIT_RECORD_PARAMS inserts only when decryption succeeded. Records
 * are separated by '|'. In each record, the text before the first '!' holds eleven comma-separated
 * fields, and each later '!' piece is a name;value pair. Every record gets a new AUDIT_ID from the
 * sequence, and both batches run after the last record, audit rows first. Errors are logged, not
 * rethrown.
 */
package com.hp.ov.activator.component.extend.spsNewSR;

import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.component.WFProcessNode;
import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;
import com.hp.ov.activator.mwfmNLS.MsgHandler;
import com.hp.ov.activator.util.EncryptDecryptCore;
import com.hp.ov.activator.util.EncryptDecryptException;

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

/**
 * Workflow node for a '|'-separated audit message. It decrypts the incoming text, without printing
 * it, and has the same two-batch insert as the tagged variant.
 */
public class InsertAuditwithParamsEncrypt
extends WFProcessNode
{
  /**
   * Key passed to getStringValue to fetch the encrypted message.
   */
  private String AUDIT_MESSAGE_STRUCTURE = "audit_message_structure";
  
  String audit_message_structure;
  
  @Override
  public void init(HashMap paramHashMap)
    throws WFConfigException
  {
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
    String decrypted_message = null;
    String decrypted_text = null;
    // Taken as is, without the newline and backspace stripping of the tagged variant, since the
    // whole string goes to decrypt.
    this.audit_message_structure = getStringValue(this.AUDIT_MESSAGE_STRUCTURE);
    System.out.println("incoming audit_message_structure : " + this.audit_message_structure);
    try
    {
      // If decryption fails, the error is logged, decrypted_message stays null and nothing is
      // inserted.
      decrypted_message = EncryptDecryptCore.decrypt(this.audit_message_structure);
      // decrypted_text is read from the node configuration key "decrypted_text", independent of
      // the decryption above.
      decrypted_text = (String)this.config.get("decrypted_text");
    }
    catch (EncryptDecryptException ex) {
      Logger.getLogger(InsertAuditwithParamsEncrypt.class.getName()).log(Level.SEVERE, null, ex);
      this.context.logError(ex.getMessage());
    }
    System.out.println("decrypted : " + (decrypted_message != null));
    System.out.println("decrypted_text : " + decrypted_text);
    int auditloop = 0;
    int auditparloop = 0;


    String last_audit = "";


    



    // The database path is entered only when decryption returned text.
    insert_ready = decrypted_message != null;
    if (insert_ready) {

      try
      {
        dbModule = (DatabaseModule)this.context.getModule(dbModName);
        if (dbModule == null) {
          throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"), new Object[] { dbModName }));
        }
        
        connection = dbModule.getConnection();
        if (connection == null) {
          throw new WFException(MessageFormat.format(MsgHandler.getString("641", "Could not get connection from database module: {0} "), new Object[] { dbModName }));
        }
    
        seqStatement2 = connection.prepareStatement(sql_get_audit_sequence);
        auditStatement = connection.prepareStatement(sql_insert_audit);
        paramStatement = connection.prepareStatement(sql_insert_audit_params);

        int audit_id_seq = 0;
        int job_id_seq = 0;


        System.out.println("audit_message_structure : " + this.audit_message_structure);
        
        // For "r1!n1;v1!n2;v2|r2" this gives two records; split drops trailing empty strings, so a
        // final '|' adds no empty record.
        String[] sub_message = decrypted_message.split("\\|");

        // Starts at 0 because, unlike the tagged format, there is no text before the first record.
        for (int i = 0; i < sub_message.length; i++) {
  
         // Closing the previous statement also closes its result set; the fresh query's single row
         // becomes this record's AUDIT_ID for the audit row and its parameter rows.
         seqStatement2.close();
         seqStatement2 = connection.prepareStatement(sql_get_audit_sequence);
          seqStatement2.executeQuery();
          ResultSet rs2 = null;
          rs2 = seqStatement2.getResultSet(); 
          while (rs2.next()) {
            audit_id_seq = rs2.getInt(1);
          }

          
          System.out.println("i : "+ i);
          
          // Element 0 holds the record fields, and elements 1 onward each hold one parameter pair.
          String[] audit_full_record = sub_message[i].split("\\!");
   
          // The split has no quoting, so a comma inside a field shifts every later field. Trailing
          // empty values are dropped, so "h,e,d,1,w,s,m,i,o,t," yields ten elements, and reading
          // index 10 then throws. The catch logs it, and nothing from this message is inserted.
          String[] audit_record = audit_full_record[0].split(",");

          
          auditStatement.setInt(1, audit_id_seq);
          auditStatement.setString(2, audit_record[0]);
          auditStatement.setString(3, audit_record[1]);     
          // Bound as text and converted by to_date, so the third field must follow DD-MM-YYYY
          // HH24:MI:SS.
          auditStatement.setString(4, audit_record[2]);
          // A non-numeric fourth field throws here, which also stops the whole message from being
          // inserted.
          auditStatement.setInt(5, Integer.parseInt(audit_record[3]));
          auditStatement.setString(6, audit_record[4]);
          auditStatement.setString(7, audit_record[5]);
          auditStatement.setString(8, audit_record[6]);
          auditStatement.setString(9, audit_record[7]);
          auditStatement.setString(10, audit_record[8]);
          auditStatement.setString(11, audit_record[9]);
          auditStatement.setString(12, audit_record[10]);
          auditStatement.addBatch();

          
          for (int z = 1; z < audit_full_record.length; z++) {
        	  // Index 0 is the name and index 1 the value. "n1;" splits to ["n1"], so a pair with
        	  // an empty value, or with no ';' at all, throws when index 1 is read.
        	  String[] audit_record_params = audit_full_record[z].split("\\;");
           
              paramStatement.setInt(1, audit_id_seq);
              paramStatement.setString(2,audit_record_params[0]);
              paramStatement.setString(3,audit_record_params[1]);
              paramStatement.addBatch();
          
          }


        }
        
          
       
          // Audit rows are sent first, so each AUDIT_ID referenced by a parameter row already
          // exists in audit_record.
          auditStatement.executeBatch();
          paramStatement.executeBatch();
     
        
      }
      catch (SQLException ex) {
        Logger.getLogger(InsertAuditwithParamsEncrypt.class.getName()).log(Level.SEVERE, null, ex);
        ex.printStackTrace();
        // Not rethrown, so nodeEntered returns normally after any failure.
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
        // connection is returned even after an error.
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
