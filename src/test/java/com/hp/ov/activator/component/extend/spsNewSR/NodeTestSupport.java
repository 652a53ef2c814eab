/*
 * Base class for the node tests. Before each test it sets DatabaseModule.URL_PROPERTY to a new H2
 * in-memory database built from schema.sql. run hands arguments to NodeRunner, and rows and
 * execute open a fresh DatabaseModule connection for each call to seed or read tables.
 */
package com.hp.ov.activator.component.extend.spsNewSR;

import com.hp.ov.activator.mwfm.component.NodeRunner;
import com.hp.ov.activator.mwfm.component.ProcessContext;
import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;

/** Runs nodes through the runner against a new in-memory database for each test. */
abstract class NodeTestSupport {

    /**
     * Counts databases created in this JVM so each test gets a new name (test1, test2 and so on)
     * and never sees another test's rows.
     */
    private static int databases;

    @BeforeEach
    void newDatabase() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after a connection closes, so rows
        // seeded by execute are still there when the node and rows connect. MODE=Oracle accepts
        // the Oracle-style SQL the nodes and tests use, NON_KEYWORDS=VALUE allows the column named
        // VALUE, and INIT loads the schema.
        System.setProperty(DatabaseModule.URL_PROPERTY, "jdbc:h2:mem:test" + (++databases)
                + ";DB_CLOSE_DELAY=-1;MODE=Oracle;NON_KEYWORDS=VALUE;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
    }

    static ProcessContext run(String... args) throws Exception {
        return NodeRunner.run(args);
    }

    /** The rows of a query, each column read with getString. */
    static List<List<String>> rows(String sql, Object... values) throws Exception {
        // Each value is read with getString, so numbers and booleans come back as text such as "3"
        // or "TRUE" and SQL nulls come back as null. Try-with-resources closes the result set,
        // statement and connection in that order.
        try (Connection connection = new DatabaseModule().getConnection();
             PreparedStatement statement = prepare(connection, sql, values);
             ResultSet rs = statement.executeQuery()) {
            List<List<String>> rows = new ArrayList<List<String>>();
            while (rs.next()) {
                List<String> row = new ArrayList<String>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
            return rows;
        }
    }

    /**
     * Runs one statement on its own connection for seeding or clearing tables.
     */
    static void execute(String sql, Object... values) throws Exception {
        try (Connection connection = new DatabaseModule().getConnection();
             PreparedStatement statement = prepare(connection, sql, values)) {
            statement.execute();
        }
    }

    /**
     * Binds values in order to the 1-based placeholders with setObject.
     */
    private static PreparedStatement prepare(Connection connection, String sql, Object... values) throws Exception {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }
}
