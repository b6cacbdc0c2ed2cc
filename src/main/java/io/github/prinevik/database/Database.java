package io.github.prinevik.database;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Opens connections to the PostgreSQL database named in database.properties.
 */
public class Database {

	/**
	 * A new connection, with auto-commit off.
	 */
	public static Connection connection() throws SQLException, IOException {
		Properties p = new Properties();
		try (InputStream in = Database.class.getResourceAsStream("/database.properties")) {
			p.load(in);
		}
		Connection c = DriverManager.getConnection(p.getProperty("url"), p.getProperty("user"), p.getProperty("password"));
		c.setAutoCommit(false);
		return c;
	}
}
