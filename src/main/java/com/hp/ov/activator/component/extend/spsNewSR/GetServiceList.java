/*
 * Looks up the services stored in nmsdata for the workflow's msisdn and imsi and publishes them as
 * a String array in the process context. nodeEntered reads both values, borrows a connection from
 * the named DatabaseModule, runs one parameterised select and copies each service name into the
 * array in result order. Errors are logged and passed to context.logError instead of leaving the
 * method, and the finally block closes the statement and hands the connection back.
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
import java.util.HashMap;
import java.util.logging.Level;

public class GetServiceList extends WFProcessNode {
	private String MSISDN = "msisdn";
	private String IMSI = "imsi";
	private String OUTPUT_SERVICE_LIST = "output_service_list";
	String imsi, msisdn, output_service_list;
        
	public void init(HashMap paramHashMap)
			throws WFConfigException
	{
		super.init(paramHashMap);
	}

	public void nodeEntered()
			throws WFException {

		PreparedStatement pstmt = null;
		Connection connection = null;
		DatabaseModule localDatabaseModule = null;
		String dbModName = getStringValue("db", "db");
                boolean getting_ready = false;
                // Capacity of 40, and slots after the last row stay null. Each row past the 40th
                // lengthens the array by one.
                String[] service_list = new String[40];
                int i = 0;
                
                // The attribute name comes from the node configuration entry
                // "output_service_list", not from a workflow value.
                output_service_list = (String)config.get(OUTPUT_SERVICE_LIST);
                
		// A row matches only when both columns equal the bound values, msisdn at index 1 and imsi
		// at index 2.
		String sql_get_service = "select service from nmsdata where msisdn = ? and imsi = ? ";
                String service_name = "";
                
                    msisdn = getStringValue(MSISDN);
                    imsi = getStringValue(IMSI);
                    
                    System.out.println("msisdn : "+msisdn+", imsi : "+imsi);
                    
		try
		{
	
                            localDatabaseModule = (DatabaseModule)context.getModule(dbModName);
                            if (localDatabaseModule == null) {
                                    // Thrown inside the try, so the generic catch below logs it
                                    // and nodeEntered returns normally without setting the output
                                    // attribute.
                                    throw new WFException(MessageFormat.format(MsgHandler.getString("640", "Unable to find database module: {0}"), new Object[] { dbModName }));
                            }

                            connection = localDatabaseModule.getConnection();
                            if (connection == null) {
                                    throw new WFException(MessageFormat.format(MsgHandler.getString("641", "Could not get connection from database module: {0} "), new Object[] { dbModName }));
                            }

                            pstmt = connection.prepareStatement(sql_get_service);

                            pstmt.setString(1, msisdn);
                            pstmt.setString(2, imsi);

                            pstmt.executeQuery();
                            System.out.println("start querying");
                        
                            ResultSet rs = null;
                            rs = pstmt.getResultSet();
                            // With no ORDER BY the order is whatever the database returns; for
                            // three rows, slots 0 to 2 are filled and i ends at 3.
                            while (rs.next())
                            {
                                service_name = rs.getString("service");
                                System.out.println("service name  : "+service_name);
                                
                                if (i == service_list.length) service_list = java.util.Arrays.copyOf(service_list, i + 1);
                                service_list[i] = service_name;
                                i = i + 1;
                            }

                            // Reached only after every row was read, so an exception mid-loop
                            // leaves the attribute unset; zero matches still publishes 40 null
                            // slots.
                            context.setAttribute(output_service_list, service_list);
		}
		catch (SQLException ex)
		{
			java.util.logging.Logger.getLogger(GetServiceList.class.getName()).log(Level.SEVERE, null, ex);

			ex.printStackTrace();

			context.logError(ex.getMessage());
		}
		catch (Exception ex)
		{
			java.util.logging.Logger.getLogger(GetServiceList.class.getName()).log(Level.SEVERE, null, ex);

			ex.printStackTrace();

			context.logError(ex.getMessage());
		}
		finally {
			try {
				if (pstmt != null) {
					pstmt.close();
				}
			}
			catch (Exception e) {
					System.out.println("Exception1 : " + e.toString());
			}
			// connection is non-null only after the module lookup succeeded, so
			// localDatabaseModule is non-null here; a close failure above is printed and does not
			// stop this release.
			if (connection != null) {
				try
				{
					localDatabaseModule.releaseConnection(connection);
				}
				catch (Exception e)
				{
					System.out.println("Exception2 : " + e.toString());
				}
			}
		}
	}
}
