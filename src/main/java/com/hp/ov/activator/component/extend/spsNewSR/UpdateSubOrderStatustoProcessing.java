/*
 * Workflow process node that, when entered, sets only the psstatus column of one
 * HGC_PROVISION_SPLIT row, leaving its status date untouched. nodeEntered takes the row key from
 * key_value0 and the new status from key_value1, finds the database module named by the db
 * parameter on the workflow context, and runs one parameterised UPDATE. Lookup and SQL failures
 * are logged and swallowed rather than thrown. The statement and connection are freed in a finally
 * block.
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

public class UpdateSubOrderStatustoProcessing extends WFProcessNode  {
	
	/**
	 * Parameter names read through getStringValue; the values under key_value0 and key_value1
	 * supply the UPDATE's bind values.
	 */
	private String KEY_VALUE0 = "key_value0";
	private String KEY_VALUE1 = "key_value1";
	private String KEY_FIELD0 = "key_field0";
	private String KEY_FIELD1 = "key_field1";
	private String BEAN = "bean";
	
	/**
	 * Filled from the node parameters on every nodeEntered call, so they hold the values of the
	 * most recent entry.
	 */
	String bean;
	String key_field0;
	String key_field1;
	String key_value0;	
	String key_value1;
	

	
	@Override
	public void init(HashMap paramHashMap) throws WFConfigException {
		super.init(paramHashMap);
	}

	public void nodeEntered() throws WFException {
		PreparedStatement pstmt = null;
		Connection connection = null;
		DatabaseModule dbModule = null;
		String dbModName = getStringValue("db","db");
		int rowUpdate=0; 
		DateFormat dateFormatDMY = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss"); 
		java.util.Date date= new java.util.Date();
		java.sql.Date sqlDate = new java.sql.Date(date.getTime());		
		
		boolean	insert_ready=false;		
		int i=0;
		int j=0;	
		String psid = null;
		String psstatus = null;
		String current_date = null;
		String log_message = null;
		// Two placeholders, new status first and psid second; unlike the halt node, no date column
		// is written.
		String sql_update = "update hgc_provision_split set psstatus = ? where psid = ? ";

        bean = getStringValue(BEAN);

		key_field0 = getStringValue(KEY_FIELD0);
		key_field1 = getStringValue(KEY_FIELD1);

		key_value0 = getStringValue(KEY_VALUE0);
		key_value1 = getStringValue(KEY_VALUE1);

		// key_value0 is the psid row key and key_value1 the new psstatus.
		psid = key_value0;
		psstatus = key_value1;		
		
		
		System.out.println("update HGC_PROVISION_SPLIT to 1 -- psid : "+psid+" , psstatus : "+psstatus);

		insert_ready=true ;		
	
		if (insert_ready) {
			try {
	
				// A null module or connection becomes a WFException, but since it is thrown inside
				// this try, the generic catch logs it and the node returns normally.
				dbModule = (DatabaseModule) context.getModule(dbModName);

				if (dbModule == null) {
					throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"), new Object[] { dbModName }));
				}

				connection = dbModule.getConnection();

				if (connection == null) {
					throw new WFException(MessageFormat.format(MsgHandler.getString("641", "Could not get connection from database module: {0} "), new Object[] { dbModName }));
				}

				// Bind order must match the placeholders: status, then psid.
				pstmt = connection.prepareStatement(sql_update);
				pstmt.setString(1, psstatus);
				pstmt.setString(2, psid);
	
				// Number of rows whose psid matched; zero is only printed, not treated as an
				// error.
				rowUpdate = pstmt.executeUpdate();
				
				System.out.println("Total HGC_PROVISION_SPLIT toProcessing update : "+Integer.toString(rowUpdate));

			} catch (SQLException ex) {
				// SQL errors are written to java.util.logging, standard error and the workflow
				// context log, then swallowed.
				Logger.getLogger(UpdateSubOrderStatustoProcessing.class.getName()).log(Level.SEVERE, null, ex);
				ex.printStackTrace();
				context.logError(ex.getMessage());
			} catch (Exception ex) {
				Logger.getLogger(UpdateSubOrderStatustoProcessing.class.getName()).log(Level.SEVERE, null, ex);
				ex.printStackTrace();
				context.logError(ex.getMessage());
			} finally {
				// Closing the statement before releasing the connection, each in its own try,
				// keeps a close failure from blocking the release.
				try {
					if (pstmt != null) {
						pstmt.close();
					}
				} catch (Exception exception) {
					System.out.println("Exception1 : " + exception.toString());
				}

				// Only a connection actually obtained is handed back to the module; after a failed
				// lookup it is still null and nothing is released.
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
