/*
 * Loads config.properties from the classpath once, when the class initializes, and serves its
 * keys. Each connection is built from three keys that share a prefix, so "db" reads db.url,
 * db.usuario and db.password. If the file is missing or unreadable, class initialization fails, so
 * no method here can run without it.
 */
package config;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DBManager {

    private static final Properties config = new Properties();

    static {
        try (InputStream in = DBManager.class.getResourceAsStream("/config.properties")) {
            config.load(in);
        } catch (IOException | NullPointerException ex) {
            throw new ExceptionInInitializerError("No se pudo leer config.properties: " + ex);
        }
    }

    // Valor de config.properties, como empresa.id o usuario.id
    public static String getConfig(String clave) {
        return config.getProperty(clave);
    }

    static Connection conectar(String prefijo) throws SQLException {
        return DriverManager.getConnection(getConfig(prefijo + ".url"), getConfig(prefijo + ".usuario"), getConfig(prefijo + ".password"));
    }

    public static Connection getConexion() throws SQLException {
        return conectar("db");
    }
}
