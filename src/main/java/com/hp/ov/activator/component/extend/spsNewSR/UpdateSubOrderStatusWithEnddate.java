/*
 * A workflow node that, when entered, sets psstatus, STATUSDATE and ENDDATE on the
 * hgc_provision_split row with a given psid. nodeEntered takes psid, status and two date strings
 * from node parameters, finds the named DatabaseModule in the workflow context, borrows a
 * connection and runs one parameterised UPDATE. The database converts the date strings itself, so
 * they must already follow the pattern in the SQL. The statement is closed and the connection
 * returned in finally, and any Exception caught from the update is logged, not rethrown.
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

public class UpdateSubOrderStatusWithEnddate extends WFProcessNode
{
   /**
    * Parameter names passed to getStringValue; the four KEY_VALUE entries become the four bind
    * values.
    */
   private String BEAN    = "bean";
   private String DB          = "db";
   private String KEY_FIELD0 = "key_field0";
   private String KEY_FIELD1 = "key_field1";
   private String KEY_FIELD2 = "key_field2";
   private String KEY_FIELD3 = "key_field3";
   private String KEY_VALUE0 = "key_value0";
   private String KEY_VALUE1 = "key_value1";
   private String KEY_VALUE2 = "key_value2";
   private String KEY_VALUE3 = "key_value3";

   /**
    * Instance copies of the parameters, overwritten on each entry, so they reflect only the latest
    * call.
    */
   String bean,db,key_field0,key_field1,key_field2,key_field3,key_value0,key_value1,key_value2,key_value3;


	/**
	 * Nothing is read here; all parameter values are fetched at each nodeEntered call.
	 */
	public void init(HashMap params) throws WFConfigException
	{
		super.init(params);
	}

	public void nodeEntered() throws WFException
	{
		PreparedStatement pstmt = null;
		Connection con=null;
                DatabaseModule dbm=null;
                // Identifies which DatabaseModule to look up in the workflow context.
                String dbModName = getStringValue(DB, "db");
		int rowUpdate=0;

		DateFormat dateFormatDMY = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		Date today = new Date();
                java.sql.Date sqldate = new java.sql.Date(today.getTime());
				
		boolean insert_ready;
		int    i,j;
		String psid=null;
		String psstatus=null;
		String status_date=null;
		String end_date=null;

		// TO_DATE parses each date string as two-digit day, two-digit month, four-digit year and
		// 24-hour time separated by dashes, spaces and colons; a string in another form makes
		// executeUpdate throw an SQLException, which is caught and logged below.
		String sql_update="update hgc_provision_split set psstatus = ? , STATUSDATE=TO_DATE( ? ,'DD-MM-YYYY HH24:MI:SS'), ENDDATE=TO_DATE( ? ,'DD-MM-YYYY HH24:MI:SS') where psid = ? ";
		
		bean = getStringValue(BEAN);
		db = getStringValue(DB);
		key_field0 = getStringValue(KEY_FIELD0);
                key_field1 = getStringValue(KEY_FIELD1);
                key_field2 = getStringValue(KEY_FIELD2);
                key_field2 = getStringValue(KEY_FIELD3);
                key_value0 = getStringValue(KEY_VALUE0);
                key_value1 = getStringValue(KEY_VALUE1);
                key_value2 = getStringValue(KEY_VALUE2);
                key_value3 = getStringValue(KEY_VALUE3);

		insert_ready=false;
   		// key_value0 is the row key, key_value1 the status, key_value2 the value for STATUSDATE
   		// and key_value3 the value for ENDDATE.
   		psid=key_value0;
		psstatus=key_value1;
		status_date=key_value2;
		end_date=key_value3;

				System.out.println( "update HGC_PROVISION_SPLIT -- psid : " + psid + " , psstatus : " + psstatus + " , current_date : " + status_date + ",log_message :" + end_date);

				// Always true at this point, so every entry attempts the update.
				insert_ready=true;

		if(insert_ready){

			try {

					dbm = (DatabaseModule)context.getModule(dbModName);
            			
					// A WFException thrown here does not leave nodeEntered; it lands in the catch
					// (Exception) below and is only logged.
					if (dbm==null){
					    throw new WFException(MessageFormat.format (MsgHandler.getString(
                                    		"640", "Unable to find database module: {0}"), new Object[] {dbModName}));
            				}

					con = dbm.getConnection();

					if (con==null){
					    throw new WFException(MessageFormat.format (MsgHandler.getString(
                                    		"641", "Could not get connection from database module: {0} "), new Object[] {dbModName}));
            				}

					pstmt = con.prepareStatement (sql_update);

					// Bind order follows the placeholders: status, STATUSDATE string, ENDDATE
					// string, then psid for the WHERE clause.
					pstmt.setString(1,  psstatus);
					pstmt.setString(2,  status_date);
					pstmt.setString(3,  end_date);
					pstmt.setString(4,  psid);


					// Counts rows matching psid; 0 means no row was touched and nothing else
					// reports it.
					rowUpdate=pstmt.executeUpdate();

					System.out.println("Total HGC_PROVISION_SPLIT WithEnddate update : " + Integer.toString(rowUpdate));

			}
					
			catch (SQLException ex) {
					// Reported to java.util.logging, standard error and the workflow log; the node
					// still completes normally after a failed update.
					Logger.getLogger(UpdateSubOrderStatusWithEnddate.class.getName()).log(Level.SEVERE, null, ex);
					ex.printStackTrace();
					context.logError(ex.getMessage());
			}

			catch (Exception ex) {
					Logger.getLogger(UpdateSubOrderStatusWithEnddate.class.getName()).log(Level.SEVERE, null, ex);
					ex.printStackTrace();
					context.logError(ex.getMessage());
			}
			finally {
			   		 try {
			          		// Closing in a separate try keeps a close failure from skipping the
			          		// connection release that follows.
			          		if ( pstmt != null ) {
			               				pstmt.close ();
			         		}
			          	} catch( Exception ex ) {
		                          	System.out.println("Exception1 : " + ex.toString());
		            		}

		   		// con can only be non-null if dbm was found, so dbm is not null here;
		   		// releaseConnection returns the connection to the module.
		   		if ( con != null ) {
		      			 try {
          		         			dbm.releaseConnection (con);
                     
		         		} catch( Exception ex ) {
				   		System.out.println("Exception2 : " + ex.toString());
		      			 }
		   		}
			}
		}
	}
	
}
