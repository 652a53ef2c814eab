/*
 * Resets to state 0 every hgc_subscription row of each msisdn/imsi pair listed in
 * sub_order_detail. The input is a pipe-separated list of records, each holding a comma-separated
 * msisdn and imsi. For each record, the node prepares, binds and executes one update on a
 * connection borrowed from the named DatabaseModule. Errors are logged and not rethrown. The
 * finally block closes the last statement and returns the connection when they were obtained.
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
 * Workflow node that sets state to 0 on every hgc_subscription row of each msisdn/imsi pair,
 * whatever the servicename.
 */
public class UpdateHGCSubtoDel extends WFProcessNode {


    /**
     * Parameter name of the record list, for example "m1,i1|m2,i2" for two subscriber pairs.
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
        String sql_update1 = "update hgc_subscription set state = 0, updatedate=sysdate where msisdn = ";
        String sql_update2 = " and imsi = ";
        String sql_update = "";
        sub_order_detail = getStringValue(SUB_ORDER_DETAIL);
        System.out.println("subscriber_order_detail : " + sub_order_detail);
        // The pipe is escaped because split takes a regular expression, in which a bare | is
        // alternation; "m1,i1|m2,i2" gives two records. A null input fails here, outside the try
        // block.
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
          
                for (i = 0; i < sub_order.length; i++) {
                System.out.println("subscriber_order: " + sub_order[i]);
                // Only the first two fields are used, as msisdn and imsi. A record with fewer than
                // two fields raises ArrayIndexOutOfBoundsException, which the generic handler
                // catches, and later records are not processed.
                String detail[] = sub_order[i].split(",");
                // msisdn and imsi are bound as parameters
                sql_update = sql_update1 + "?" + sql_update2 + "?";
                System.out.println("sql update to del state : " + sql_update);
         
                // The previous pass's statement is closed before a new one is prepared, so at most
                // one is open and the finally block only has to close the last.
                if (pstmt != null) pstmt.close();
                pstmt = connection.prepareStatement(sql_update); 
                pstmt.setString(1, detail[0]);
                pstmt.setString(2, detail[1]);
                // Each record is executed at once rather than batched. A failure stops the loop
                // after the earlier records' updates have already been sent.
                pstmt.execute();
                }
            
            } catch (SQLException ex) {
                    // Logged through three channels and not rethrown; the node returns normally
                    // even if no row was updated.
                    Logger.getLogger(UpdateHGCSubtoDel.class.getName()).log(Level.SEVERE, null, ex);             
                   ex.printStackTrace();
                context.logError(ex.getMessage());

            } catch (Exception ex) {
                Logger.getLogger(UpdateHGCSubtoDel.class.getName()).log(Level.SEVERE, null, ex);
                
                ex.printStackTrace();
                context.logError(ex.getMessage());
            } finally {
                // Separate try blocks let the connection go back to the module even when closing
                // the statement fails.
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
