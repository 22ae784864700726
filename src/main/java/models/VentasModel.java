/*
 * Reads and changes sales rows in the ventas table through JDBC, joining clientes, usuarios and
 * estatusventas to build display names, status text and money totals. Most query methods build SQL
 * text and a matching list of string values side by side, adding each "?" together with its value,
 * then bind them through asignarParametros. Each method opens and closes its own connection from
 * DBManager, and copies query results into a CachedRowSet so callers can read them after that
 * connection is closed. SQL errors are logged and reported as null, false or 0 instead of being
 * thrown.
 */
package models;

import config.DBManager;

import helpers.reutilizacion.General;
import helpers.reutilizacion.RSObjectArray;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * Holds no fields, so no state carries from one call to the next; each method gets its own
 * connection.
 */
public class VentasModel {

    // Asigna los parametros en el orden en que aparecen los "?" de la consulta
    private void asignarParametros(PreparedStatement pst, List<String> params) throws SQLException {
        // JDBC positions start at 1, so element i goes to position i+1; every value, including
        // dates and ids, is bound as a string.
        for (int i = 0; i < params.size(); i++) {
            pst.setString(i + 1, params.get(i));
        }
    }

    /**
     * Returns one row with montoTotal and totalVentas. An aggregate with no GROUP BY always yields
     * exactly one row, and IFNULL turns the NULL sum of an empty range into '0.0'.
     */
    public ResultSet getVentasPorRangoDefecha(String tab, String fecha1, String fecha2) {
        String sql = "SELECT IFNULL((SUM(monto)),'0.0') as montoTotal, COUNT(*)AS totalVentas FROM ventas VT "
                + " WHERE fecharegistro BETWEEN ? AND ? ";
        List<String> params = new ArrayList<>();
        params.add(fecha1);
        // A bare date compares as midnight, so without this suffix any sale later on the last day
        // of the range would be left out.
        params.add(fecha2 + " 23:59:59");

            // An empty tab means all statuses. tab must not be null, because equals is called on
            // it.
            if (!tab.equals("")) {
                sql += "AND VT.estatusventasid=? ";
                params.add(tab);
            }

        try (Connection con = DBManager.getConexion();
             PreparedStatement pst = con.prepareStatement(sql)) {

            asignarParametros(pst, params);
            try (ResultSet rs = pst.executeQuery()) {
                // The rows are copied into memory so the returned set stays readable after the
                // try-with-resources blocks close rs, pst and con.
                CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
                crs.populate(rs);
                return crs;
            }

        } catch (SQLException ex) {
            Logger.getLogger(VentasModel.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Null here means the query failed, so callers must check for it before reading.
        return null;
    }
    
    /**
     * Counts, per employee, the sales in the range whose status equals tab. The inner join leaves
     * out users with no sales in the range, and HAVING drops those whose count for that status is
     * zero.
     */
    public ResultSet getVentasPorVendedor(String tab,String fecha1, String fecha2) {
        String sql = "SELECT " +
             " CONCAT(US.nombre, ' ', US.apellido1) AS nombreempleado, " +
             " US.cedula, " +
             " SUM(CASE WHEN VT.estatusventasid = ? THEN 1 ELSE 0 END) AS total_ventas " +
             " FROM usuarios US " +
             " INNER JOIN ventas VT ON US.id = VT.usuarioatiendeid " +
             " WHERE VT.fecharegistro BETWEEN ? AND ? " +
             " GROUP BY US.nombre, US.apellido1, US.cedula " +
             " HAVING total_ventas > 0";
        List<String> params = new ArrayList<>();
        // The status "?" sits in the SELECT's CASE, ahead of the WHERE dates, so it has to be the
        // first value in the list.
        params.add(tab);
        params.add(fecha1);
        params.add(fecha2 + " 23:59:59");

        try (Connection con = DBManager.getConexion();
             PreparedStatement pst = con.prepareStatement(sql)) {

            asignarParametros(pst, params);
            try (ResultSet rs = pst.executeQuery()) {
                CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
                crs.populate(rs);
                return crs;
            }

        } catch (SQLException ex) {
            Logger.getLogger(VentasModel.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * Lists every sale in the range with client and attending-user names. Four scalar subqueries
     * repeat the same range totals on every row: all sales, and amounts whose metodopago contains
     * Efectivo, Apps or Tarjeta. A sale with no matching client shows 'Clientes Varios'.
     */
    public ResultSet getListarVentasPorRangoDefecha(String tab, String fecha1, String fecha2) {
        String sql = "SELECT VT.*, " +
             "IFNULL(CONCAT(C.nombre,' ',C.apellido1,' ',IFNULL(C.apellido2,''),' (NUIP.',C.cedula,')'),'Clientes Varios') AS nombrecliente, " +
             "IFNULL((SELECT CONCAT(US.nombre,' ',US.apellido1,' ',IFNULL(US.apellido2,''),' (',US.usuario,') ') " +
             "         FROM usuarios US WHERE US.id = VT.usuarioatiendeid),'No identificado') AS atendida, " +

             "(SELECT IFNULL(SUM(VT2.monto),0) " +
             " FROM ventas VT2 " +
             " WHERE VT2.fecharegistro BETWEEN ? AND ? " +
             (tab.equals("") ? "" : " AND VT2.estatusventasid=?") + ") AS total_monto, " +

             "(SELECT IFNULL(SUM(CASE WHEN VT2.metodopago LIKE '%Efectivo%' THEN VT2.monto ELSE 0 END),0) " +
             " FROM ventas VT2 " +
             " WHERE VT2.fecharegistro BETWEEN ? AND ? " +
             (tab.equals("") ? "" : " AND VT2.estatusventasid=?") + ") AS total_efectivo, " +

             "(SELECT IFNULL(SUM(CASE WHEN VT2.metodopago LIKE '%Apps%' THEN VT2.monto ELSE 0 END),0) " +
             " FROM ventas VT2 " +
             " WHERE VT2.fecharegistro BETWEEN ? AND ? " +
             (tab.equals("") ? "" : " AND VT2.estatusventasid=?") + ") AS total_apps, " +

             "(SELECT IFNULL(SUM(CASE WHEN VT2.metodopago LIKE '%Tarjeta%' THEN VT2.monto ELSE 0 END),0) " +
             " FROM ventas VT2 " +
             " WHERE VT2.fecharegistro BETWEEN ? AND ? " +
             (tab.equals("") ? "" : " AND VT2.estatusventasid=?") + ") AS total_tarjetas " +

             "FROM ventas VT " +
             "LEFT JOIN clientes C ON C.id = VT.clientesid " +
             "WHERE VT.fecharegistro BETWEEN ? AND ? ";

        // Each subquery takes two or three values, so the list ends up with 4×2+2 = 10 values
        // without tab and 4×3+3 = 15 with it.
        List<String> params = new ArrayList<>();
        // Las cuatro subconsultas de totales usan el mismo rango de fechas y estatus
        for (int i = 0; i < 4; i++) {
            params.add(fecha1);
            params.add(fecha2 + " 23:59:59");
            if (!tab.equals("")) {
                params.add(tab);
            }
        }
        // The outer WHERE's dates come after all four subqueries in the SQL text, so they are
        // added after the loop.
        params.add(fecha1);
        params.add(fecha2 + " 23:59:59");

        // This condition is appended to the end of the SQL, so its value must also be the last one
        // added.
        if (!tab.equals("")) {
            sql += "AND VT.estatusventasid=? ";
            params.add(tab);
        }

        try (Connection con = DBManager.getConexion();
             PreparedStatement pst = con.prepareStatement(sql)) {

            asignarParametros(pst, params);
            try (ResultSet rs = pst.executeQuery()) {
                CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
                crs.populate(rs);
                return crs;
            }

        } catch (SQLException ex) {
            Logger.getLogger(VentasModel.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * Counts sales for an optional status and an optional text filter; the filter is matched
     * against client name, attending user and fecharegistro.
     */
    public int contarVentas(String tab, String filtro) {
        // WHERE 1=1 lets each optional condition start with AND, whether or not an earlier one was
        // added.
        String sql = "SELECT COUNT(*) FROM ventas VT LEFT JOIN clientes C ON C.id=VT.clientesid WHERE 1=1 ";
        List<String> params = new ArrayList<>();
        if (!tab.equals("")) {
            sql += "AND VT.estatusventasid=? ";
            params.add(tab);
        }

        if (!filtro.equals("")) {
            // The filtered branch rebuilds the SQL from scratch, so the status value added above
            // is discarded and added again inside the subquery.
            params.clear();
            // The derived table TF exposes the computed nombrecliente and atendida columns,
            // because a WHERE cannot refer to a SELECT alias at its own level.
            sql = "SELECT COUNT(*) FROM (" +
              "SELECT VT.*, IFNULL(CONCAT(C.nombre,' ',C.apellido1), 'Clientes Varios') AS nombrecliente, " +
              "IFNULL((SELECT CONCAT(US.nombre,' ',US.apellido1) FROM usuarios US WHERE US.id=VT.usuarioatiendeid),'No identificado') AS atendida " +
              "FROM ventas VT LEFT JOIN clientes C ON C.id=VT.clientesid WHERE 1=1 ";
        if (!tab.equals("")) {
            sql += "AND VT.estatusventasid=? ";
            params.add(tab);
        }
            sql += ") AS TF WHERE (TF.nombrecliente LIKE ? OR TF.atendida LIKE ? OR TF.fecharegistro LIKE ?) ";
            // One value is added for each of the three LIKE tests. The surrounding % signs match
            // the text anywhere, and any % or _ typed in filtro also acts as a wildcard.
            params.add("%" + filtro + "%");
            params.add("%" + filtro + "%");
            params.add("%" + filtro + "%");
        }
        try (Connection con = DBManager.getConexion();
             PreparedStatement pst = con.prepareStatement(sql)) {
            asignarParametros(pst, params);
            try (ResultSet rs = pst.executeQuery()) {
                // COUNT(*) always returns one row, so this is the normal path.
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException ex) {
            Logger.getLogger(VentasModel.class.getName()).log(Level.SEVERE, null, ex);
        }
        // A failed query also gives 0, which callers cannot tell apart from no matches.
        return 0;
    }

    /**
     * Returns full sale rows with the names of the users who attended, registered, cancelled,
     * confirmed and edited each sale, plus the status description. fechaaccion uses
     * fechamarcoporconfirmar for status 1 and fecharegistro for every other status. A non-empty
     * ventasid narrows the result to one sale.
     */
    public ResultSet getVentas(String ventasid, String tab, String filtro, int limit, int offset) {
        String sql = 
            "SELECT VT.*,"
            + "CASE WHEN VT.estatusventasid = 1 THEN VT.fechamarcoporconfirmar " +
            "ELSE VT.fecharegistro END AS fechaaccion, " +
            "IFNULL(CONCAT(C.nombre,' ',C.apellido1, ' ',IFNULL(C.apellido2,''),' (NUIP.' ,C.cedula,'',')'),'Clientes Varios') AS nombrecliente ," +
            "IFNULL(C.cedula,'') AS NUIP, "
            + "IFNULL((SELECT CONCAT(US.nombre,' ',US.apellido1,' ',IFNULL(US.apellido2,''),' (',US.usuario,') ') "
            + "FROM usuarios US WHERE US.id=VT.usuarioatiendeid),'No identificado') AS atendida, "
            + "IFNULL((SELECT CONCAT(US.nombre,' ',US.apellido1,' ',IFNULL(US.apellido2,''),' (',US.usuario,') ') "
            + "FROM usuarios US WHERE US.id=VT.usuarioregistroid),'No identificado') AS usuarioregistro, "
            + "IFNULL((SELECT CONCAT(US.nombre,' ',US.apellido1,' ',IFNULL(US.apellido2,''),' (',US.usuario,') ') "
            + "FROM usuarios US WHERE US.id=VT.usuariocanceloid),'No identificado') AS usuariocancelo, "
            + "IFNULL((SELECT CONCAT(US.nombre,' ',US.apellido1,' ',IFNULL(US.apellido2,''),' (',US.usuario,') ') "
            + "FROM usuarios US WHERE US.id=VT.usuariomarcovendidaid),'No identificado') AS usuarioconfirmo, "
            + "IFNULL((SELECT CONCAT(US.nombre,' ',US.apellido1,' ',IFNULL(US.apellido2,''),' (',US.usuario,') ') "
            + "FROM usuarios US WHERE US.id=VT.usuarioeditoid),'No Editado') AS usuarioedito, "
            + "IFNULL((SELECT EST.descripcion EST FROM estatusventas EST WHERE EST.id=VT.estatusventasid),'No identificado') AS estatusventa "
            + "FROM ventas VT  LEFT JOIN clientes C ON C.id=VT.clientesid " + 
            "WHERE 1=1 ";
        List<String> params = new ArrayList<>();

        // Id and status conditions go on the inner query, where the ventas columns are still
        // addressed through VT.
        if (!ventasid.equals("")) {
            sql += "AND VT.id=? ";
            params.add(ventasid);
        }
        if (!tab.equals("")) {
            sql += "AND VT.estatusventasid=? ";
            params.add(tab);
        }

        // Wrapping the query lets the text filter test computed aliases such as nombrecliente,
        // atendida and NUIP.
        sql = "SELECT * FROM (" + sql + ") AS TF WHERE 1=1 ";

        if (!filtro.equals("")) {
            sql += " AND (TF.nombrecliente LIKE ? OR TF.monto LIKE ? "
                    + "OR TF.atendida LIKE ? OR TF.fechaaccion LIKE ? "
                    + "OR TF.usuarioregistro LIKE ? OR TF.NUIP LIKE ?) ";
            // One value is added for each of the six LIKE tests above.
            for (int i = 0; i < 6; i++) {
                params.add("%" + filtro + "%");
            }
        }

        // With limit 0 or less, all rows are returned and offset is ignored. With limit 10 and
        // offset 20, rows 21 to 30 are returned.
        if (limit > 0) sql += " LIMIT " + limit + " OFFSET " + offset;

        try (Connection con = DBManager.getConexion();
             PreparedStatement pst = con.prepareStatement(sql)) {

            asignarParametros(pst, params);
            try (ResultSet rs = pst.executeQuery()) {
                CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
                crs.populate(rs);
                return crs;
            }

        } catch (SQLException ex) {
            Logger.getLogger(VentasModel.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * Returns one row with column total. Unlike the other methods, this one accepts null for tab
     * or clientesId and treats null the same as empty.
     */
    public ResultSet getVentasTotal(String tab, String clientesId) {
        StringBuilder sb = new StringBuilder("SELECT COUNT(*) AS total FROM ventas VT WHERE 1=1 ");
        List<String> params = new ArrayList<>();

        if (tab != null && !tab.equals("")) {
            sb.append(" AND VT.estatusventasid = ? ");
            params.add(tab);
        }

        if (clientesId != null && !clientesId.equals("")) {
            sb.append("AND VT.clientesid = ? ");
            params.add(clientesId);
        }

        try (Connection con =DBManager.getConexion();
             PreparedStatement pst = con.prepareStatement(sb.toString())) {

            asignarParametros(pst, params);
            try (ResultSet rs = pst.executeQuery()) {
                CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
                crs.populate(rs);
                return crs;
            }

        } catch (SQLException ex) {
            Logger.getLogger(VentasModel.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }


    /**
     * Returns one row with the largest sale id; on an empty table MAX yields NULL.
     */
    public ResultSet getIdVenta() {
        String sql = "SELECT max(id) FROM ventas ";

        try (Connection con = DBManager.getConexion();
             PreparedStatement pst = con.prepareStatement(sql);
             ResultSet rs = pst.executeQuery()) {

            CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
            crs.populate(rs);
            return crs;

        } catch (SQLException ex) {
            Logger.getLogger(VentasModel.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }

    /**
     * Lists the ids of sales in status 1, the status for which getVentas reports
     * fechamarcoporconfirmar. Without a client id, this covers every client.
     */
    public ResultSet getVentasPorConfirmarCliente(String clienteId) {
        String sql = "SELECT id FROM ventas VT WHERE VT.estatusventasid = 1 ";
        List<String> params = new ArrayList<>();

        if (clienteId != null && !clienteId.equals("")) {
            sql += " AND VT.clientesid = ?";
            params.add(clienteId);
        }

        try (Connection con =DBManager.getConexion();
             PreparedStatement pst = con.prepareStatement(sql)) {

            asignarParametros(pst, params);
            try (ResultSet rs = pst.executeQuery()) {
                CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
                crs.populate(rs);
                return crs;
            }

        } catch (SQLException ex) {
            Logger.getLogger(VentasModel.class.getName()).log(Level.SEVERE, null, ex);
        }

        return null;
    }
    /**
     * Sets status, confirming user, fecharegistro, descuento and monto on one sale. The update
     * count is not checked, so true only means the statement ran, even if no row had that id.
     */
    public boolean getUpdateEstatusAtendida(int id, RSObjectArray parametros) {
        String sql = "UPDATE ventas SET estatusventasid=?,"
                + "usuariomarcovendidaid=?,"
                + "fecharegistro=?,"
                + "descuento=?,"
                + "monto=? "
                + "WHERE id=" + id;

        try (Connection con =DBManager.getConexion();
             PreparedStatement pst = con.prepareStatement(sql)) {

            // Bind order follows the SET clause: status, user, date, descuento, monto.
            pst.setString(1, String.valueOf(parametros.getValue("estatusventasid")));
            pst.setString(2, String.valueOf(parametros.getValue("usuariomarcovendidaid")));
            pst.setString(3, String.valueOf(parametros.getValue("fecharegistro")));
            pst.setString(4, String.valueOf(parametros.getValue("descuento")));
            pst.setString(5, String.valueOf(parametros.getValue("monto")));
            pst.executeUpdate();
            return true;

        } catch (SQLException ex) {
            Logger.getLogger(VentasModel.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    /**
     * Records a cancellation by setting the status, the cancelling user and fechacancelo. As
     * above, true does not mean that a row matched.
     */
    public boolean getUpdateEstatusCancelada(int id, RSObjectArray parametros) {
        String sql = "UPDATE ventas SET "
                + "estatusventasid=?,"
                + "usuariocanceloid=?,"
                + "fechacancelo=? "
                + "WHERE id=" + id;

        try (Connection con = DBManager.getConexion();
             PreparedStatement pst = con.prepareStatement(sql)) {

            pst.setString(1, String.valueOf(parametros.getValue("estatusventasid")));
            pst.setString(2, String.valueOf(parametros.getValue("usuariocanceloid")));
            pst.setString(3, String.valueOf(parametros.getValue("fechacancelo")));
            pst.executeUpdate();
            return true;

        } catch (SQLException ex) {
            Logger.getLogger(VentasModel.class.getName()).log(Level.SEVERE, null, ex);
        }

        return false;
    }

    
    /**
     * Within one transaction, deleteVenta returns each detail line's quantity to product stock,
     * deletes the detail lines and then the sale. The stock update joins detalleventas, so it must
     * run before those rows are deleted.
     */
    public boolean deleteVenta(String id) {
    String sqlActualizarStock = "UPDATE productos PRO " +
                         "INNER JOIN detalleventas DT ON PRO.id = DT.productoid " +
                         "SET PRO.stockactual = PRO.stockactual + DT.cantidad " +
                         "WHERE DT.ventaid = ?";

    String sqlDetalle = "DELETE FROM detalleventas WHERE ventaid = ?";

    String sqlVenta = "DELETE FROM ventas WHERE id = ?";

        try (Connection con = DBManager.getConexion()) {
            // With auto-commit off, the three statements are committed or rolled back together.
            con.setAutoCommit(false); 

            try (PreparedStatement pstStock = con.prepareStatement(sqlActualizarStock);
                 PreparedStatement pstDetalle = con.prepareStatement(sqlDetalle);
                 PreparedStatement pstVenta = con.prepareStatement(sqlVenta)) {

                pstStock.setString(1, id);
                pstStock.executeUpdate();

                pstDetalle.setString(1, id);
                pstDetalle.executeUpdate();

                pstVenta.setString(1, id);
                int filasVenta = pstVenta.executeUpdate();

                // If no sale row had this id, rollback also undoes any stock and detail changes,
                // so an unknown id leaves the data unchanged.
                if (filasVenta > 0) {
                    con.commit();
                    System.out.println("🟢 Venta eliminada y stock devuelto con éxito.");
                    return true;
                } else {
                    con.rollback();
                    return false;
                }

            } catch (SQLException ex) {
                // A failure in any of the three statements undoes the ones that already ran.
                con.rollback();
                System.err.println("🔴 Error en la transacción: " + ex.getMessage());
                return false;
            }

        } catch (SQLException ex) {
            // Reached when the connection cannot be opened, or when setAutoCommit or rollback
            // itself fails.
            ex.printStackTrace();
            return false;
        }
    }
 
  /**
   * Runs the INSERT text built by General.getSQLInsert and returns the first generated key. No
   * parameters are bound here, so that text must already be complete. Returns null when no row was
   * inserted, when no key comes back, or when an error occurs.
   */
  public Integer insertTabla(String table, Object[] Columnas, Object[] Valores) {
    String sql = General.getSQLInsert(table, Columnas, Valores);
    Integer idGenerado = null;

    try (Connection con = DBManager.getConexion();
         PreparedStatement pst = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

        int filas = pst.executeUpdate(); 

        if (filas > 0) {
            ResultSet rs = pst.getGeneratedKeys();
            if (rs.next()) {
                // The key is read from the first column as an int.
                idGenerado = rs.getInt(1);
            }
        }

        return idGenerado; 

    } catch (SQLException ex) {
        Logger.getLogger(VentasModel.class.getName()).log(Level.SEVERE, null, ex);
        return null;
    }
}


}
