/*
 * Updates the state column of hgc_subscription for one msisdn/imsi pair across several service
 * names, using a single JDBC batch. nodeEntered reads the four inputs and splits the service list
 * on commas. It then borrows a connection from the named DatabaseModule and queues one
 * parameterized update per service. After running the batch, it stores the summed row count as a
 * string in the context attribute named by the outputvar0 config entry. Failures inside the try
 * are logged and not rethrown.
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Workflow node that sets the state of the hgc_subscription rows for one msisdn/imsi pair, one row
 * per service name in a comma-separated list. The number of rows updated is written to outputvar0.
 */
public class UpdateHGCStateByServiceName extends WFProcessNode {

    /**
     * Parameter names for the inputs: msisdn, imsi, new state and the comma-separated service list
     * map to variable0 through variable3 in that order.
     */
    private String MSISDN_KEY = "variable0";
    private String IMSI_KEY = "variable1";
    private String NEW_STATE_KEY = "variable2";
    private String SERVICE_LIST_KEY = "variable3";
    /**
     * Unlike the four inputs, this key is read straight from config. Its value is therefore the
     * name of the context attribute that receives the count, not the count itself.
     */
    private String OUTPUT_KEY = "outputvar0";
    
    String msisdnValue;
    String imsiValue;
    String newStateValue;
    String serviceListValue;
    String outputValue;
    
    
    @Override
    public void init(HashMap paramHashMap) throws WFConfigException {
        super.init(paramHashMap);
    }
	
    public void nodeEntered() throws WFException {   
        
        PreparedStatement pstmt = null;
        Connection connection = null;
        DatabaseModule localDatabaseModule = null;
        String dbModName = getStringValue("db", "db");
        int rowUpdate = 0;
        DateFormat dateFormatDMY = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date now = new Date();
        String currDMY = dateFormatDMY.format(now);
        java.sql.Date sqlDate = new java.sql.Date(now.getTime());
        boolean insert_ready = false;
        int i = 0;
        int j = 0;
        String imsi = null;
        String msisdn = null;
        String new_state = null;
        String input_service_list = null;
        String sql_update = "update hgc_subscription set state = ? , updatedate=sysdate where msisdn = ? and imsi = ? and servicename = ? ";
        
        msisdnValue = getStringValue(MSISDN_KEY);
        imsiValue = getStringValue(IMSI_KEY);
        newStateValue = getStringValue(NEW_STATE_KEY);
        serviceListValue = getStringValue(SERVICE_LIST_KEY);
        outputValue = (String) this.config.get(OUTPUT_KEY);
        
        msisdn = msisdnValue;
        imsi = imsiValue;
        new_state = newStateValue;
        input_service_list = serviceListValue;
        // String.split drops trailing empty pieces and keeps spaces: "GPRS,VOICE," gives two
        // names, and an empty list gives one empty name. A null list throws here, before the try,
        // so that exception is not caught by the handlers below.
        String[] service_name = input_service_list.split(",");
        
        insert_ready = true;
        
        if (insert_ready) {  
            try {
                // A WFException thrown for a missing module or connection is caught by the generic
                // handler below. It is logged rather than passed on to the workflow engine.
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
          
                  
                // The statement is prepared once and reused. Each loop pass rebinds all four
                // parameters before addBatch, so no value carries over from the previous service.
                pstmt = connection.prepareStatement(sql_update);           
                for (i = 0; i < service_name.length; i++) {
                    // print information
                    System.out.println("imsi: " + imsi + " msisdn:" + msisdn + " servicename" + service_name[i] + " new_state: " + new_state);                      
                    pstmt.setString(1, new_state);
                    pstmt.setString(2, msisdn);
                    pstmt.setString(3, imsi);
                    pstmt.setString(4, service_name[i]);
                    pstmt.addBatch();

                }
            // Each element is the row count of one queued update: counts {1,0,1} for three
            // services sum to 2, which is stored as "2".
            int[] updateCounts = pstmt.executeBatch();                 
            rowUpdate = Arrays.stream(updateCounts).sum();
            // Reached only when the batch succeeds; on any exception the output attribute is not
            // set by this run.
            context.setAttribute(outputValue, Integer.toString(rowUpdate));
            
            
            } catch (SQLException ex) {
                    // Errors go to java.util.logging, stderr and the workflow log but are not
                    // rethrown, so the node returns normally.
                    Logger.getLogger(UpdateHGCStateByServiceName.class.getName()).log(Level.SEVERE, null, ex);             
                   ex.printStackTrace();
                context.logError(ex.getMessage());

            } catch (Exception ex) {
                Logger.getLogger(UpdateHGCStateByServiceName.class.getName()).log(Level.SEVERE, null, ex);
                
                ex.printStackTrace();
                context.logError(ex.getMessage());
            } finally {
                // Closing the statement in its own try keeps a close failure from skipping the
                // connection release below.
                try {
                    if (pstmt != null) {
                        pstmt.close();
                    }
                } catch (Exception localException1) {
                    System.out.println("Exception1 : " + localException1.toString());
                }
                // connection is non-null only after localDatabaseModule was found, so the module
                // reference is set here.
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
