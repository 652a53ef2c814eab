/*
 * Checks whether an IMSI and MSISDN pair has active subscriptions in hgc_subscription and
 * publishes a status code, a service-to-status map and the IMSI to the workflow context.
 * nodeEntered reads the inputs and runs one query over a connection from the configured database
 * module. It fills the map from each row, then sets the outputs only if nothing failed. Exceptions
 * inside the try are logged and not rethrown.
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

public class QueryValidationChange_ORG extends WFProcessNode {

	private String BEAN = "bean";
	private String BEAN_VARIABLE = "bean_variable";
	private String PARAM0 = "param0";
	private String PARAM1 = "param1";
	/**
	 * Configuration keys: the value config holds under each outputvarN key is the context
	 * attribute name that gets the matching result.
	 */
	private String OUTPUTVAR0 = "outputvar0";
	private String OUTPUTVAR1 = "outputvar1";
	private String OUTPUTVAR2 = "outputvar2";
	private String OUTPUTVAR3 = "outputvar3";
	private String OUTPUTVAR4 = "outputvar4";
	String bean;
	String bean_variable;
	String param0;
	String param1;
	String outputvar0;
	String outputvar1;
	String outputvar2;
	String outputvar3;
	String outputvar4;

    HashMap<String, String> suborder_hashmap = new HashMap<String, String>();
	Map suborder_map = new HashMap();
   	HashMap map = new HashMap();
	ArrayList<String[]> suborder_arraylist = new ArrayList<String[]>();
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
    String hgc_servicename = null;
    String hgc_state = null;
    String status = null;	
    String imsi = null;
    String msisdn = null;
    String error_detail = null;
	int i=0;
	
    outputvar0 = (String)config.get(OUTPUTVAR0);
    outputvar1 = (String)config.get(OUTPUTVAR1);
    outputvar2 = (String)config.get(OUTPUTVAR2);
    outputvar3 = (String)config.get(OUTPUTVAR3);
    outputvar4 = (String)config.get(OUTPUTVAR4);
    // A new map on each entry, so services from an earlier run of the same node instance are not
    // carried over.
    map = new HashMap();
    
    // Only rows with state 1 or 2 come back, so each service the loop sees is mapped to Activated.
    String sql_get_service = "select * from hgc_subscription where imsi = ? and msisdn = ? and state in (1,2)";
  

	bean = getStringValue(BEAN);
	bean_variable = getStringValue(BEAN_VARIABLE);
	param0 = getStringValue(PARAM0);
	param1 = getStringValue(PARAM1);
	// param0 and param1 must be non-null, because trim runs outside the try, so a null throws out
	// of nodeEntered instead of being logged.
	imsi = param0.trim();
	msisdn = param1.trim();
	
	System.out.println("############ start QueryValidationChange #################");
	System.out.println(bean+" : "+bean_variable+" : "+param0+" : "+param1);
     
    try{
	
       // A missing module or connection throws WFException, which the catch(Exception) below
       // catches and logs.
       databaseModule = (DatabaseModule) context.getModule(dbModName);
       if (databaseModule == null) 
           throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"),new Object[] { dbModName }));
          
        connection = databaseModule.getConnection();
        if (connection == null)
            throw new WFException(MessageFormat.format(MsgHandler.getString("641","Could not get connection from database module: {0} "),new Object[] { dbModName })); 
       
        pstmt = connection.prepareStatement(sql_get_service);
		
        // Placeholders are bound in query order, IMSI then MSISDN.
        pstmt.setString(1, imsi);
        pstmt.setString(2, msisdn);
        pstmt.executeQuery();
     
		System.out.println("start querying");
        ResultSet rs = null;
        
		rs = pstmt.getResultSet();
		
		while (rs.next()) {
			
			hgc_servicename = rs.getString("SERVICENAME");
			hgc_state = rs.getString("STATE");
			System.out.println("service : "+hgc_servicename+" ; status : "+hgc_state);
			// States 1 and 2 are Activated.
			if (hgc_state.equals("1") || hgc_state.equals("2"))
			{
				status = "Activated";
			}
			if (hgc_state.equals("0"))
			{
				status = "Deactivated";
			}
			// map is a field, made new on each call.
			map.put(hgc_servicename, status);
			// i counts matched rows; any positive count means STATUS=0.
			i++;
		}
		
		System.out.println("construct return value");
		// With no rows, outputvar0 carries STATUS=4 and a description instead of STATUS=0.
		if (i>0)
		{
		 context.setAttribute(outputvar0,"STATUS=0");
		}
		else
		{
		 error_detail = "STATUS=4"+", Description=MSISDN: "+msisdn+" has not been assigned to IMSI: "+imsi;
		 context.setAttribute(outputvar0,error_detail);
		}
		// outputvar1 always gets an empty string and outputvar2 the fixed value "1", whatever the
		// rows held.
		context.setAttribute(outputvar1,"");
		context.setAttribute(outputvar2,"1");
		context.setAttribute(outputvar3,map);
		// The trimmed IMSI is passed on, not the raw param0 value.
		context.setAttribute(outputvar4,imsi);

     }catch(SQLException ex) {
            Logger.getLogger(QueryValidationChange_ORG.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            context.logError(ex.getMessage());
     }
     
	 catch(Exception ex) {
            Logger.getLogger(QueryValidationChange_ORG.class.getName()).log(Level.SEVERE, null, ex);
            ex.printStackTrace();
            context.logError(ex.getMessage());	
	 }
	 finally{
	  // The statement is closed first, closing its result set with it, and then the connection
	  // goes back to the module. A failure in either step is only printed, so the other step still
	  // runs.
	  try{if(pstmt!=null) pstmt.close();}catch(Exception EE){System.out.println("Exception1 : "+EE.toString());}
      if (connection!=null)
      {      	try{databaseModule.releaseConnection(connection);}catch(Exception EE){System.out.println("Exception2 : "+EE.toString());}      }	 
	  }
    }	
}
