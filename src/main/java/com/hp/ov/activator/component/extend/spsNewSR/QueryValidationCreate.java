/*
 * Checks whether a subscription create request clashes with rows already in hgc_subscription, and
 * writes the outcome to the workflow context. nodeEntered reads the IMSI, the MSISDN and a token
 * string from an order descriptor. It maps each token segment to service names through
 * hgc_token_config, then looks up subscriptions first by MSISDN and then by IMSI. A requested name
 * found in state 1 or 2 is dropped and yields an error text. Three context attributes named in the
 * node configuration receive a status, an array of subscription row maps and the kept names joined
 * by commas.
 */
package com.hp.ov.activator.component.extend.spsNewSR;

import com.hp.ov.activator.inventory.ParentOrder;
import com.hp.ov.activator.mwfm.component.WFConfigException;
import com.hp.ov.activator.mwfm.component.WFException;
import com.hp.ov.activator.mwfm.component.WFProcessNode;
import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;
import com.hp.ov.activator.mwfm.engine.module.extend.OrderDescriptor;
import com.hp.ov.activator.mwfmNLS.MsgHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueryValidationCreate
  extends WFProcessNode
{
  /**
   * Keys into the node configuration: VARIABLE0 names the order descriptor input, and the
   * OUTPUTVAR keys give the attribute names the three results are written under.
   */
  private String VARIABLE0 = "variable0";
  private String OUTPUTVAR0 = "outputvar0";
  private String OUTPUTVAR1 = "outputvar1";
  private String OUTPUTVAR2 = "outputvar2";
  /**
   * Attribute names copied from the configuration on each nodeEntered call: outputvar0 gets the
   * status, outputvar1 the row maps or an empty list, outputvar2 the comma-joined service names.
   */
  String variable0;
  String outputvar0;
  String outputvar1;
  String outputvar2;
  HashMap<String, String> suborder_hashmap = new HashMap();
  Map suborder_map = new HashMap();
  HashMap map = new HashMap();
  List<Map<String, String>> order_list = new ArrayList();

  public void init(HashMap paramHashMap)
    throws WFConfigException
  {
    super.init(paramHashMap);
  }

  public void nodeEntered()
    throws WFException
  {
    PreparedStatement pstmt = null;
    Connection connection = null;
    DatabaseModule localDatabaseModule = null;
    String dbModName = getStringValue("db", "db");
    String nms_service = null;
    String nms_status = null;
    String status = null;
    String parent_order = null;
    String job_id = null;
    String priority = null;
    String imsi = null;
    String msisdn = null;
    int imsi_state = 0;
    int msisdn_state = 0;
    String query_imsi = null;
    String query_msisdn = null;
    String service_name_hgc_sub = "";

    boolean imsi_partial_success = false;
    boolean msisdn_partial_success = false;
    String error_detail = null;
    // Starts true and becomes false only when a requested service name is found in state 1 or 2
    // for the MSISDN or the IMSI; error_detail then holds the text of the last such clash.
    boolean query_result = true;
    int k = 0;

    String comma = ",";
    String token = "";
    String ps_net_code = "";
    String ps_service_type = "";
    String token_mask = "";
    String service_name = "";
    String is_lte = "";
    String service_name_for_return = "";
    String service_name_for_return2 = "";
    String service_name_for_return_final = "";

    ArrayList<String[]> suborder_arraylist = new ArrayList<String[]>();

    ArrayList service_name_list = new ArrayList();
    ArrayList service_name_list_for_return = new ArrayList();
    ArrayList return_result = new ArrayList();

    boolean imsi_found = false;
    boolean msisdn_found = false;

    this.outputvar0 = ((String)this.config.get(this.OUTPUTVAR0));
    this.outputvar1 = ((String)this.config.get(this.OUTPUTVAR1));
    this.outputvar2 = ((String)this.config.get(this.OUTPUTVAR2));
    String sql_get_service_name = "select tokenname, ISLTESERVICE from hgc_token_config where psnetcode = ? and psservicetype = ? and tokenmask = ? ";
    String sql_select_imsi = "select * from hgc_subscription where imsi = ?";
    String sql_select_msisdn = "select state, imsi, servicename from hgc_subscription where msisdn = ?";
    ParentOrder parent_order_obj;

    // The input must hold an OrderDescriptor. If it is null, the getters below throw before the
    // try block, so that error leaves nodeEntered instead of being logged.
    OrderDescriptor parentOrder = (OrderDescriptor)getVariableOrConstant(this.VARIABLE0);
    parent_order_obj = new ParentOrder();
    imsi = parentOrder.getImsi();
    msisdn = parentOrder.getMsisdn();
    token = parentOrder.getTargetParam();

    System.out.println("############ start QueryQueryValidationCreate #################");
    System.out.println("imsi: " + imsi + " ; msisdn: " + msisdn);
    try {
      localDatabaseModule = (DatabaseModule)this.context.getModule(dbModName);
      // A WFException thrown here is caught by the generic catch at the end, so a missing module
      // or connection is only logged.
      if (localDatabaseModule == null) {
        throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"), new Object[] { dbModName }));
      }
      connection = localDatabaseModule.getConnection();
      if (connection == null)
      {
        throw new WFException(MessageFormat.format(MsgHandler.getString("641", "Could not get connection from database module: {0} "), new Object[] { dbModName }));
      }

      System.out.println("== token " + token);

      // Token layout: segments are split on ';', fields on '|', and key from value on ':'. For
      // 'PsNetCode:LTE|PsServiceType:150|M1:Y' the loop sets ps_net_code to LTE, ps_service_type
      // to 150 and token_mask to M1, the item just before a Y or S. The three values are not reset
      // between segments, so a segment without a key reuses the value from the previous segment.
      String[] sub_target_param = token.split("\\;");
      System.out.println("== token amount : " + Integer.toString(sub_target_param.length));
      // split always returns at least one element, so this loop prepares a statement at least once
      // and pstmt is set when it is closed after the loop.
      for (int i = 0; i < sub_target_param.length; i++)
      {
        String[] sub_target_param2 = sub_target_param[i].split("\\|");
        for (int j = 0; j < sub_target_param2.length; j++)
        {
          System.out.println("== sub_target_param2 : " + sub_target_param2[j]);
          String[] sub_target_param3 = sub_target_param2[j].split("\\:");
          for (k = 0; k < sub_target_param3.length; k++)
          {
            if (sub_target_param3[k].equals("PsNetCode"))
            {
              ps_net_code = sub_target_param3[(k + 1)];
            }
            if (sub_target_param3[k].equals("PsServiceType"))
            {
              ps_service_type = sub_target_param3[(k + 1)];
            }
            if ((sub_target_param3[k].equals("Y")) || 
              (sub_target_param3[k].equals("S")))
              token_mask = sub_target_param3[(k - 1)];
          }
        }
        // LTE or SRRI with service type 150 replaces any parsed mask with SRRI_LTE, so the example
        // above looks up mask SRRI_LTE rather than M1.
        if ((("LTE".equals(ps_net_code)) || ("SRRI".equals(ps_net_code))) && ("150".equals(ps_service_type)))
        {
          System.out.println("-- Initial SRRI tokenMask -- ");
          System.out.println("-- sub_target_param " + sub_target_param[i]);
          token_mask = "SRRI_LTE";
        }
        System.out.println("0.get servicename PSNetCode : " + ps_net_code + " PsServiceType : " + ps_service_type + " token_mask :" + token_mask);
        // Closes the statement from the previous segment before preparing the next one; each
        // segment runs its own lookup.
        if (pstmt != null) pstmt.close();
        pstmt = connection.prepareStatement(sql_get_service_name);
        pstmt.setString(1, ps_net_code);
        pstmt.setString(2, ps_service_type);
        pstmt.setString(3, token_mask);
        pstmt.executeQuery();

        ResultSet rs0 = null;
        rs0 = pstmt.getResultSet();

        // Every matching tokenname is appended, so one segment may add several names and different
        // segments may add the same name; the set below removes the duplicates.
        while (rs0.next()) {
          service_name = rs0.getString("tokenname");
          is_lte = rs0.getString("ISLTESERVICE");
          System.out.println("service_name : " + service_name);
          service_name_list.add(service_name);
        }
      }

      // Removing duplicates through a HashSet also drops the lookup order; the later loops and the
      // joined output follow the set's iteration order.
      Set hs = new HashSet();
      hs.addAll(service_name_list);
      service_name_list.clear();
      service_name_list.addAll(hs);

      System.out.println("service_name_list size : " + Integer.toString(service_name_list.size()));
      // A separate copy for the IMSI pass, so names removed during the MSISDN pass are still
      // checked against the IMSI rows, and the reverse also holds.
      ArrayList service_name_list2 = new ArrayList();
      service_name_list2.addAll(service_name_list);

      System.out.println("1.start Query by msisdn: " + msisdn);

      pstmt.close();
      pstmt = connection.prepareStatement(sql_select_msisdn);
      pstmt.setString(1, msisdn);
      pstmt.executeQuery();

      ResultSet rs2 = null;
      rs2 = pstmt.getResultSet();

      // For each row with this MSISDN, a requested service name in state 1 or 2 is a clash and is
      // removed from service_name_list. States 0, 3 and 9 mark partial success, and any other
      // state is only printed. Rows whose service name was not requested are ignored.
      while (rs2.next()) {
        msisdn_state = rs2.getInt("state");
        query_imsi = rs2.getString("imsi");
        service_name_hgc_sub = rs2.getString("servicename");
        for (int i = 0; i < service_name_list.size(); i++) {
          if (service_name_list.get(i).toString().equals(service_name_hgc_sub))
            if ((msisdn_state == 1) || (msisdn_state == 2))
            {
              query_result = false;
              error_detail = "STATUS=4, Description=MSISDN: " + msisdn + " has been assigned to IMSI: " + query_imsi;
              service_name_list.remove(i);
            } else {
              if ((msisdn_state == 9) || (msisdn_state == 3) || (msisdn_state == 0))
              {
                msisdn_partial_success = true;
                service_name_list_for_return.add(service_name_list.get(i).toString());
              }
              else
              {
                System.out.println("Error : state is not support " + msisdn_state);
              }
            }
        }
      }
      System.out.println("2.start Query by IMSI: " + imsi);
      pstmt.clearParameters();
      pstmt.close();

      // Fetches every column, because matched rows are returned whole to the caller as maps.
      pstmt = connection.prepareStatement(sql_select_imsi);
      pstmt.setString(1, imsi);
      pstmt.executeQuery();

      ResultSet rs = null;
      rs = pstmt.getResultSet();

      List<Map<String, String>> list = new ArrayList();
      List<Map<String, String>> all_list = new ArrayList();

      while (rs.next())
      {
        imsi_state = rs.getInt("state");
        query_msisdn = rs.getString("msisdn");
        service_name_hgc_sub = rs.getString("servicename");
        // Copies the row into a map keyed by column name. This local map hides the field of the
        // same name, so each row gets its own map, and all_list keeps every row for this IMSI
        // whatever its state or service.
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
        Map map = new HashMap();
        map.put("SID", hgc_list[0]);
        map.put("SUBTYPE", hgc_list[1]);
        map.put("NETWORKTYPE", hgc_list[2]);
        map.put("SERVICENAME", hgc_list[3]);
        map.put("SERVICEATTRIBUTES", hgc_list[4]);
        map.put("NETWORKCODE", hgc_list[5]);
        map.put("MSISDN", hgc_list[6]);
        map.put("IMSI", hgc_list[7]);
        map.put("STATE", hgc_list[8]);
        map.put("CREATEDATE", hgc_list[9]);
        map.put("UPDATEDATE", hgc_list[10]);
        map.put("ISPARENT__", hgc_list[11]);
        all_list.add(map);

        // Same state rules as the MSISDN pass, applied to service_name_list2; only rows whose
        // service is requested and in state 0, 3 or 9 are added to list.
        for (int i = 0; i < service_name_list2.size(); i++) {
          if (service_name_list2.get(i).toString().equals(service_name_hgc_sub))
            if ((imsi_state == 1) || (imsi_state == 2))
            {
              query_result = false;
              error_detail = "STATUS=4, Description=IMSI: " + imsi + " has been assigned to MSISDN: " + query_msisdn;
              service_name_list2.remove(i);
            } else {
              if ((imsi_state == 9) || (imsi_state == 3) || (imsi_state == 0))
              {
                imsi_partial_success = true;
                service_name_list_for_return.add(service_name_list2.get(i).toString());
                list.add(map);
              }
              else
              {
                System.out.println("Error : state is not support " + imsi_state);
              }
            }
        }
      }
      // The returned names are rebuilt here as the names left in both lists, so the names added
      // at the two earlier points never reach the output. A name dropped by either of the two
      // passes is not returned.
      service_name_list_for_return.clear();
      service_name_list_for_return.addAll(service_name_list);
      service_name_list_for_return.retainAll(service_name_list2);

      hs = new HashSet();
      hs.addAll(service_name_list_for_return);
      service_name_list_for_return.clear();
      service_name_list_for_return.addAll(hs);

      // Appends each name followed by a comma, and the substring below strips the last one: names
      // A and B give 'A,B,' and then 'A,B'.
      for (k = 0; k < service_name_list_for_return.size(); k++) {
        service_name_for_return2 = service_name_for_return2 + service_name_list_for_return.get(k).toString() + comma;
      }

      // Any surviving name sets imsi_partial_success, which selects the row-map output below even
      // when neither query pass set it.
      if (service_name_for_return2.length() > 0) {
        service_name_for_return_final = service_name_for_return2.substring(0, service_name_for_return2.length() - 1);
        imsi_partial_success = true;
      }

      System.out.println("== service_name_for_return_final : " + service_name_for_return_final);
      Map[] maps = list.toArray(new HashMap[list.size()]);
      Map[] maps_all = all_list.toArray(new HashMap[all_list.size()]);

      System.out.println("== list : " + list.toString());
      System.out.println("== all_list : " + all_list.toString());
      System.out.println("query_result:" + query_result + " ,msisdn_partial_success: " + msisdn_partial_success + " ,imsi_partial_success: " + imsi_partial_success);

      // STATUS=0 is written unless a clash occurred and neither pass found a usable state.
      // Example: an MSISDN row for requested name A in state 1 and no IMSI rows. A is removed,
      // nothing survives the intersection, both partial flags stay false, and outputvar0 gets the
      // MSISDN clash text.
      if ((query_result) || (msisdn_partial_success) || (imsi_partial_success)) {
        this.context.setAttribute(this.outputvar0, "STATUS=0");
        if (imsi_partial_success) {
          // Matched rows are preferred; when none matched but a name survived, every row found for
          // the IMSI is returned instead.
          if (list.size() > 0) {
            System.out.println("== list.size() > 0 ; return maps ");
            this.context.setAttribute(this.outputvar1, maps);
          } else {
            System.out.println("== list.size() < 0 ; return maps_all ");
            this.context.setAttribute(this.outputvar1, maps_all);
          }
          this.context.setAttribute(this.outputvar2, service_name_for_return_final);
        } else {
          // With no usable names, the row output is the empty suborder_arraylist and the name
          // output is an empty string.
          this.context.setAttribute(this.outputvar1, suborder_arraylist);
          this.context.setAttribute(this.outputvar2, "");
        }
      } else {
        this.context.setAttribute(this.outputvar0, error_detail);
        this.context.setAttribute(this.outputvar1, suborder_arraylist);
        this.context.setAttribute(this.outputvar2, "");
      }
    }
    catch (SQLException ex) {
      Logger.getLogger(QueryValidationCreate_ORG.class.getName()).log(Level.SEVERE, null, ex);
      ex.printStackTrace();
      this.context.logError(ex.getMessage());
    } catch (Exception ex) {
      Logger.getLogger(QueryValidationCreate_ORG.class.getName()).log(Level.SEVERE, null, ex);
      ex.printStackTrace();
      this.context.logError(ex.getMessage());
    }
    finally
    {
      // Each cleanup step has its own try, so a failure while closing the statement still lets the
      // connection go back to the module.
      try {
        if (pstmt != null)
          pstmt.close();
      } catch (Exception e1) {
        System.out.println("Exception1 : " + e1.toString());
      }
      try
      {
        if (connection != null)
          localDatabaseModule.releaseConnection(connection);
      }
      catch (Exception e2) {
        System.out.println("Exception2 : " + e2.toString());
      }
    }
  }
}
