/*
 * Inserts several NMSDATA rows in one JDBC batch, one per record of the pipe-separated
 * sub_order_detail value. Each record is a comma-separated list whose fields fill the INSERT's
 * placeholders. The statement is prepared once, rebound and added to the batch for each record,
 * then executed. Errors are logged and not rethrown. The finally block closes the statement and
 * returns the connection when they were obtained.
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

/**
 * Workflow node driven by nodeEntered; init only forwards the parameters to WFProcessNode.
 */
public class UpdateNMSdataBatch extends WFProcessNode {


    /**
     * Parameter name of the record list; "S1,m1,i1,svc,x,4G,A,P|S2,m2,i2,svc,x,4G,A,P" holds two
     * records.
     */
    private String SUB_ORDER_DETAIL = "sub_order_detail";

    String sub_order_detail;

    @Override
    public void init(HashMap paramHashMap) throws WFConfigException {
        super.init(paramHashMap);
    }
		
    public void nodeEntered() throws WFException {   
        
        PreparedStatement pstmt = null;
        Connection connection = null;
        DatabaseModule localDatabaseModule = null;
        String dbModName = getStringValue("db", "db");
        int rowInsert = 0;
        DateFormat dateFormatDMY = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date now = new Date();
        String currDMY = dateFormatDMY.format(now);
        java.sql.Date sqlDate = new java.sql.Date(now.getTime());
        boolean insert_ready = false;
        int i = 0;
        int j = 0;
        String comma = ",";
        String insert_statement = "INSERT INTO NMSDATA (SID,MSISDN,IMSI, SERVICE,CRDATE,NETWORKTYPE,STATUS,SUBTYPE,ISPARENT__) VALUES (";
        String insert_statement_suffix = " , 0)";
        ArrayList<String> mylist = new ArrayList<>();
        String crdate = "";
        String sql_insert_nms = "INSERT INTO NMSDATA (SID,MSISDN,IMSI, SERVICE,CRDATE,NETWORKTYPE,STATUS,SUBTYPE,ISPARENT__) VALUES  (?,?,?,?,?,?,?,?,?)";
        sub_order_detail = getStringValue(SUB_ORDER_DETAIL);
        System.out.println("sub_order_detail : " + sub_order_detail);
        // The pipe is escaped because split takes a regular expression. A null input fails here,
        // outside the try block.
        String[] sub_order = sub_order_detail.split("\\|");
        insert_ready = true;
        if (insert_ready) {
          
            try {
                localDatabaseModule = (DatabaseModule) context.getModule(dbModName);
                        
                if (localDatabaseModule == null) {
                            throw new WFException(MessageFormat.format(MsgHandler
                                    .getString("640", "Unable to find database module: {0}"), dbModName));
                        }
                connection = localDatabaseModule.getConnection();
                if (connection == null) {
                    throw new WFException(MessageFormat.format(MsgHandler
                            .getString("641",
                                    "Could not get connection from database module: {0} "), dbModName));
                }
          
            // Prepared once; every parameter is rebound on each pass, so no value carries from one
            // record to the next.
            pstmt = connection.prepareStatement(sql_insert_nms);
            for (i = 0; i < sub_order.length; i++) {
                System.out.println("sub_order[i] "+sub_order[i]);
                // Indexes up to 7 are read, so a record needs eight fields. Because split drops
                // trailing empty fields, "S1,m,i,svc,x,4G,A," yields seven, and index 7 throws
                // before executeBatch, so no row of the batch is inserted.
                String detail[] = sub_order[i].split(",");
                
                pstmt.setString(1,detail[0]);
                pstmt.setString(2,detail[1]);
                pstmt.setString(3,detail[2]);
                
                // Only the service name is trimmed: " VOICE " is stored as "VOICE", while spaces
                // in other fields are kept.
                pstmt.setString(4, detail[3].trim());
                // Every row in the batch gets the same CRDATE, the date captured once at method
                // entry.
                pstmt.setDate(5,sqlDate);
                pstmt.setString(6,detail[5]);
                pstmt.setString(7,detail[6]);
                pstmt.setString(8,detail[7]);
                pstmt.setString(9,"0");
                pstmt.addBatch();
            }
            // Rows are sent to the database only here, after every record has been bound and
            // queued.
            pstmt.executeBatch();
            
            
            
            } catch (SQLException ex) {
                    // Errors are reported but not rethrown, so the node completes normally whether
                    // or not the batch ran.
                    Logger.getLogger(UpdateNMSdataBatch.class.getName()).log(Level.SEVERE, null, ex);             
                   ex.printStackTrace();
                context.logError(ex.getMessage());

            } catch (Exception ex) {
                Logger.getLogger(UpdateNMSdataBatch.class.getName()).log(Level.SEVERE, null, ex);
                
                ex.printStackTrace();
                context.logError(ex.getMessage());
            } finally {
                // Separate try blocks keep a close failure from skipping the connection release.
                try {
                    if (pstmt != null) {
                        pstmt.close();
                    }
                } catch (Exception localException1) {
                    System.out.println("Exception1 : " + localException1.toString());
                }
                if (connection != null) {

                    try {
                        localDatabaseModule.releaseConnection(connection);
                    } catch (Exception localException2) {
                        System.out.println("Exception2 : " + localException2.toString());
                    }
                }

            }      
            
            

        }
        
    }

	
	}
