/*
 * Writes audit rows from the node's audit_message_structure string in the same way as the BMS
 * variant, but reads two name;value parameters per record instead of three. nodeEntered takes a
 * connection from the named database module and splits the message on '|'. For each record it
 * fetches new audit and job IDs from sequences, queues one AUDIT_RECORD insert from the comma
 * fields, and queues two AUDIT_RECORD_PARAMS inserts keyed by the same audit ID. Both batches
 * execute after the loop, and statements and connection are released in finally.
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
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Workflow node whose work happens entirely in nodeEntered.
 */
public class InsertCCVAuditBatch extends WFProcessNode
{
    private String AUDIT_MESSAGE_STRUCTURE = "audit_message_structure";
	String audit_message_structure;

    public void init(HashMap paramHashMap) throws WFConfigException
    {
        super.init(paramHashMap);
        
    }

    public void nodeEntered() throws WFException
    {
        PreparedStatement pstmt0 = null;
        PreparedStatement pstmt1 = null;
        PreparedStatement pstmt = null;
        PreparedStatement pstmt2 = null;
        Connection connection = null;
        DatabaseModule localDatabaseModule = null;
        
        // Module name passed to getStringValue with "db" as its second argument.
        String dbModName = getStringValue("db", "db");

        int rowInsert = 0;

        DateFormat dateFormatDMY = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date javaDate = new Date();

        java.sql.Date sqlDate = new java.sql.Date(javaDate.getTime());
        boolean insert_ready = false;
        
        int i = 0;
        int j = 0;
        
        String comma = ",";
        String insert_statement_suffix = " , 0)";
        ArrayList<String> audit_list = new ArrayList<String>();
        String crdate = "";
        String sql_get_audit_sequence = "select AUDIT_ID_SEQUENCE.NEXTVAL from dual";
        String sql_get_job_sequence = "select JOBIDSEQUENCE.NEXTVAL from dual";
        String sql_insert_audit = "INSERT INTO AUDIT_RECORD (AUDIT_ID, HOSTNAME, EVENT_TYPE, DATE_TIME, JOB_ID, WORKFLOW_NAME, STEP_NAME, MESSAGE, IDENTIFIER, ORDER_ID, WORKFLOW_TYPE, WORKFLOW_STATE) VALUES (?,?,?,sysdate,?,?,?,?,?,?,?,?)";
		String sql_insert_audit_params = "INSERT INTO AUDIT_RECORD_PARAMS (AUDIT_ID, NAME, VALUE) VALUES  (?,?,?)";

		String audit_sequence = "AUDIT_ID_SEQUENCE";
		String job_sequence = "JOBIDSEQUENCE";
        
        // A null value here fails at the split below and is only logged by the generic catch.
        this.audit_message_structure = getStringValue(this.AUDIT_MESSAGE_STRUCTURE);
        int ii = 0;
        int jj = 0;
        
        String last_audit = "";
        insert_ready = true;
        
        if (insert_ready)
        {
				try
				{
	                localDatabaseModule = (DatabaseModule)context.getModule(dbModName);
	                if (localDatabaseModule == null)
	                  throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"), new Object[] { dbModName }));
	                connection = localDatabaseModule.getConnection();
	                if (connection == null)
	                  throw new WFException(MessageFormat.format(MsgHandler.getString("641", "Could not get connection from database module: {0} "), new Object[] { dbModName }));

					// Created before the loop because the first iteration closes pstmt1 before
					// re-preparing it.
					pstmt1 = connection.prepareStatement(sql_get_job_sequence);
					// Each addBatch copies the bindings, so this one statement serves all records.
					pstmt = connection.prepareStatement(sql_insert_audit);
					pstmt2 = connection.prepareStatement(sql_insert_audit_params);

					int audit_id_seq = 0;
					int job_id_seq = 0;

					// Records in the audit message are separated by '|'
					System.out.println("audit_message_structure : " + this.audit_message_structure);
					// Each '|'-separated piece is one full record carrying comma fields, a state
					// and '!'-separated parameters.
					String [] sub_message = this.audit_message_structure.split("\\|");
					for(i = 0; i < sub_message.length; i++)
					{
    	                // Retrieve the Audit ID
                    	if (pstmt0 != null) pstmt0.close();
                    	// Re-prepared per record so that each record draws a new NEXTVAL for its
                    	// audit ID.
                    	pstmt0 = connection.prepareStatement(sql_get_audit_sequence);
                        pstmt0.executeQuery();
                        ResultSet rs = null;
                        rs = pstmt0.getResultSet();
                        // The single row from dual leaves one value in audit_id_seq.
                        while (rs.next()) 
	                    {
    	                  audit_id_seq = rs.getInt(1);
	                    }
						// Gets the job ID the same way as the audit ID, one new value per record.
						pstmt1.close();
						pstmt1 = connection.prepareStatement(sql_get_job_sequence);
                        pstmt1.executeQuery();
                        ResultSet rs1 = null;
                        rs1 = pstmt1.getResultSet();
                        while (rs1.next())
	                    {
    	                  job_id_seq = rs1.getInt(1);
	                    }
						System.out.println("i : " + i + " sub_message : " +sub_message[i]);
						// Element 0 becomes EVENT_TYPE. Elements 1 to 6 go to placeholders 5 to
						// 10, past the sysdate DATE_TIME column. Fewer than eight elements throws
						// out of bounds.
						String [] audit_record = sub_message[i].split(",");
						for ( ii = 1; ii < 7; ii++)
						{
							System.out.println("audit_record " +audit_record[ii]);
							pstmt.setString(ii+4, audit_record[ii]);
						}
						pstmt.setInt(1, audit_id_seq);
						pstmt.setString(2, "audithost.example");
						pstmt.setString(3, audit_record[0]);
						pstmt.setInt(4, job_id_seq);
						// The workflow state is the part of audit_record[7] before the first '!'
						String [] audit_record_params_all = audit_record[7].split("\\!");
						last_audit = audit_record_params_all[0];
						System.out.println("last_audit " + last_audit);
						// Placeholder 11 is WORKFLOW_STATE; for field 7 "DONE!x;1!y;2" it holds
						// "DONE".
						pstmt.setString(11, last_audit);
						pstmt.addBatch();

						// The "name;value" parameters follow the '!' separators
						String [] audit_record_params =  sub_message[i].split("\\!");
						// For a record ending "DONE!x;1!y;2", elements 1 and 2 are "x;1" and
						// "y;2". Any further '!' parts are ignored, and fewer than two parts
						// throws out of bounds.
						for(j = 1; j <=2 ; j++)
						{
							System.out.println("j : " + j + " audit_record_params : " +audit_record_params[j]);
							String [] audit_record_params_sub = audit_record_params[j].split(";");
							for(jj = 0; jj < 2; jj++)
							{
								System.out.println("jj : "+ jj + " audit_record_params_sub : " + audit_record_params_sub[jj]);
							}
							// Keyed by the audit ID just bound to the record row.
							pstmt2.setInt(1, audit_id_seq);
							pstmt2.setString(2, audit_record_params_sub[0]);
							pstmt2.setString(3, audit_record_params_sub[1]);
							pstmt2.addBatch();
						}
				}
				// Both batches run only once every record has been parsed, so one bad record means
				// nothing is sent. Records go before their parameters.
				pstmt.executeBatch();
				pstmt2.executeBatch();
				} 
				catch (SQLException ex) 
                {
                    // Logs and swallows the error; no exception leaves nodeEntered.
                    Logger.getLogger(InsertCCVAuditBatch.class.getName()).log(Level.SEVERE, null, ex);
                    ex.printStackTrace();

                    this.context.logError(ex.getMessage());
                } 
                catch (Exception ex) 
                {
                    Logger.getLogger(InsertCCVAuditBatch.class.getName()).log(Level.SEVERE, null, ex);
                    ex.printStackTrace();
                   
                    this.context.logError(ex.getMessage());
                }
                finally
                {
                    // Closing in its own try keeps the connection release below reachable.
                    try
                    {
                        if (pstmt0 != null) pstmt0.close();
                        if (pstmt != null) pstmt.close();
                        if (pstmt1 != null) pstmt1.close();
                        if (pstmt2 != null) pstmt2.close();
                    } catch (Exception localException) { System.out.println("Exception1 : " + localException.toString()); }
                    if (connection != null)
                    {
                      try
                      {
                        // The connection is returned to the module it came from; that module is
                        // set whenever connection is non-null.
                        localDatabaseModule.releaseConnection(connection);
                      } catch (Exception localException) {
                        System.out.println("Exception2 : " + localException.toString());
                      }
                    }
                }
        
        }
    }
 
}
