/*
 * Opens a JDBC connection from the hosting.url, hosting.usuario and hosting.password settings.
 */
package config;

import java.sql.Connection;
import java.sql.SQLException;

public class ConexionHosting {

    public static Connection getConexion() throws SQLException {
        return DBManager.conectar("hosting");
    }
}
