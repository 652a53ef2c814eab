/*
 * Checks that an IMSI and MSISDN pair has subscriptions in the hgc_subscription table and
 * publishes what it finds to the workflow context. The engine calls init with the node's
 * configuration and then nodeEntered. nodeEntered reads the two inputs and runs one prepared query
 * over a connection from the configured database module. Each returned row becomes a
 * service-to-status entry and a full column map. Outputs are set only when the query completes; an
 * exception inside the try is logged to the context, and the node returns without setting them.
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

public class QueryValidationChangeImsi extends WFProcessNode {

	/**
	 * Configuration keys: the value config holds under each outputvarN key is the name of the
	 * context attribute that receives that result.
	 */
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
    public void init(HashMap paramHashMap)  throws WFConfigException{
        super.init(paramHashMap);       
    }

    @Override
    public void nodeEntered() throws WFException{

    PreparedStatement pstmt = null;
    Connection connection = null;
    DatabaseModule databaseModule = null;
    String dbModName = getStringValue("db","db");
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
	HashMap suborder_hashmap = new HashMap();
	int i=0;
	String[] hgc_list;
	List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	
	
	
    // Resolve, on every entry, the context attribute names that the results below are stored
    // under.
    outputvar0 = (String)config.get(OUTPUTVAR0);
    outputvar1 = (String)config.get(OUTPUTVAR1);
    outputvar2 = (String)config.get(OUTPUTVAR2);
    outputvar3 = (String)config.get(OUTPUTVAR3);
    outputvar4 = (String)config.get(OUTPUTVAR4);
    outputvar5 = (String)config.get(OUTPUTVAR5);
    // A new map on each entry, so statuses from an earlier run of this node instance do not carry
    // over.
    map = new HashMap();
    // The first UNION branch keeps only the newest BASIC-AUC row for the pair, whatever its state:
    // rows are sorted by CREATEDATE descending and ROWNUM<2 keeps one. The second branch adds
    // every other service whose state is 1 or 2. UNION drops exact duplicate rows and does not
    // keep the inner ordering. Example: two BASIC-AUC rows with states 0 (older) and 1 (newer)
    // yield only the state-1 row.
    String sql_get_service = "select * from (select * from hgc_subscription where  imsi = ? and msisdn = ? and servicename='BASIC-AUC'  ORDER BY CREATEDATE DESC) where ROWNUM<2 union select * from hgc_subscription where ( imsi = ? and msisdn = ? and state in (1,2) and servicename !='BASIC-AUC')";
  
	// Both inputs must be non-null, because trim runs before the try block, so a null here throws
	// out of nodeEntered instead of being logged.
	param0 = getStringValue(PARAM0);
	param1 = getStringValue(PARAM1);
	imsi = param0.trim();
	msisdn = param1.trim();
	
	System.out.println("############ start QueryValidationChange #################");
	System.out.println("imsi : msisdn "+imsi+" : "+msisdn);
	     
    try{
	
       // A missing module or a null connection throws WFException, which the catch(Exception)
       // below logs instead of passing on.
       databaseModule = (DatabaseModule) context.getModule(dbModName);
       if (databaseModule == null) 
           throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"),new Object[] { dbModName }));
          
        connection = databaseModule.getConnection();
        if (connection == null)
            throw new WFException(MessageFormat.format(MsgHandler.getString("641","Could not get connection from database module: {0} "),new Object[] { dbModName })); 
       
        pstmt = connection.prepareStatement(sql_get_service);
		
        // The pair is bound twice because each UNION branch has its own two placeholders, in the
        // order imsi, msisdn, imsi, msisdn.
        pstmt.setString(1, imsi);
        pstmt.setString(2, msisdn);
        pstmt.setString(3, imsi);
        pstmt.setString(4, msisdn);
        pstmt.executeQuery();
     
		System.out.println("start querying");
        ResultSet rs = null;
        
		rs = pstmt.getResultSet();
		
		
			
		while (rs.next()) {
			hgc_list = new String[12];
			Map<String, String> map2 = new HashMap<String, String>();
			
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
			
			// After the loop these hold the last row's values; of the three, only hgc_subtype is
			// published.
			hgc_servicename = hgc_list[3];				//servicename
			hgc_state = hgc_list[8];				//state
			hgc_subtype = hgc_list[1];			//subtype
			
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
			System.out.println("service : "+hgc_servicename+" ; state : "+ hgc_state);
			// States 1 and 2 are Activated. Any other state of the BASIC-AUC row is Deactivated.
			if (hgc_state.equals("1") || hgc_state.equals("2"))
			{
				status = "Activated";
			}
			else
			{
				status = "Deactivated";
			}
			// map is a field, made new on each call. A later row with the same service name
			// overwrites the earlier one.
			map.put(hgc_servicename, status);
			
			list.add(map2);
			// i counts the rows read and decides which status string is written below.
			i++;
		}
	
		// Row maps in the order the query returned them; the array is empty when nothing matched.
		Map[] hgc_subscription_map_array = list.toArray(new HashMap[list.size()]);
		
		System.out.println("construct return value");
		// Example: no rows for imsi 123 and msisdn 456 gives "STATUS=4, Description=MSISDN: 456
		// has not been assigned to IMSI: 123".
		if (i>0)
		{
		 context.setAttribute(outputvar0,"STATUS=0");
		}
		else
		{
		  error_detail = "STATUS=4"+", Description=MSISDN: "+msisdn+" has not been assigned to IMSI: "+imsi;
		  context.setAttribute(outputvar0,error_detail);
		}
		// The SUBTYPE of the last row read, or null when there were no rows.
		context.setAttribute(outputvar1,hgc_subtype);
		context.setAttribute(outputvar2,map);
		context.setAttribute(outputvar3,imsi);
		context.setAttribute(outputvar4,hgc_subscription_map_array);

     }catch(SQLException ex) {
            Logger.getLogger(QueryValidationChange.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            context.logError(ex.getMessage());
     }
     
	 catch(Exception ex) {
            Logger.getLogger(QueryValidationChange.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            context.logError(ex.getMessage());	
	 }
	 finally{
	  // The statement is closed before the connection goes back to the module, and closing it also
	  // closes its result set. Failures here are only printed, so the release step still runs.
	  try{if(pstmt!=null) pstmt.close();}catch(Exception EE){System.out.println("Exception1 : "+EE.toString());}
      if (connection!=null)
      {      	try{databaseModule.releaseConnection(connection);}catch(Exception EE){System.out.println("Exception2 : "+EE.toString());}      }	 
	  }
    }	
}
