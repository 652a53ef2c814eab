/*
 * Inserts subscription rows into HGC_SUBSCRIPTION from one delimited text value. nodeEntered
 * splits the value into records on '|' and binds each record's comma-separated fields to a single
 * prepared INSERT. Each bound record is queued in a batch, and the batch is sent once all records
 * are bound. Errors raised inside the try are logged and not rethrown, and any connection obtained
 * goes back to the database module in the finally block.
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

public class InsertNewHGCSub extends WFProcessNode{
    
    /**
     * Key of the process value. Its text is read on every call into sub_order_detail, replacing
     * the previous call's input.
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
        
        // Createdate is bound as text and parsed by to_date, so field 9 of each record must have
        // the shape dd-MM-yyyy HH:mm:ss with a 24-hour clock. isparent__ is bound as '0' for every
        // row.
        String sql_insert_subscription = "INSERT INTO HGC_SUBSCRIPTION (SID,SUBTYPE, NETWORKTYPE, SERVICENAME, SERVICEATTRIBUTES, NETWORKCODE, MSISDN, IMSI, STATE, Createdate, isparent__) VALUES  (?,?,?,?,?,?,?,?,?,to_date(?, 'DD-MM-YYYY HH24:MI:SS'),?)";
        
        /*
        Get subscriber order detail, records separated by '|'
        */
        sub_order_detail = getStringValue(SUB_ORDER_DETAIL);
        
        System.out.println("subscriber_order_detail : " + sub_order_detail);
        
        // The split runs before the try, so a null value raises NullPointerException out of
        // nodeEntered instead of being logged below.
        String[] sub_order = sub_order_detail.split("\\|");
        
        insert_ready = true;

        if (insert_ready) {
            
            try {
                
                databaseModule = (DatabaseModule) context.getModule(dbModName);
                if (databaseModule == null) {

                    throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"), dbModName));
                }

                connection = databaseModule.getConnection();

                if (connection == null) {
                    throw new WFException(MessageFormat.format(MsgHandler.getString("641",
                            "Could not get connection from database module: {0} "), dbModName));
                }
                
                    // One statement serves every record, and each pass rebinds all eleven
                    // placeholders before addBatch.
                    pstmt = connection.prepareStatement(sql_insert_subscription);
                    
                    for(i=0; i< sub_order.length; i++) {
                        
                        System.out.println( "== subscriber_detail " + Integer.toString(i) + ": " + sub_order[i]);
                        //Split to create array String of Subscriber_detail
                        
                        String[] detail = sub_order[i].split(",");
                        // Each record needs ten fields, in order: SID, subtype, network type,
                        // service name, attributes, network code, MSISDN, IMSI, state and create
                        // date. String.split drops trailing empty strings, so a record that ends
                        // in empty fields has fewer than ten elements and throws
                        // ArrayIndexOutOfBoundsException; that is logged below and nothing is
                        // inserted.
                        pstmt.setString(1, detail[0]);
                        pstmt.setString(2, detail[1]);
                        pstmt.setString(3, detail[2]);
                        pstmt.setString(4, detail[3]);
                        // An empty attributes field in the middle of a record survives the split
                        // as "" and is stored as SQL NULL. For example, in
                        // 'A,B,C,D,,F,G,H,1,<date>' detail[4] is empty, so column 5 gets NULL.
                        if (detail[4].length() > 0) {
                            pstmt.setString(5, detail[4]);
                        } else {
                            pstmt.setNull(5, java.sql.Types.VARCHAR);
                        }
                        
                        pstmt.setString(6, detail[5]);
                        pstmt.setString(7, detail[6]);
                        pstmt.setString(8, detail[7]);
                        pstmt.setString(9, detail[8]);
                        pstmt.setString(10, detail[9]);
                        pstmt.setString(11, "0");

                        pstmt.addBatch();
                    }
                    
                    //start insert
                    pstmt.executeBatch();

            } catch (SQLException ex) {
                // The batch runs only after every record has bound, so one bad record means this
                // call adds no rows. The error is then logged and swallowed.
                Logger.getLogger(InsertNewHGCSub.class.getName()).log(Level.SEVERE, null, ex);

                ex.printStackTrace();
                context.logError(ex.getMessage());
            } catch (Exception ex) {
                Logger.getLogger(InsertNewHGCSub.class.getName()).log(Level.SEVERE, null, ex);

                ex.printStackTrace();
                context.logError(ex.getMessage());
            } finally {
                try {
                    if (pstmt != null) {
                        pstmt.close();
                    }

                } catch (Exception e) {
                    System.out.println("Exception1 : " + e.toString());
                }

                // The release has its own try, so an error while closing the statement does not
                // stop the connection from going back to the module.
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
