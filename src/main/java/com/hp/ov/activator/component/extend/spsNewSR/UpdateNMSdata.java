/*
 * Inserts one row into NMSDATA from scalar workflow values read under key_value0 to key_value7.
 * nodeEntered reads and prints the values, then borrows a connection from the named
 * DatabaseModule. It binds the values into a single parameterized INSERT and runs it once.
 * Failures, including a missing module or connection, are logged and not rethrown. The finally
 * block closes the statement and returns the connection when they were obtained.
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
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Workflow node whose work is done in nodeEntered; init only forwards the parameters to
 * WFProcessNode.
 */
public class UpdateNMSdata extends WFProcessNode {

    
    /**
     * Parameter names for the inputs; the value found under key_valueN is stored in the field of
     * the same name.
     */
    private String KEY_VALUE0 = "key_value0";
    private String KEY_VALUE1 = "key_value1";
    private String KEY_VALUE2 = "key_value2";
    private String KEY_VALUE3 = "key_value3";
    private String KEY_VALUE4 = "key_value4";
    private String KEY_VALUE5 = "key_value5";
    private String KEY_VALUE6 = "key_value6";
    private String KEY_VALUE7 = "key_value7";
    
    /**
     * Fields reassigned on each nodeEntered call, so they hold the values of the latest run.
     */
    String key_value0;
    String key_value1;
    String key_value2;
    String key_value3;
    String key_value4;
    String key_value5;
    String key_value6;
    String key_value7;

    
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
        // Nine placeholders are filled as follows: SID, MSISDN, IMSI and SERVICE take key_value0
        // to key_value3, and CRDATE takes the current date. NETWORKTYPE, STATUS and SUBTYPE take
        // key_value5 to key_value7, and ISPARENT__ takes the fixed string "0".
        String sql_insert_nms = "INSERT INTO NMSDATA (SID,MSISDN,IMSI, SERVICE,CRDATE,NETWORKTYPE,STATUS,SUBTYPE,ISPARENT__) VALUES  (?,?,?,?,?,?,?,?,?)";
        key_value0 = getStringValue(KEY_VALUE0);
        key_value1 = getStringValue(KEY_VALUE1);
        key_value2 = getStringValue(KEY_VALUE2);
        key_value3 = getStringValue(KEY_VALUE3);
        key_value4 = getStringValue(KEY_VALUE4);
        key_value5 = getStringValue(KEY_VALUE5);
        key_value6 = getStringValue(KEY_VALUE6);
        key_value7 = getStringValue(KEY_VALUE7);
        
        // Prints the inputs in key order, comma-separated, to standard output before any database
        // work.
        System.out.println(key_value0 + ", " + key_value1 + ", " + key_value2 + ", " + key_value3 + ", " + key_value4 + ", " + key_value5 + ", " + key_value6 + ", " + key_value7);

        insert_ready = true;
        if (insert_ready) {
          
            try {
                // A WFException thrown for a missing module or connection lands in the generic
                // catch below, so it is logged instead of reaching the engine.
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
          
		   
		    
            pstmt = connection.prepareStatement(sql_insert_nms);
            pstmt.setString(1,key_value0);
            pstmt.setString(2,key_value1);
            pstmt.setString(3,key_value2);
            pstmt.setString(4, key_value3);
            // CRDATE comes from sqlDate, built from the instant captured at method entry, not from
            // an input value.
            pstmt.setDate(5,sqlDate);
            pstmt.setString(6,key_value5);
            pstmt.setString(7,key_value6);
            pstmt.setString(8,key_value7);
            pstmt.setString(9,"0");	
			// executeUpdate returns the inserted row count, 1 for this single-row INSERT, so the
			// printed total is 1 on success. On failure the print below is skipped.
			rowInsert += pstmt.executeUpdate();
            System.out.println("finish insert imsi : "+key_value2+" Total insert : "+Integer.toString(rowInsert));                   
            
            
            } catch (SQLException ex) {
                    // Errors are reported but not rethrown, so the workflow proceeds whether or
                    // not the row was inserted.
                    Logger.getLogger(UpdateNMSdata.class.getName()).log(Level.SEVERE, null, ex);             
                   ex.printStackTrace();
                context.logError(ex.getMessage());

            } catch (Exception ex) {
                Logger.getLogger(UpdateNMSdata.class.getName()).log(Level.SEVERE, null, ex);
                
                ex.printStackTrace();
                context.logError(ex.getMessage());
            } finally {
                // Closing the statement in its own try keeps a close failure from preventing the
                // connection release.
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
