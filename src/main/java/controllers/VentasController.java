/*
 * Records a sale. It first totals the lines, then inserts the ventas header and keeps the id that
 * insertTabla returns. For each line it then inserts a detalleventas row that points to that
 * header and calls the products controller for the line's product. It returns false at the first
 * failed step and true only when every line went through.
 */
package controllers;

import config.DBManager;

import helpers.reutilizacion.RSObjectArray;

import java.sql.Timestamp;
import java.util.List;

import models.VentasModel;

public class VentasController {

    private VentasModel ventasModel;
    private ProductosController productosController;

    public VentasController() {
        this.ventasModel = new VentasModel();
        this.productosController = new ProductosController();
    }

    // Guarda una venta vendida (estatus 2) con sus líneas (productoid, cantidad, precio) y baja el stock de cada producto
    public boolean guardarVenta(String metodopago, List<RSObjectArray> lineas) {
        double monto = 0;
        for (RSObjectArray linea : lineas) {
            // Each line adds precio × cantidad: lines of 12.5 × 2 and 3 × 4 give a monto of 37.0.
            // Both values are read through toString, so they may arrive as String or as Number.
            monto += Double.parseDouble(linea.getValue("precio").toString()) * Integer.parseInt(linea.getValue("cantidad").toString());
        }
        // The configured usuario.id is stored both as the user who served the sale and as the user
        // who registered it.
        String usuario = DBManager.getConfig("usuario.id");
        Integer idVenta = ventasModel.insertTabla("ventas",
                new Object[]{"monto", "metodopago", "estatusventasid", "usuarioatiendeid", "usuarioregistroid", "fecharegistro"},
                new Object[]{monto, metodopago, 2, usuario, usuario, new Timestamp(System.currentTimeMillis())});
        if (idVenta == null) {
            return false;
        }
        for (RSObjectArray linea : lineas) {
            Object productoid = linea.getValue("productoid");
            if (ventasModel.insertTabla("detalleventas", new Object[]{"ventaid", "productoid", "cantidad", "precio"},
                    new Object[]{idVenta, productoid, linea.getValue("cantidad"), linea.getValue("precio")}) == null
                    || !productosController.updateCantidadProducto(productoid, linea)) {
                return false;
            }
        }
        return true;
    }
}
