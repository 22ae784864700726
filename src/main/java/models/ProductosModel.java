/*
 * Product data access over JDBC. Each query opens a connection from DBManager.getConexion and
 * binds its parameters by position. A query copies its result into a CachedRowSet, and an update
 * reports whether any row changed. Because results are copied, callers can read them after the
 * connection closes. Listing and counting share filtrar, which appends optional conditions to one
 * base query and fills the parameter list in the order of the "?" marks. SQL errors are logged and
 * returned as null, 0 or false.
 */
package models;

import config.DBManager;

import helpers.reutilizacion.RSObjectArray;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

public class ProductosModel {

    // Producto con su categoría, quién lo registró y editó, y su estatus legible. En la tabla derivada
    // cada alias es el nombre de su columna, que es el nombre por el que busca CachedRowSet
    private static final String SQL_PRODUCTOS = "SELECT * FROM (SELECT PRO.*, CAT.categoria AS nombrecategoria, CAT.id AS idCategoria, "
            + "IFNULL((SELECT CONCAT(US.nombre,' ',US.apellido1) FROM usuarios US WHERE US.id=PRO.usuarioregistroid),'No identificado') AS usuarioregistro, "
            + "IFNULL((SELECT CONCAT(US.nombre,' ',US.apellido1) FROM usuarios US WHERE US.id=PRO.usuarioeditoid),'No Editado') AS usuarioedito, "
            + "CASE WHEN PRO.estatus = 1 THEN 'Activo' ELSE 'Inactivo' END AS estatusPRO "
            + "FROM productos PRO LEFT JOIN productoscategoria CAT ON CAT.id=PRO.categoriaid) AS TF WHERE 1=1 ";

    // Asigna los parametros en el orden en que aparecen los "?" de la consulta
    private void asignarParametros(PreparedStatement pst, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            // JDBC parameter indexes start at 1, so list element 0 fills the first "?".
            pst.setObject(i + 1, params.get(i));
        }
    }

    private CachedRowSet consultar(String sql, List<Object> params) {
        try (Connection con = DBManager.getConexion();
             PreparedStatement pst = con.prepareStatement(sql)) {

            asignarParametros(pst, params);
            try (ResultSet rs = pst.executeQuery()) {
                // The row set holds its own copy of the rows, so closing the ResultSet, statement
                // and connection at the end of the try blocks does not affect what the caller
                // reads.
                CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
                crs.populate(rs);
                return crs;
            }

        } catch (SQLException ex) {
            Logger.getLogger(ProductosModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Any SQLException, including a failed connection, leads here and returns null.
        return null;
    }

    private boolean ejecutar(String sql, Object... params) {
        try (Connection con = DBManager.getConexion();
             PreparedStatement pst = con.prepareStatement(sql)) {

            asignarParametros(pst, Arrays.asList(params));
            // Returns true only if at least one row was affected, so an UPDATE or DELETE whose id
            // matches nothing reports false.
            return pst.executeUpdate() > 0;

        } catch (SQLException ex) {
            Logger.getLogger(ProductosModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }

    // Filtros de getProductos y contarProductos; "" deja fuera el filtro
    private String filtrar(List<Object> params, String id, String tab, String filtro, String categoriaid) {
        String sql = SQL_PRODUCTOS;
        // All four arguments must be non-null, because each is compared with equals.
        if (!id.equals("")) {
            sql += "AND TF.id=? ";
            params.add(id);
        }
        if (!tab.equals("")) {
            sql += "AND TF.estatus=? ";
            params.add(tab);
        }
        if (!categoriaid.equals("")) {
            sql += "AND TF.categoriaid=? ";
            params.add(categoriaid);
        }
        if (!filtro.equals("")) {
            // The same pattern is bound three times, once per "?": filtro "lap" gives "%lap%"
            // matched against the code, the name and the category name.
            sql += "AND (TF.codigounicoproducto LIKE ? OR TF.nombre LIKE ? OR TF.nombrecategoria LIKE ?) ";
            for (int i = 0; i < 3; i++) {
                params.add("%" + filtro + "%");
            }
        }
        return sql;
    }

    public ResultSet getProductos(String id, String tab, String filtro, String categoriaid, int limit, int offset) {
        List<Object> params = new ArrayList<>();
        // Ordering by id keeps pages consistent between calls.
        String sql = filtrar(params, id, tab, filtro, categoriaid) + "ORDER BY TF.id ";
        // A limit of 0 or less returns every matching row. A limit of 10 with offset 20 returns
        // rows 21 to 30.
        if (limit > 0) {
            sql += "LIMIT ? OFFSET ?";
            params.add(limit);
            params.add(offset);
        }
        return consultar(sql, params);
    }

    public int contarProductos(String id, String tab, String filtro, String categoriaid) {
        List<Object> params = new ArrayList<>();
        // Wrapping the filtered query counts exactly the rows getProductos returns without LIMIT.
        // The parameters filled by filtrar match the "?" marks of the inner query.
        String sql = "SELECT COUNT(*) AS total FROM (" + filtrar(params, id, tab, filtro, categoriaid) + ") AS CT";
        try {
            ResultSet rs = consultar(sql, params);
            // rs is null when the query failed, and the method then returns 0.
            if (rs != null && rs.next()) {
                return rs.getInt("total");
            }
        } catch (SQLException ex) {
            Logger.getLogger(ProductosModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        return 0;
    }

    // Columnas de los productos que cumplen la condición, del estatus tab ("" para todos)
    private ResultSet porEstatus(String columnas, String condicion, String tab) {
        List<Object> params = new ArrayList<>();
        // columnas and condicion go into the SQL text as given; only tab is bound as a parameter.
        String sql = "SELECT " + columnas + " FROM productos WHERE " + condicion;
        if (!tab.equals("")) {
            sql += " AND estatus=?";
            params.add(tab);
        }
        return consultar(sql, params);
    }

    public ResultSet getProductosTotal(String tab) {
        // 1=1 counts every product; only tab narrows the count, by estatus.
        return porEstatus("COUNT(*) AS total", "1=1", tab);
    }

    public ResultSet getTotalStockNegativo(String tab) {
        // A stock of exactly zero is counted together with negative stock.
        return porEstatus("COUNT(*) AS totalNegativo", "stockactual <= 0", tab);
    }

    public ResultSet getProductosStockNegativo(String tab) {
        return porEstatus("id, codigounicoproducto, nombre, stockactual", "stockactual <= 0", tab);
    }

    public CachedRowSet getProductosParaFoto(String id) {
        return consultar("SELECT foto FROM productos WHERE id=?", List.of(id));
    }

    public ResultSet getCategoriaProducto() {
        return consultar("SELECT id, categoria FROM productoscategoria ORDER BY categoria", List.of());
    }

    // Código de la empresa seguido de un número que ningún producto tiene todavía
    public String generarCodigoSeguro(String empresa) {
        try {
            // Starts one past the highest id, or at 1 in an empty table: a highest id of 41 gives
            // 42 as the first candidate.
            ResultSet rs = consultar("SELECT IFNULL(MAX(id),0) + 1 AS siguiente FROM productos", List.of());
            int numero = rs.next() ? rs.getInt("siguiente") : 1;
            while (true) {
                // %06d pads the number to six digits, so empresa "3" and 42 give E3-000042. The
                // loop moves on to the next number while some product already has that code.
                String codigo = "E" + empresa + "-" + String.format("%06d", numero++);
                ResultSet existe = consultar("SELECT id FROM productos WHERE codigounicoproducto=?", List.of(codigo));
                if (!existe.next()) {
                    return codigo;
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(ProductosModel.class.getName()).log(Level.SEVERE, null, ex);
            // On an SQL error the caller gets null instead of a code.
            return null;
        }
    }

    public boolean insertTabla(InputStream foto, Object codigounicoproducto, Object nombre, Object categoria,
            Object stockactual, Object precio, Object garantia, Object descripcion, Object estatus,
            Object usuarioregistroid, Object fecharegistro, Object empresaid) {
        String sql = "INSERT INTO productos (foto, codigounicoproducto, nombre, categoriaid, stockactual, precio, garantia, "
                + "descripcion, estatus, usuarioregistroid, fecharegistro, empresaid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
        // Values are bound in the order of the column list, so the argument order must follow it.
        return ejecutar(sql, foto, codigounicoproducto, nombre, categoria, stockactual, precio, garantia,
                descripcion, estatus, usuarioregistroid, fecharegistro, empresaid);
    }

    public boolean getUpdateInfo(int id, RSObjectArray datos) {
        // An empty setFoto leaves the photo column out of the SET clause and adds no parameter for
        // it.
        return actualizar(id, datos, "", null);
    }

    public boolean getUpdateInfoConFoto(int id, RSObjectArray datos, InputStream foto) {
        return actualizar(id, datos, "foto=?, ", foto);
    }

    private boolean actualizar(int id, RSObjectArray datos, String setFoto, InputStream foto) {
        String[] campos = {"codigounicoproducto", "nombre", "categoriaid", "stockactual", "precio", "garantia", "descripcion", "usuarioeditoid"};
        List<Object> params = new ArrayList<>();
        // The photo parameter goes first because "foto=?, " is placed before the other fields in
        // the SET clause.
        if (!setFoto.isEmpty()) {
            params.add(foto);
        }
        for (String campo : campos) {
            params.add(datos.getValue(campo));
        }
        params.add(id);
        // String.join gives "codigounicoproducto=?, nombre=?, ..., usuarioeditoid", and the
        // appended "=?" completes the last field. id is bound last, for WHERE id=?. A field
        // missing from datos is bound as null.
        return ejecutar("UPDATE productos SET " + setFoto + String.join("=?, ", campos) + "=? WHERE id=?", params.toArray());
    }

    public boolean getUpdateEstatus(int id, int estatus) {
        return ejecutar("UPDATE productos SET estatus=? WHERE id=?", estatus, id);
    }

    // Resta del stock la cantidad vendida (VentasModel.deleteVenta la devuelve)
    public boolean getUpdateCantidad(int id, RSObjectArray datos) {
        // The subtraction runs in the database against the current stock, and the statement sets
        // no floor at zero.
        return ejecutar("UPDATE productos SET stockactual = stockactual - ? WHERE id=?", datos.getValue("cantidad"), id);
    }

    public boolean deleteProducto(String id) {
        // Returns true only if a row with that id was deleted.
        return ejecutar("DELETE FROM productos WHERE id=?", id);
    }
}
