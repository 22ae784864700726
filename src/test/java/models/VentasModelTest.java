/*
 * Runs integration tests of VentasModel and VentasController against the local database. Before
 * each test it picks a random day far in the future and creates a client and a product with stock
 * 10 at 2.50, so date ranges and client or code filters see only that test's rows. venta inserts a
 * sale with one detail line and lowers the stock through the products controller.
 * VentasController.guardarVenta lowers stock by itself, as the last test shows.
 */
package models;

import static org.junit.jupiter.api.Assertions.*;

import config.DBManager;
import controllers.ProductosController;
import controllers.VentasController;
import helpers.reutilizacion.RSObjectArray;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Trabajos de ventas de VentasModel y VentasController; cada prueba usa su propio día, cliente y producto
class VentasModelTest {

    final VentasModel model = new VentasModel();
    final ProductosController productos = new ProductosController();
    String dia;
    String cliente;
    String producto;
    String codigo = "V" + System.nanoTime();

    @BeforeEach
    void datos() {
        // The offset can reach 2,000,000 days (about 5,476 years), so the day almost never
        // collides with real data or another run.
        dia = LocalDate.of(3000, 1, 1).plusDays(new Random().nextInt(2_000_000)).toString();
        // The quote in the name and the backslash in the surname exercise insertTabla's escaping.
        // The call returns the new row's id.
        cliente = model.insertTabla("clientes", new Object[]{"nombre", "apellido1", "cedula"},
                new Object[]{"O'Brien", "C:\\" + codigo, codigo}).toString();
        productos.newP(null, codigo, "Vendible", "1", 10, "2.50", "", "", 1, "1", dia, "1");
        producto = productos.buscarProduco(codigo).getValue("id").toString();
    }

    /**
     * Inserts a sale with the given status, payment method and amount at 10:00 on the test's day,
     * adds one detail line at 2.50, and subtracts the quantity from stock with a separate call.
     */
    Integer venta(int estatus, String metodo, String monto, int cantidad) {
        Integer id = model.insertTabla("ventas",
                new Object[]{"clientesid", "usuarioatiendeid", "usuarioregistroid", "estatusventasid", "monto", "metodopago", "fecharegistro"},
                new Object[]{cliente, 1, 1, estatus, monto, metodo, dia + " 10:00:00"});
        model.insertTabla("detalleventas", new Object[]{"ventaid", "productoid", "cantidad", "precio"},
                new Object[]{id, producto, cantidad, "2.50"});
        productos.updateCantidadProducto(producto, cantidad(cantidad));
        return id;
    }

    static RSObjectArray cantidad(int cantidad) {
        RSObjectArray datos = new RSObjectArray();
        datos.add("cantidad", cantidad);
        return datos;
    }

    String stock() {
        return productos.buscarProduco(codigo).getValue("stockactual").toString();
    }

    @Test
    void insertTablaEscapaComillasYBarras() throws Exception {
        try (Connection con = DBManager.getConexion()) {
            ResultSet c = con.createStatement().executeQuery("SELECT nombre, apellido1 FROM clientes WHERE id=" + cliente);
            assertTrue(c.next());
            assertEquals("O'Brien", c.getString(1));
            assertEquals("C:\\" + codigo, c.getString(2));
        }
    }

    @Test
    void listaConteoYTotales() throws Exception {
        // Two sales with status 2 total 100 + 50.5 = 150.5. The third sale, with status 3, only
        // shows up when the status filter is "".
        Integer primera = venta(2, "Efectivo", "100", 2);
        Integer segunda = venta(2, "Tarjeta", "50.50", 1);
        venta(3, "Apps", "7", 1);

        // With status "2" and the product's code, the paging arguments (1, 1) return exactly one
        // row, the second sold sale.
        ResultSet pagina = model.getVentas("", "2", codigo, 1, 1);
        assertTrue(pagina.next());
        assertEquals(segunda, pagina.getInt("id"));
        assertTrue(pagina.getString("nombrecliente").startsWith("O'Brien"));
        assertEquals("Vendida", pagina.getString("estatusventa"));
        assertFalse(pagina.next());
        assertEquals(2, model.contarVentas("2", codigo));
        // An empty status counts every status, so the result is 3.
        assertEquals(3, model.contarVentas("", codigo));
        ResultSet total = model.getVentasTotal("2", cliente);
        assertTrue(total.next());
        assertEquals(2, total.getInt("total"));

        ResultSet rango = model.getVentasPorRangoDefecha("2", dia, dia);
        assertTrue(rango.next());
        assertEquals(150.5, rango.getDouble("montoTotal"));
        assertEquals(2, rango.getInt("totalVentas"));

        // With an empty status all three sales count: 100 + 50.5 + 7 = 157.5, split by method into
        // 100 cash, 50.5 card and 7 apps. There is one row per sale, and the first is the first
        // sale.
        ResultSet lista = model.getListarVentasPorRangoDefecha("", dia, dia);
        assertTrue(lista.next());
        assertEquals(157.5, lista.getDouble("total_monto"));
        assertEquals(100, lista.getDouble("total_efectivo"));
        assertEquals(50.5, lista.getDouble("total_tarjetas"));
        assertEquals(7, lista.getDouble("total_apps"));
        assertEquals(primera, lista.getInt("id"));
        assertTrue(lista.next() && lista.next());
        assertFalse(lista.next());

        ResultSet vendedor = model.getVentasPorVendedor("2", dia, dia);
        assertTrue(vendedor.next());
        // Seller user 1 is expected to be named "Administrador Tienda" in the prepared data.
        assertEquals("Administrador Tienda", vendedor.getString("nombreempleado"));
        assertEquals(2, vendedor.getInt("total_ventas"));
    }

    @Test
    void porConfirmarVendidaYCancelada() throws Exception {
        // A pending sale (status 1) is the newest, so getIdVenta returns it and it is listed as
        // awaiting confirmation.
        Integer pendiente = venta(1, "Efectivo", "5", 2);
        ResultSet id = model.getIdVenta();
        assertTrue(id.next());
        assertEquals(pendiente, id.getInt(1));
        ResultSet porConfirmar = model.getVentasPorConfirmarCliente(cliente);
        assertTrue(porConfirmar.next());
        assertEquals(pendiente, porConfirmar.getInt("id"));

        RSObjectArray vendida = new RSObjectArray();
        for (String[] campo : new String[][]{{"estatusventasid", "2"}, {"usuariomarcovendidaid", "1"},
            {"fecharegistro", dia + " 11:00:00"}, {"descuento", "0.5"}, {"monto", "4.5"}}) {
            vendida.add(campo[0], campo[1]);
        }
        // Marking the sale as sold removes it from the pending list. The amount 4.5 is read back
        // as "4.50".
        assertTrue(model.getUpdateEstatusAtendida(pendiente, vendida));
        assertFalse(model.getVentasPorConfirmarCliente(cliente).next());
        ResultSet fila = model.getVentas(pendiente.toString(), "", "", 0, 0);
        assertTrue(fila.next());
        assertEquals("4.50", fila.getString("monto"));
        assertTrue(fila.getString("usuarioconfirmo").startsWith("Administrador"));

        RSObjectArray cancelada = new RSObjectArray();
        cancelada.add("estatusventasid", "3");
        cancelada.add("usuariocanceloid", "1");
        cancelada.add("fechacancelo", dia + " 12:00:00");
        // Cancelling sets status 3, so the sale is found again with the "3" filter.
        assertTrue(model.getUpdateEstatusCancelada(pendiente, cancelada));
        fila = model.getVentas(pendiente.toString(), "3", "", 0, 0);
        assertTrue(fila.next());
        assertEquals("Cancelada", fila.getString("estatusventa"));
    }

    @Test
    void deleteVentaDevuelveElStock() throws Exception {
        // Selling 3 lowers stock from 10 to 7, and deleting the sale restores 10. Deleting id -1
        // returns false.
        Integer id = venta(2, "Efectivo", "7.5", 3);
        assertEquals("7", stock());
        assertTrue(model.deleteVenta(id.toString()));
        assertEquals("10", stock());
        assertFalse(model.getVentas(id.toString(), "", "", 0, 0).next());
        assertFalse(model.deleteVenta("-1"));
    }

    @Test
    void ventasControllerGuardaLineasYBajaStock() throws Exception {
        // guardarVenta gets one line of 4 units at 2.5. It stores the amount 4 × 2.5 = 10.00 and
        // lowers stock to 6 without updateCantidadProducto being called.
        RSObjectArray linea = cantidad(4);
        linea.add("productoid", producto);
        linea.add("precio", 2.5);
        assertTrue(new VentasController().guardarVenta("Tarjeta", List.of(linea)));
        assertEquals("6", stock());
        ResultSet id = model.getIdVenta();
        assertTrue(id.next());
        ResultSet venta = model.getVentas(id.getString(1), "2", "", 0, 0);
        assertTrue(venta.next());
        assertEquals("10.00", venta.getString("monto"));
        assertEquals("Tarjeta", venta.getString("metodopago"));
        try (Connection con = DBManager.getConexion()) {
            ResultSet detalle = con.createStatement().executeQuery("SELECT productoid, cantidad FROM detalleventas WHERE ventaid=" + id.getString(1));
            assertTrue(detalle.next());
            assertEquals(producto, detalle.getString(1));
            assertEquals(4, detalle.getInt(2));
        }
    }
}
