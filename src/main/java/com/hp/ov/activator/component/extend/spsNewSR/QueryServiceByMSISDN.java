/*
 * Looks up a subscriber's services in hgc_subscription by MSISDN and returns the results through
 * two process attributes. nodeEntered resets its per-call collections and queries rows whose state
 * is 1 or 2. For each row it records the service name and network code in two lists kept in the
 * same order, and adds a service-to-status entry to map. When rows are found the two lists become
 * the outputs; otherwise both outputs get the same error text. Exceptions raised inside the try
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
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryServiceByMSISDN extends WFProcessNode{
    
    /**
     * Key of the input value that holds the MSISDN, which is read through getStringValue.
     */
    private String PARAM0 = "param0";

    /**
     * Names of the two output attributes. They are read straight from config in nodeEntered and
     * used as the keys set on context.
     */
    private String OUTPUTVAR0 = "outputvar0";
    private String OUTPUTVAR1 = "outputvar1";
    
    String param0;
    String outputvar0;
    String outputvar1;
    
    /*global variable*/
    
    HashMap<String, String> hgc_hashmap = new HashMap<String, String>();
    
    Map suborder_map = new HashMap();
    
    HashMap map = new HashMap();
    HashMap network_map = new HashMap();
    ArrayList service_array = new ArrayList();
    ArrayList network_array = new ArrayList();
    
    List<Map<String, String>> order_list = new ArrayList<Map<String, String>>();
    
    @Override
    public void init(HashMap paramHashMap) throws WFConfigException {

        super.init(paramHashMap);
    }

    public void nodeEntered() throws WFException {
        PreparedStatement pstmt = null;
        
        Connection connection = null;
        DatabaseModule databaseModule = null;
        String dbModName = getStringValue("db", "db");
        
        String hgc_sid = null; 
        String hgc_subtype = null;
        String hgc_networktype = null;
        String hgc_servicename = null;
        String hgc_serviceattrubute = null;
        String hgc_networkcode = null;
        String hgc_msisdn = null;
        String hgc_imsi = null;
        String hgc_state = null;
        String hgc_createdate = null;
        String hgc_updatedate = null;
        String hgc_isparent = null;
        String status = null;
        
        String imsi = null;
        String msisdn = null;
        String error_detail = null;
        HashMap network_service = new HashMap();
        int i = 0;
        ArrayList my_array = new ArrayList();
        
        outputvar0 = (String) config.get(OUTPUTVAR0);
        outputvar1 = (String) config.get(OUTPUTVAR1);
        // map, service_array and network_array are replaced at the start of every call, so results
        // never carry over between calls on the same node instance.
        map = new HashMap();
        service_array = new ArrayList();
        network_array = new ArrayList();
        
        // Only rows in state 1 or 2 are returned, so STATE is never null in the loop below and
        // hgc_state.equals cannot fail.
        String sql_get_service = "select * from hgc_subscription where msisdn = ? and state in (1,2)";
        
        param0 = getStringValue(PARAM0);
        
        // The value is trimmed before binding so surrounding spaces do not defeat the equality
        // match. This sits outside the try, so a null param0 throws out of nodeEntered.
        msisdn = param0.trim();

        System.out.println("############ start QueryValidationChange #################");
        
        System.out.println("msisdn " + msisdn);
        
        
        try {

          databaseModule = (DatabaseModule) context.getModule(dbModName);
          if (databaseModule == null) {

            throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"), dbModName));
          }

          connection = databaseModule.getConnection();

          if (connection == null) {
            throw new WFException(MessageFormat.format(MsgHandler.getString("641", "Could not get connection from database module: {0} "), dbModName));
          }
          
          pstmt = connection.prepareStatement(sql_get_service);
          
          pstmt.setString(1,msisdn);
          pstmt.executeQuery();

          System.out.println("start querying");

          java.sql.ResultSet rs = null;
          
          rs = pstmt.getResultSet();
          List<Map<String, String>> list = new ArrayList<Map<String, String>>();
          
          while (rs.next()) {
              
              Map<String, String> serviceMap = new HashMap<String, String>();              
              // Each row's columns are copied into a 12-slot array and then into serviceMap under
              // their column names. Only the service name, state and network code feed the
              // outputs.
              String[] hgc_list = new String[12];
              
              
              hgc_list[0] = rs.getString("SID");
              hgc_list[1] = rs.getString("SUBTYPE");
              hgc_list[2] = rs.getString("NETWORKTYPE");
              hgc_list[3] = rs.getString("SERVICENAME");
              hgc_list[4] = rs.getString("SERVICEATTRIBUTES");
              hgc_list[5] = rs.getString("NETWORKCODE");
              hgc_list[6] = rs.getString("MSISDN");
              hgc_list[7] = rs.getString("IMSI");
              hgc_list[8] = rs.getString("STATE");
              hgc_list[9] = rs.getString("CREATEDATE");
              hgc_list[10] = rs.getString("UPDATEDATE");
              hgc_list[11] = rs.getString("ISPARENT__");
              
              hgc_servicename = hgc_list[3];
              hgc_state = hgc_list[8];
              hgc_subtype = hgc_list[1];
              hgc_networkcode = hgc_list[5];
              
              serviceMap.put("SID",hgc_list[0]);
              serviceMap.put("SUBTYPE",hgc_list[1]);
              serviceMap.put("NETWORKTYPE",hgc_list[2]);
              serviceMap.put("SERVICENAME",hgc_list[3]);
              serviceMap.put("SERVICEATTRIBUTES",hgc_list[4]);
              serviceMap.put("NETWORKCODE",hgc_list[5]);
              serviceMap.put("MSISDN",hgc_list[6]);
              serviceMap.put("IMSI",hgc_list[7]);
              serviceMap.put("STATE",hgc_list[8]);
              serviceMap.put("CREATEDATE",hgc_list[9]);
              serviceMap.put("UPDATEDATE",hgc_list[10]);
              serviceMap.put("ISPARENT__",hgc_list[11]);
              
              System.out.println("service : " + hgc_servicename + " ; state : " + hgc_state);
              
              // status is reassigned only for '1' (Activated) and '0' (Deactivated). A state-2 row
              // keeps the previous row's status, or null if it comes first. For example, rows
              // (svcA,1) and (svcB,2) give map {svcA=Activated, svcB=Activated}.
              if(hgc_state.equals("1"))
              {
                  status = "Activated";
              }
              
              if(hgc_state.equals("0"))
              {
                  status = "Deactivated";
              }
              
              // A repeated service name overwrites its earlier status in map, while service_array
              // keeps every occurrence.
              map.put(hgc_servicename,status);

              list.add(serviceMap);
              // service_array and network_array grow together, so index k in both describes the
              // same row.
              service_array.add(hgc_servicename);
              network_array.add(hgc_networkcode);
                                  
              // i counts the rows read and decides which output branch runs below.
              i++;
              
          }
          
          Map[] maps = list.toArray(new HashMap[list.size()]);
          
          
          System.out.println("construct return value");
          
          //If exists resources and services
          if(i > 0)
          {
              // The outputs are ArrayLists here but Strings in the else branch, so code that reads
              // these attributes must handle both types.
              context.setAttribute(outputvar0,service_array);
              context.setAttribute(outputvar1,network_array);
          }
          else //No exist services for particular subscriber
          {
              // Both outputs carry the same message; for input ' 123 ' it reads 'no services and
              // resources are there for particular msisdn 123'.
              error_detail = "no services and resources are there for particular msisdn " + msisdn;
              
              context.setAttribute(outputvar0,error_detail);
              context.setAttribute(outputvar1,error_detail);
          }
          
          
        } catch (SQLException ex) {
          // On any exception inside the try, neither output attribute is set by this call; the
          // error is logged and swallowed.
          Logger.getLogger(QueryServiceByMSISDN.class.getName()).log(Level.SEVERE, null, ex);

          ex.printStackTrace();
          context.logError(ex.getMessage());
        } catch (Exception ex) {
          Logger.getLogger(QueryServiceByMSISDN.class.getName()).log(Level.SEVERE, null, ex);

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

          // The connection is released only if one was obtained, and a failure to release is
          // printed rather than thrown.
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
