/*
 * Stand-in for the workflow engine's API: the database module. Its connections go to the JDBC URL
 * of the system property db.url (by default an H2 file database under target/ in Oracle mode,
 * created from schema.sql). Auto-commit is on, since the nodes never commit.
 */
package com.hp.ov.activator.mwfm.engine.module;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DatabaseModule {

    public static final String URL_PROPERTY = "db.url";
    public static final String DEFAULT_URL = "jdbc:h2:./target/spsnewsr;MODE=Oracle;NON_KEYWORDS=VALUE;"
            + "INIT=RUNSCRIPT FROM 'classpath:schema.sql'";

    private final String url = System.getProperty(URL_PROPERTY, DEFAULT_URL);

    public Connection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(url);
        connection.setAutoCommit(true);
        return connection;
    }

    public void releaseConnection(Connection connection) throws SQLException {
        connection.close();
    }
}
