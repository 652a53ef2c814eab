/*
 * Writes audit entries to the database from one packed string held in the node's
 * audit_message_structure value, with records separated by '#'. When the node is entered, it reads
 * that string and gets a pooled connection from the named DatabaseModule. Each record draws its
 * own AUDIT_ID_SEQUENCE value, which keys the record's audit_record row and every
 * AUDIT_RECORD_PARAMS row parsed with it. Inserts are only queued during parsing and then run as
 * two batches, audit rows first. Exceptions inside the try are logged instead of rethrown, and the
 * finally block closes the statements and releases the connection.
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

public class InsertAuditwithParams_ORG extends WFProcessNode {

    /**
     * Name of the node value that holds the packed audit string, read through getStringValue on
     * each entry.
     */
    private String AUDIT_MESSAGE_STRUCTURE = "audit_message_structure";

    /**
     * Reassigned on every nodeEntered call, so nothing in it is relied on between entries.
     */
    String audit_message_structure;

    /**
     * Passes the configuration map to WFProcessNode and does nothing else; values are read in
     * nodeEntered.
     */
    public void init(HashMap paramHashMap) throws WFConfigException
    {
        super.init(paramHashMap);

    }

    /**
     * Example: "h$ev$d$7$wf$st$m$id$o$t$s@a^1#h2$..." splits into two records at '#'. If the first
     * draws sequence value 100, it queues audit_record row 100 with JOB_ID 7 plus the parameter
     * row (100,a,1).
     */
    public void nodeEntered() throws WFException
    {


        PreparedStatement pstmtSeq = null;
        PreparedStatement pstmtUnused = null;
        PreparedStatement pstmtAudit = null;
        PreparedStatement pstmtParams = null;

        Connection conn = null;
        DatabaseModule dbModule = null;

        // Name of the DatabaseModule fetched below through context.getModule.
        String dbModName = getStringValue("db", "db");
        int rowInsert = 0;


        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date objDate = new Date();
        String strDate = dateFormat.format(objDate);
        java.sql.Date sqlStartDate = new java.sql.Date(objDate.getTime());

        boolean insert_ready = false;

        int i = 0, j = 0;
        String comma = ",";
        String insert_statement_suffix = " , 0)";
        ArrayList strList = new ArrayList();
        String crdate = "";


 	    String sql_get_audit_sequence = "select AUDIT_ID_SEQUENCE.NEXTVAL from dual";

       	String sql_get_job_sequence = "select JOBIDSEQUENCE.NEXTVAL from dual";

       	String sql_insert_audit = "insert into audit_record (AUDIT_ID, HOSTNAME, EVENT_TYPE, DATE_TIME, JOB_ID, WORKFLOW_NAME, STEP_NAME, MESSAGE, IDENTIFIER, ORDER_ID, WORKFLOW_TYPE, WORKFLOW_STATE) values (?,?,?,to_date(?, 'DD-MM-YYYY HH24:MI:SS'),?,?,?,?,?,?,?,?)";

       	String sql_insert_audit_params = "INSERT INTO AUDIT_RECORD_PARAMS (AUDIT_ID, NAME, VALUE) VALUES  (?,?,?)";

        String audit_sequence = "AUDIT_ID_SEQUENCE";
        String job_sequence = null, order_id = null;



    	audit_message_structure = getStringValue(AUDIT_MESSAGE_STRUCTURE);

     	System.out.println ("incoming audit_message_structure : " + audit_message_structure);


     	int ii = 0, jj = 0;

     	String last_audit = "";

     	insert_ready=true;


       if (insert_ready == true)
       {
            try
            {
    		        // Create database module  & get connection
                    dbModule = (DatabaseModule)context.getModule(dbModName);
                    // A missing module or a null connection raises WFException at this point,
                    // before any statement exists.
                    if (dbModule == null)
                        throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"), new Object[]{ dbModName }));

                    conn = dbModule.getConnection();
                    if (conn == null)
                        throw new WFException(MessageFormat.format(MsgHandler.getString("641", "Could not get connection from database module: {0} "),
                            new Object[]{ dbModName }));


            		// Created before the loop because every pass begins by closing pstmtSeq.
            		pstmtSeq = conn.prepareStatement(sql_get_audit_sequence);

            		pstmtAudit = conn.prepareStatement(sql_insert_audit);
            		pstmtParams = conn.prepareStatement(sql_insert_audit_params);


			        int audit_id_seq = 0;
			        int job_id_seq = 0;


        		    // Records are separated by '#', the record from its parameters by '@',
        		    // record fields by '$' and parameter name from value by '^'
        		    String[] sub_message = audit_message_structure.split("\\#");


        		    // A null input fails at the split with NullPointerException. An empty input
        		    // yields one empty record that throws at audit_record[1]. Both are caught
        		    // below.
        		    for (i = 0; i < sub_message.length; i++)
        			{
        			    // The sequence query is closed and prepared again for every record,
        			    // keeping a single open statement.
        			    pstmtSeq.close();
        			    pstmtSeq = conn.prepareStatement(sql_get_audit_sequence);
            		    pstmtSeq.executeQuery();
            		    ResultSet rs = null;
            		    rs = pstmtSeq.getResultSet();
            		    // Keeps the last row read; NEXTVAL from dual returns one row, so this is
            		    // the new id for the current record.
            		    while (rs.next()) {
            		    audit_id_seq = rs.getInt(1);}

            		   System.out.println ("i : " + Integer.toString(i) + " sub_audit_message : " + sub_message[i]);

            		   // Index 0 is the '$'-separated record and later indexes are name^value
            		   // parameters; without '@' there are none.
            		   String[] audit_full_record = sub_message[i].split("\\@");
            		   // Indexes 0 to 10 are read, so a record needs at least eleven fields. split
            		   // drops trailing empty strings, so an empty final field counts as missing
            		   // and throws.
            		   String[] audit_record = audit_full_record[0].split("\\$");




        		                pstmtAudit.setInt(1, audit_id_seq);
        			            pstmtAudit.setString(2, audit_record[0]);
        			            pstmtAudit.setString(3, audit_record[1]);
        			            // to_date in the SQL converts this text, so it must be in
        			            // DD-MM-YYYY HH24:MI:SS form or the batch fails at execution.
        			            pstmtAudit.setString(4, audit_record[2]);
        			            // A non-numeric JOB_ID throws NumberFormatException from parseInt
        			            // before the row is added.
        			            pstmtAudit.setInt(5, Integer.parseInt(audit_record[3]));
            		            pstmtAudit.setString(6, audit_record[4]);
            		            pstmtAudit.setString(7, audit_record[5]);
            		            pstmtAudit.setString(8, audit_record[6]);
            		            pstmtAudit.setString(9, audit_record[7]);
            		            pstmtAudit.setString(10, audit_record[8]);
            		            pstmtAudit.setString(11, audit_record[9]);
            		            pstmtAudit.setString(12, audit_record[10]);
    			                pstmtAudit.addBatch();

            		            System.out.println ("i : " + Integer.toString(i) + "added audit_id " + Integer.toString(audit_id_seq) + " workflow : " + audit_record[4]);




            		            for (ii = 1; ii < audit_full_record.length; ii++)
                                {
           		                    // Only parts 0 and 1 are used, so "k^v^x" stores v, while "k"
           		                    // or "k^" leaves one element and throws.
           		                    String[] audit_record_params = audit_full_record[ii].split("\\^");

    		                        pstmtParams.setInt(1, audit_id_seq);
        			                pstmtParams.setString(2, audit_record_params[0]);
        			                pstmtParams.setString(3, audit_record_params[1]);
    			                    pstmtParams.addBatch();

            		                  System.out.println ("ii : " + Integer.toString(ii) + "added audit_params audit_id " + Integer.toString(audit_id_seq) + " name : " + audit_record_params[0]);
                                }


        			}
           			// Parameter rows follow audit rows. A parsing exception skips both batches, so
           			// nothing is inserted; a failure in the second batch comes after the audit
           			// batch was sent.
           			pstmtAudit.executeBatch();
                    pstmtParams.executeBatch();




           }
           catch(SQLException ex){
               // The same error is written to java.util.logging, to stderr and to the context's
               // error log; the method then returns normally.
               Logger.getLogger(InsertAuditwithParamsEncrypt.class.getName()).log(Level.SEVERE, null, ex);
               ex.printStackTrace();
               context.logError(ex.getMessage());
           }
           catch(Exception ex){
               Logger.getLogger(InsertAuditwithParamsEncrypt.class.getName()).log(Level.SEVERE, null, ex);
               ex.printStackTrace();
               context.logError(ex.getMessage());
           }
           finally{
           	  //Close the prepared statement
                  try {
                      // The three closes share one try, so an exception from an earlier close
                      // leaves the later statements unclosed and is only printed.
                      if (pstmtSeq != null) {
                           pstmtSeq.close();
                      }
                      if (pstmtAudit != null) {
                           pstmtAudit.close();
                      }
                      if (pstmtParams != null) {
                           pstmtParams.close();
                      }

                  }
                  catch (Exception e) {
                       System.out.println("Exception1 : " + e.toString());
                  }
                  //Close the connection and release back to pool
                  if (conn != null) {
                  	  try {
                          // A non-null conn means the module lookup succeeded, so dbModule is set;
                          // the connection is returned to the module rather than closed.
                          dbModule.releaseConnection(conn);
                  	  }
                  	  catch (Exception e) {
                             System.out.println("Exception2 : " + e.toString());
                      }
                  }
            }
       }
    }
}
