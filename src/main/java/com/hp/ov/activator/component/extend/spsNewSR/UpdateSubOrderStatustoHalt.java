/*
 * Workflow process node that, when entered, sets the status and status timestamp of one row in
 * HGC_PROVISION_SPLIT. nodeEntered reads the row key, new status and timestamp text from the
 * node's string parameters, looks up the database module named by the db parameter on the workflow
 * context, and runs one parameterised UPDATE. Lookup and SQL failures are logged rather than
 * thrown, so the node returns normally either way. The statement and connection are freed in a
 * finally block.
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
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpdateSubOrderStatustoHalt extends WFProcessNode  {
	
	/**
	 * Parameter names passed to getStringValue; the values read under key_value0, key_value1 and
	 * key_value2 become the UPDATE's bind values.
	 */
	private String KEY_VALUE0 = "key_value0";
	private String KEY_VALUE1 = "key_value1";
	private String KEY_VALUE2 = "key_value2";
	private String KEY_FIELD0 = "key_field0";
	private String KEY_FIELD1 = "key_field1";
	private String KEY_FIELD2 = "key_field2";
	private String BEAN = "bean";
	private String DB = "db";
	
	/**
	 * Filled from the node parameters on every nodeEntered call, so they hold the values of the
	 * most recent entry.
	 */
	String bean;
	String key_field0;
	String key_field1;
	String key_field2;
	String key_field3;
	String key_value0;	
	String key_value1;
	String key_value2;
	String key_value3;
	String db;
	
	@Override
	public void init(HashMap paramHashMap) throws WFConfigException {
		super.init(paramHashMap);
	}

	public void nodeEntered() throws WFException {
		PreparedStatement pstmt = null;
		Connection connection = null;
		DatabaseModule dbModule = null;
		String dbModName = getStringValue(DB,"db");
		int rowUpdate=0; 
		DateFormat dateFormatDMY = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss"); 
		java.util.Date date= new java.util.Date();		
		java.sql.Date sqlDate = new java.sql.Date(date.getTime());  
		
		
		
		boolean	insert_ready=false;		
		int i=0;
		int j=0;	
		String psid = null;
		String psstatus = null;
		String status_date = null;
		String end_date = null;
		
	
		// STATUSDATE is sent as text and converted by the database with TO_DATE, so key_value2
		// must be day-month-year then 24-hour time in this mask's layout, or executeUpdate raises
		// an SQLException that the catch below logs.
		String sql_update = "update hgc_provision_split set psstatus = ? , STATUSDATE=TO_DATE( ? ,'DD-MM-YYYY HH24:MI:SS') where psid = ? ";

        bean = getStringValue(BEAN);
        db = getStringValue(DB);
		key_field0 = getStringValue(KEY_FIELD0);
		key_field1 = getStringValue(KEY_FIELD1);
		key_field2 = getStringValue(KEY_FIELD2);	
		key_value0 = getStringValue(KEY_VALUE0);
		key_value1 = getStringValue(KEY_VALUE1);
		key_value2 = getStringValue(KEY_VALUE2);

		// Mapping of parameters to columns: key_value0 is the psid row key, key_value1 the new
		// psstatus, key_value2 the STATUSDATE text.
		psid = key_value0;
		psstatus = key_value1;		
		status_date = key_value2;
		
		System.out.println("update HGC_PROVISION_SPLIT -- psid : "+psid+" , psstatus : "+psstatus+" , status_date : "+status_date);

		insert_ready=true ;		
	
		if (insert_ready) {
			try {
	
				// A null module or connection becomes a WFException, but because the throw sits
				// inside this try, the generic catch logs its message and the node does not fail.
				dbModule = (DatabaseModule) context.getModule(dbModName);

				if (dbModule == null) {
					throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"), new Object[] { dbModName }));
				}

				connection = dbModule.getConnection();

				if (connection == null) {
					throw new WFException(MessageFormat.format(MsgHandler.getString("641", "Could not get connection from database module: {0} "), new Object[] { dbModName }));
				}

				// Bind order must match the placeholders: status, then date text, then psid.
				pstmt = connection.prepareStatement(sql_update);
				pstmt.setString(1, psstatus);
				pstmt.setString(2, status_date);
				pstmt.setString(3, psid);

				// Number of rows whose psid matched; zero means no such row and is only printed,
				// not treated as an error.
				rowUpdate = pstmt.executeUpdate();
				
				System.out.println("Total HGC_PROVISION_SPLIT toHalt update : "+Integer.toString(rowUpdate));

			} catch (SQLException ex) {
				// SQL errors go to java.util.logging, to standard error and to the workflow
				// context log, then are swallowed.
				Logger.getLogger(UpdateSubOrderStatustoHalt.class.getName()).log(Level.SEVERE, null, ex);
				ex.printStackTrace();
				context.logError(ex.getMessage());
			} catch (Exception ex) {
				Logger.getLogger(UpdateSubOrderStatustoHalt.class.getName()).log(Level.SEVERE, null, ex);
				ex.printStackTrace();
				context.logError(ex.getMessage());
			} finally {
				// The statement is closed before the connection is released, each in its own try,
				// so a failed close does not block the release.
				try {
					if (pstmt != null) {
						pstmt.close();
					}
				} catch (Exception exception) {
					System.out.println("Exception1 : " + exception.toString());
				}

				// Only a connection that was actually obtained is handed back; if the lookup
				// failed earlier, connection is still null and this is skipped.
				if (connection != null) {
					try {
						dbModule.releaseConnection(connection);
					} catch (Exception exception) {
						System.out.println("Exception2 : " + exception.toString());
					}
				}
			}
		}
	}
	
}
