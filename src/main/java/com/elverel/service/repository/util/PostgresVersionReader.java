package com.elverel.service.repository.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Reads the version of the PostgreSQL server a connection leads to.
 */
public class PostgresVersionReader {

    /**
     * @param connection an open connection
     * @return the server's version, e.g. "12.4", without the build details some servers append
     * @throws SQLException when the query fails
     */
    public String getVersionAsString(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SHOW server_version")) {
            // A missing row becomes an SQLException, so the result is never null.
            if (!result.next()) {
                throw new SQLException("The server reported no version");
            }
            // Trimming first keeps a leading space from giving an empty first token. "12.4 (Debian
            // 12.4-1)" gives "12.4".
            return result.getString(1).trim().split("\\s+")[0];
        }
    }
}
