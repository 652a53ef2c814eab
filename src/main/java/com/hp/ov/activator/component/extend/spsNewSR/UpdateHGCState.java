/*
 * Sets the state of every hgc_subscription row that matches an MSISDN and IMSI to a new value, and
 * stamps updatedate with the database's sysdate. The MSISDN, IMSI and new state come from
 * variable0, variable1 and variable2. The number of updated rows is written as a string to the
 * context attribute named by outputvar0. Failures are logged and not rethrown, so outputvar0 stays
 * unset when the update does not complete. The connection is returned to the database module in
 * finally.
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

public class UpdateHGCState extends WFProcessNode {

    private String VARIABLE0 ="variable0";
    private String VARIABLE1 ="variable1";
    private String VARIABLE2 ="variable2";
    private String OUTPUTVAR0 = "outputvar0";         

    String variable0;
    String variable1;
    String variable2;
    String outputvar0;         

    @Override
    public void init(HashMap paramHashMap)
            throws WFConfigException {
        super.init(paramHashMap);
    }
    @Override
    @SuppressWarnings("empty-statement")
    public void nodeEntered()
            throws WFException {
        PreparedStatement pstmt = null;
        Connection connection = null;

        DatabaseModule localDatabaseModule = null;
        String dbModName = getStringValue("db", "db");
        int rowUpdate = 0;
        
        final DateFormat dateFormatDMY = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date now = new Date();
        String formatdate = dateFormatDMY.format(now);
        java.sql.Date sqlDate = new java.sql.Date(now.getTime()); 
        boolean insert_ready = false;
        int i = 0;

        int j = 0;
        String imsi = null;
        String msisdn = null;
        String new_state = null;
     
        // The placeholder order is state, msisdn, imsi, and the setString calls below must bind in
        // that order. updatedate uses the database clock, not the Java-side dates built above.
        String sql_update = "update hgc_subscription set state = ? , updatedate=sysdate " +"where msisdn = ? and imsi = ? ";
     
       //Initialize query parameter
       this.variable0 = getStringValue(this.VARIABLE0);
       this.variable1 = getStringValue(this.VARIABLE1);
       this.variable2 = getStringValue(this.VARIABLE2);
 
       this.outputvar0 = ((String) this.config.get(OUTPUTVAR0));

     
       // The variable order is MSISDN first and IMSI second, which matches the WHERE clause rather
       // than the IMSI-then-MSISDN order logged below.
       msisdn = this.variable0;
       imsi = this.variable1;
       new_state = this.variable2;
      
       System.out.println("update HGC_SUBSRCIPTION -- : "+imsi+" , MSISDN : "+msisdn+" , new_state : "+new_state);
       // insert_ready is set to true unconditionally, so the update block below runs on every
       // entry.
       insert_ready = true;

            if (insert_ready) {

                try {
                    localDatabaseModule = (DatabaseModule) this.context.getModule(dbModName);
                    if (localDatabaseModule == null) {
                        throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"), new Object[]{dbModName}));
                    }

                    connection = localDatabaseModule.getConnection();
                    if (connection == null) {
                        throw new WFException(MessageFormat.format(MsgHandler.getString("641", "Could not get connection from database module: {0} "), new Object[]{dbModName}));
                    }

                    pstmt = connection.prepareStatement(sql_update);
                   // The state is bound as a string and converted by the database to the column's
                   // type.
                   pstmt.setString(1,new_state);
                   pstmt.setString(2,msisdn);
                   pstmt.setString(3,imsi);
                  

                    // executeUpdate returns the count of matched rows. For example, it gives 0
                    // when no row has this pair and 2 when two rows share it, and outputvar0 then
                    // reads "0" or "2".
                    rowUpdate = pstmt.executeUpdate();
                    
                    System.out.println("Total update : "+Integer.toString(rowUpdate));
                    context.setAttribute(this.outputvar0, Integer.toString(rowUpdate));
                    

                } catch (SQLException ex) {
                    // Both catch blocks log to java.util.logging, stderr and the workflow context,
                    // and neither rethrows. This includes the WFExceptions raised above for a
                    // missing module or connection.
                    Logger.getLogger(UpdateHGCState.class.getName()).log(Level.SEVERE, null, ex);
                    ex.printStackTrace();
                    this.context.logError(ex.getMessage());
                } catch (Exception ex) {
                    Logger.getLogger(UpdateHGCState.class.getName()).log(Level.SEVERE, null, ex);
                    ex.printStackTrace();
                    this.context.logError(ex.getMessage());
                } finally {
                    // The statement is closed before the connection is released, and each step has
                    // its own try, so one failure does not skip the other.
                    try {
                        if (pstmt != null) {
                            pstmt.close();
                        }
                    } catch (Exception e) {
                        System.out.println("Exception1 : " + e.toString());
                    }

                    if (connection != null) {
                        try {
                            localDatabaseModule.releaseConnection(connection);
                        } catch (Exception e) {
                            System.out.println("Exception2 : " + e.toString());
                        }
                    }
                }

            }

        
    }
}
