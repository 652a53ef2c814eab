/*
 * Looks up every subscription row in states 1 to 3 for an IMSI and MSISDN pair, given as trimmed
 * param0 and param1, and publishes the rows to the workflow context. Each row is copied into a
 * column-keyed map, and these maps go to outputvar4 as an array. The field map collects service
 * name to "Activated" or "Deactivated" for outputvar2. The status string goes to outputvar0, the
 * last row's SUBTYPE to outputvar1 and the IMSI to outputvar3. Database and SQL failures are only
 * logged, and the connection is always released in finally.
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
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryValidationDeletion extends WFProcessNode {

    private String PARAM0 = "param0";
    private String PARAM1 = "param1";
    private String OUTPUTVAR0 = "outputvar0";
    private String OUTPUTVAR1 = "outputvar1";
    private String OUTPUTVAR2 = "outputvar2";
    private String OUTPUTVAR3 = "outputvar3";
    private String OUTPUTVAR4 = "outputvar4";
    private String OUTPUTVAR5 = "outputvar5";

    String param0;
    String param1;
    String outputvar0;
    String outputvar1;
    String outputvar2;
    String outputvar3;
    String outputvar4;
    String outputvar5;
    HashMap<String, String> hgc_hashmap = new HashMap<String, String>();
    Map suborder_map = new HashMap();
    HashMap map = new HashMap();
    List<Map<String, String>> order_list = new ArrayList<Map<String, String>>();

    @Override
    public void init(HashMap paramHashMap)
            throws WFConfigException {
        super.init(paramHashMap);
    }

    @Override
    public void nodeEntered()
            throws WFException {
        PreparedStatement pstmt = null;
        Connection connection = null;

        DatabaseModule localDatabaseModule = null;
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
        HashMap hashMap = new HashMap();
        int i = 0;
        ArrayList<String[]> list = new ArrayList();
        this.outputvar0 = ((String) this.config.get(OUTPUTVAR0));
        this.outputvar1 = ((String) this.config.get(OUTPUTVAR1));
        this.outputvar2 = ((String) this.config.get(OUTPUTVAR2));
        this.outputvar3 = ((String) this.config.get(OUTPUTVAR3));
        this.outputvar4 = ((String) this.config.get(OUTPUTVAR4));
        this.outputvar5 = ((String) this.config.get(OUTPUTVAR5));
        // The field is replaced on each entry. Without this, service statuses from an earlier run
        // of the same node instance would leak into outputvar2.
        map = new HashMap();

        //Retrieve subscriptions for the IMSI and MSISDN
        String sql_get_service = "select * from hgc_subscription where imsi = ? and msisdn = ? and state in (1,2,3)";

        //Initialize query parameter
        this.param0 = getStringValue(this.PARAM0);
        this.param1 = getStringValue(this.PARAM1);
        // Trimming happens before the try block, so an exception here bypasses the logging catch
        // blocks and leaves the node.
        imsi = this.param0.trim();
        msisdn = this.param1.trim();
        System.out.println("############ start QueryValidationChange #################");
        System.out.println("imsi : msisdn "+imsi+" : "+msisdn);
        try {
            localDatabaseModule = (DatabaseModule) this.context.getModule(dbModName);
            if (localDatabaseModule == null) {
                throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"), new Object[]{dbModName}));
            }

            connection = localDatabaseModule.getConnection();
            if (connection == null) {
                throw new WFException(MessageFormat.format(MsgHandler.getString("641", "Could not get connection from database module: {0} "), new Object[]{dbModName}));
            }

            
            //1.SELECT * from hgc_subscription WHERE IMSI = :A and MSISDN = :B
            pstmt = connection.prepareStatement(sql_get_service);
            pstmt.setString(1, imsi);
            pstmt.setString(2, msisdn);
            pstmt.executeQuery();
            System.out.println("start querying");
            ResultSet rs = null;
            rs = pstmt.getResultSet();
            List<Map<String, String>> list2 = new ArrayList<Map<String, String>>();
            // Each row builds a new map2 and a new array, so the maps collected in list2 are
            // independent per row.
            while (rs.next()) {
                Map<String, String> map2 = new HashMap<String, String>();
                // Array indices 0 to 11 follow the column order used for map2 below. The array
                // only feeds map2 and the three per-row locals.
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

                // These locals are overwritten per row, so after the loop they hold the last row's
                // values. That is why outputvar1 gets the last row's SUBTYPE, or null when there
                // are no rows.
                hgc_servicename = hgc_list[3];
                hgc_state = hgc_list[8];
                hgc_subtype = hgc_list[1];

                map2.put("SID", hgc_list[0]);
                map2.put("SUBTYPE", hgc_list[1]);
                map2.put("NETWORKTYPE", hgc_list[2]);
                map2.put("SERVICENAME", hgc_list[3]);
                map2.put("SERVICEATTRIBUTES", hgc_list[4]);
                map2.put("NETWORKCODE", hgc_list[5]);
                map2.put("MSISDN", hgc_list[6]);
                map2.put("IMSI", hgc_list[7]);
                map2.put("STATE", hgc_list[8]);
                map2.put("CREATEDATE", hgc_list[9]);
                map2.put("UPDATEDATE", hgc_list[10]);
                map2.put("ISPARENT__", hgc_list[11]);

                System.out.println("service : "+hgc_servicename+" ; "+"state : "+hgc_state);
                // States 1, 2 and 3 are all reported as "Activated".
                if(hgc_state.equals("1") || hgc_state.equals("2") || hgc_state.equals("3")){
                    
                    status = "Activated";
                }
                // A state outside 0 to 3 leaves status at the value from the previous row, or null
                // for the first row.
                if(hgc_state.equals("0")){
                    
                 status = "Deactivated";
                }
                // Keys are service names, so if two rows share a service, the later row's status
                // replaces the earlier one.
                map.put(hgc_servicename, status);
             
                list2.add(map2);
                // i counts the matched rows. For example, three rows give i = 3 and then
                // "STATUS=0", and zero rows give the STATUS=4 message.
                i++;
            }

            // The array holds the same row maps as list2, in query order.
            Map[] array = list2.toArray(new HashMap[list2.size()]);

            System.out.println("Return Map : " + list2.toString());
            System.out.println("construct return value");
            if (i > 0) {
                this.context.setAttribute(this.outputvar0, "STATUS=0");

            }else {

                // Example: MSISDN 222 and IMSI 111 give "STATUS=4, Description=MSISDN: 222 has not
                // been assigned to IMSI: 111".
                error_detail = "STATUS=4" + ", " + "Description=MSISDN: " + msisdn + " has not been assigned to IMSI: " + imsi;
                this.context.setAttribute(this.outputvar0, error_detail);
            }
            // These four attributes are written on the success path whether or not rows were
            // found. With no rows, outputvar1 is null, outputvar2 is an empty map and outputvar4
            // is an empty array.
            this.context.setAttribute(this.outputvar1, hgc_subtype);
            this.context.setAttribute(this.outputvar2, map);
            this.context.setAttribute(this.outputvar3, imsi);
            this.context.setAttribute(this.outputvar4, array);
        } catch (SQLException ex) {
            // On any exception, none of the output attributes set after the failing step are
            // written, and the node returns normally after logging.
            Logger.getLogger(QueryValidationChange.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            this.context.logError(ex.getMessage());
        } catch (Exception ex) {
            Logger.getLogger(QueryValidationChange.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            this.context.logError(ex.getMessage());
        } finally {
            // The statement is closed first and the connection is then returned to the module.
            // Separate try blocks ensure that a close failure does not stop the release.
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
