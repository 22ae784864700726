/*
 * Runs integration tests of ProductosController against a real local database, plus the hosting
 * database for the sync tests. Each test gets a fresh marca, which makes its codes and names
 * unique, so assertions can filter to its own rows. Photos are tiny PNGs written to a JUnit
 * temporary directory. nuevo creates products, centro reads the colour of a returned image, valor
 * reads one value with a query, and sincronizar runs a sync and waits for it to finish.
 */
package controllers;

import static org.junit.jupiter.api.Assertions.*;

import RSMaterialComponent.RSButtonMaterialGradientOne;
import config.ConexionHosting;
import config.DBManager;
import helpers.reutilizacion.RSButtonsAction;
import helpers.reutilizacion.RSButtonsRenderer;
import helpers.reutilizacion.RSObjectArray;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import models.ProductosModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Trabajos de productos a través de ProductosController, contra la base que prepara db/setup.sh
class ProductosControllerTest {

    final ProductosController controller = new ProductosController();
    /**
     * JUnit makes a new instance for each test method by default, so each test gets its own
     * nanoTime-based marca.
     */
    final String marca = "T" + System.nanoTime();
    @TempDir
    File dir;

    /**
     * A 4×4 image with two diagonal pixels in the given colour and the rest left black, named
     * after the colour's RGB value.
     */
    File foto(Color color) throws Exception {
        BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        img.setRGB(1, 1, color.getRGB());
        img.setRGB(2, 2, color.getRGB());
        File f = new File(dir, color.getRGB() + ".png");
        ImageIO.write(img, "png", f);
        return f;
    }

    // Color del centro de la imagen que da listarImg
    static int centro(ImageIcon icono) {
        BufferedImage img = new BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB);
        img.getGraphics().drawImage(icono.getImage(), 0, 0, null);
        return img.getRGB(250, 250);
    }

    // Crea un producto activo y devuelve su id
    String nuevo(String codigo, String nombre, String categoria, int stock, File foto) throws Exception {
        // A null resource is allowed in try-with-resources and is simply not closed, which lets
        // nuevo create products without a photo.
        try (FileInputStream fis = foto == null ? null : new FileInputStream(foto)) {
            assertTrue(controller.newP(fis, codigo, nombre, categoria, stock, "10.50", "1 año", "prueba", 1, "1",
                    new Timestamp(System.currentTimeMillis()), "1"));
        }
        // The id is read back through buscarProduco, so this also checks that the product can be
        // found by its code.
        return controller.buscarProduco(codigo).getValue("id").toString();
    }

    /**
     * Binds the parameters in order from index 1 and returns the first column of the first row as
     * a string, or null if no row matches.
     */
    static String valor(Connection con, String sql, Object... params) throws Exception {
        PreparedStatement pst = con.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            pst.setObject(i + 1, params[i]);
        }
        ResultSet rs = pst.executeQuery();
        return rs.next() ? rs.getString(1) : null;
    }

    @Test
    void newPConFotoYBuscarProducoPorCodigoEscaneado() throws Exception {
        String id = nuevo(marca, "Cargador " + marca, "2", 5, foto(Color.RED));
        // The code is wrapped in spaces and CR/LF, as scanner input can arrive, and must still
        // resolve to the same product. Category "2" is expected to be "Hogar" in the prepared
        // data.
        RSObjectArray p = controller.buscarProduco("  " + marca + "\r\n");
        assertEquals(id, p.getValue("id"));
        assertEquals("Hogar", p.getValue("nombrecategoria"));
        assertEquals("5", p.getValue("stockactual"));
        assertEquals(Color.RED.getRGB(), centro(controller.listarImg(id)));
        assertNull(controller.buscarProduco("NO-" + marca + "\n"));
    }

    @Test
    void listarProductosAccionPaginaPorTabFiltroYCategoria() throws Exception {
        // Creates 12 products: numbers 0 to 2 in category "3" and the rest in "1". Deactivating
        // number 11 below leaves 11 active, which at 10 per page gives pages of 10 and 1 rows.
        for (int i = 0; i < 12; i++) {
            nuevo(marca + "-" + i, "Lote " + marca, i < 3 ? "3" : "1", 1, null);
        }
        controller.updateEstatusProducto(controller.buscarProduco(marca + "-11").getValue("id"), "1");
        JTable tabla = new JTable();
        JLabel contador = new JLabel();
        controller.listarProductosAccion(tabla, contador, "1", marca, "");
        assertEquals(10, tabla.getRowCount());
        assertEquals("Página 1 de 2 (11 registros)", contador.getText());
        assertEquals("accion", tabla.getColumnName(1));
        assertTrue(tabla.getColumnModel().getColumn(1).getCellRenderer() instanceof RSButtonsRenderer);
        assertTrue(tabla.getColumnModel().getColumn(1).getCellEditor() instanceof RSButtonsAction);
        assertTrue(tabla.isCellEditable(0, 1));
        assertFalse(tabla.isCellEditable(0, 3));

        // Two forward steps still land on page 2 of 2, and two steps back stop at offset 0, so the
        // pager is clamped at both ends. paginaFinal gives offset 10, which is (2 − 1) × 10.
        controller.paginaSiguiente();
        controller.paginaSiguiente();
        controller.listarProductosAccion(tabla, contador, "1", marca, "");
        assertEquals(1, tabla.getRowCount());
        assertEquals("Página 2 de 2 (11 registros)", contador.getText());
        controller.paginaAnterior();
        controller.paginaAnterior();
        assertEquals(0, controller.getPaginador().getOffset());
        controller.paginaFinal();
        assertEquals(10, controller.getPaginador().getOffset());

        // The pager is reset first so that offset 10 does not skip the single inactive row. Column
        // 2 holds the code and column 9 the status text.
        controller.paginaInicio();
        controller.listarProductosAccion(tabla, contador, "0", marca, "");
        assertEquals(marca + "-11", tabla.getValueAt(0, 2));
        assertEquals("Inactivo", tabla.getValueAt(0, 9));
        // Name plus category "3" leaves only products 0 to 2, all still active.
        controller.listarProductosAccion(tabla, contador, "1", "Lote " + marca, "3");
        assertEquals("Página 1 de 1 (3 registros)", contador.getText());
        assertEquals("Accesorios", tabla.getValueAt(0, 4));
    }

    @Test
    void updateInfoProductoConYSinFoto() throws Exception {
        String id = nuevo(marca, "Viejo", "1", 5, foto(Color.RED));
        RSObjectArray datos = new RSObjectArray();
        for (String[] campo : new String[][]{{"codigounicoproducto", marca}, {"nombre", "Nuevo"}, {"categoriaid", "2"},
            {"stockactual", "8"}, {"precio", "3.25"}, {"garantia", ""}, {"descripcion", "d"}, {"usuarioeditoid", "1"}}) {
            datos.add(campo[0], campo[1]);
        }
        // Passing a stream with true replaces the photo. The later update with null and false
        // changes the other fields but keeps the blue photo.
        try (FileInputStream azul = new FileInputStream(foto(Color.BLUE))) {
            assertTrue(controller.updateInfoProducto(id, datos, azul, true));
        }
        assertEquals(Color.BLUE.getRGB(), centro(controller.listarImg(id)));
        // Adding "nombre" again makes the next update store "Otro", as the assertion below shows.
        datos.add("nombre", "Otro");
        assertTrue(controller.updateInfoProducto(id, datos, null, false));
        RSObjectArray p = controller.buscarProduco(marca);
        assertEquals("Otro", p.getValue("nombre"));
        assertEquals("8", p.getValue("stockactual"));
        assertEquals(Color.BLUE.getRGB(), centro(controller.listarImg(id)));
        // An id with no product gives a placeholder image whose centre is light gray (0xEEEEEE).
        assertEquals(new Color(0xee, 0xee, 0xee).getRGB(), centro(controller.listarImg(" ")));
    }

    @Test
    void estatusStockYEliminar() throws Exception {
        // The counts are taken first and compared as differences, because the shared database
        // already holds other rows.
        int total = controller.getTotalProductos("");
        int sinStock = controller.TotalStockNegativo("");
        String id = nuevo(marca, "Con stock", "1", 5, null);
        String agotado = nuevo(marca + "-0", "Agotado", "1", 0, null);

        // The status is toggled: passing "1" leaves "0", and passing "0" restores "1".
        assertTrue(controller.updateEstatusProducto(id, "1"));
        assertEquals("0", controller.buscarProduco(marca).getValue("estatus"));
        controller.updateEstatusProducto(id, "0");
        assertEquals("1", controller.buscarProduco(marca).getValue("estatus"));

        RSObjectArray venta = new RSObjectArray();
        venta.add("cantidad", 3);
        // The sold quantity is subtracted from stock: 5 − 3 = 2.
        assertTrue(controller.updateCantidadProducto(id, venta));
        assertEquals("2", controller.buscarProduco(marca).getValue("stockactual"));

        assertEquals(total + 2, controller.getTotalProductos(""));
        // Only the product with 0 in stock adds to this count; the one left with 2 does not.
        assertEquals(sinStock + 1, controller.TotalStockNegativo(""));
        // The map is keyed by the numeric product id.
        Map<Integer, Map<String, Object>> lista = controller.listarPoductosSinStock("");
        assertEquals("Agotado", lista.get(Integer.valueOf(agotado)).get("nombre"));
        assertFalse(lista.containsKey(Integer.valueOf(id)));

        assertTrue(new ProductosModel().deleteProducto(agotado));
        assertNull(controller.buscarProduco(marca + "-0"));
    }

    @Test
    void generarCodigoDaUnCodigoLibre() throws Exception {
        // Once a generated code is in use, the next call must return a different code that no row
        // in productos has.
        String codigo = controller.generarCodigo("1");
        nuevo(codigo, "Con código generado", "1", 1, null);
        String siguiente = controller.generarCodigo("1");
        assertNotEquals(codigo, siguiente);
        try (Connection con = DBManager.getConexion()) {
            assertEquals("0", valor(con, "SELECT COUNT(*) FROM productos WHERE codigounicoproducto=?", siguiente));
        }
    }

    /**
     * The button is disabled as principal disables it. The loop polls every 100 ms for up to 300
     * rounds, about 30 s, until sincronizar enables it again, which is how the asynchronous sync
     * signals that it has ended.
     */
    void sincronizar(int empresa) throws Exception {
        RSButtonMaterialGradientOne boton = new RSButtonMaterialGradientOne("Sincronizar");
        boton.setEnabled(false);
        controller.sincronizar(empresa, boton);
        for (int i = 0; i < 300 && !boton.isEnabled(); i++) {
            Thread.sleep(100);
        }
        assertTrue(boton.isEnabled());
    }

    @Test
    void sincronizarCopiaAlHostingYLuegoActualiza() throws Exception {
        // A random company id below 1,000,000,000 keeps this run's rows apart from other rows in
        // the hosting tables.
        int empresa = (int) (System.nanoTime() % 1_000_000_000);
        String id = nuevo(marca, "Sincronizado", "2", 4, foto(Color.RED));
        // The first round copies the product. After each round the local name is changed to
        // "Segunda", so the second round must update the same destination row from productos_sync
        // instead of adding a new one, and the counts must still match.
        for (String nombre : new String[]{"Primera", "Segunda"}) {
            sincronizar(empresa);
            try (Connection hosting = ConexionHosting.getConexion(); Connection local = DBManager.getConexion()) {
                String destino = valor(hosting, "SELECT id_destino FROM productos_sync WHERE id_empresa=? AND id_origen=?", empresa, id);
                // The hosting counts for this company must equal the whole local tables, so every
                // local product and category is copied.
                assertEquals(valor(local, "SELECT COUNT(*) FROM productos"), valor(hosting, "SELECT COUNT(*) FROM productos WHERE empresaid=?", empresa));
                assertEquals(valor(local, "SELECT COUNT(*) FROM productoscategoria"), valor(hosting, "SELECT COUNT(*) FROM categorias WHERE empresaid=?", empresa));
                assertEquals(nombre.equals("Primera") ? "Sincronizado" : "Segunda", valor(hosting, "SELECT nombre FROM productos WHERE id=?", destino));
                assertEquals("Hogar", valor(hosting, "SELECT C.nombre FROM productos P JOIN categorias C ON C.id=P.categoriaid WHERE P.id=?", destino));
                assertNotNull(valor(hosting, "SELECT foto FROM productos WHERE id=?", destino));
                local.prepareStatement("UPDATE productos SET nombre='Segunda' WHERE id=" + id).executeUpdate();
            }
        }
    }

    // Si una categoría falla a medias, no se copia ningún producto con categorías sin guardar
    @Test
    void sincronizarNoCopiaProductosSiFallaUnaCategoria() throws Exception {
        int empresa = (int) (System.nanoTime() % 1_000_000_000);
        nuevo(marca, "Sin sincronizar", "1", 1, null);
        try (Connection hosting = ConexionHosting.getConexion(); Connection local = DBManager.getConexion()) {
            PreparedStatement pst = local.prepareStatement("INSERT INTO productoscategoria (categoria) VALUES (?)");
            pst.setString(1, marca);
            pst.executeUpdate();
            // A CHECK constraint named after marca rejects a category called marca, so copying
            // that one category to the hosting fails.
            hosting.prepareStatement("ALTER TABLE categorias ADD CONSTRAINT " + marca + " CHECK (nombre <> '" + marca + "')").executeUpdate();
            try {
                sincronizar(empresa);
            } finally {
                // The constraint is dropped in finally so it is removed even when the sync
                // assertion fails.
                hosting.prepareStatement("ALTER TABLE categorias DROP CONSTRAINT " + marca).executeUpdate();
            }
            // No product at all reaches the hosting for this company.
            assertEquals("0", valor(hosting, "SELECT COUNT(*) FROM productos WHERE empresaid=?", empresa));
        }
    }
}
