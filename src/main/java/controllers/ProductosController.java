/*
 * Connects the product screens to ProductosModel and copies the local product catalogue to a
 * hosted database. Table listings read the limit and offset from the paginador, query one page,
 * then count every match to recompute the pages and label. Row buttons in the action column lead
 * back into viewinfo, showEditinfo and delete by name. Static fields hold the main view, the open
 * info dialog and the last scanned product, so every controller instance shares them. Syncing runs
 * on a worker thread: categories are copied first, and the resulting id map is then used to copy
 * products.
 */
package controllers;

import RSMaterialComponent.RSButtonMaterialGradientOne;

import config.ConexionHosting;
import config.DBManager;

import helpers.reutilizacion.ActionsButtonsTable;
import helpers.reutilizacion.General;
import helpers.reutilizacion.RSButtonsAction;
import helpers.reutilizacion.RSButtonsRenderer;
import helpers.reutilizacion.RSObjectArray;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.sql.rowset.CachedRowSet;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

import models.ProductosModel;

import necesario.Paginador;

import views.inicio.tabIndicadoresProductos;
import views.productos.buscarProducto;
import views.productos.formInsertProducto;
import views.productos.formUpdateProducto;
import views.productos.infoProducto;
import views.productos.principal;
import views.ventas.formInsert;

/**
 * Each public method does one UI action or one query; only the sync methods open their own
 * connections instead of going through the model.
 */
public class ProductosController {

    /**
     * Created once per controller in the constructor; every query and update except the sync goes
     * through it.
     */
    private ProductosModel prodModel;
    /**
     * Static and set by iniPrincipal; delete refreshes the tabs through it, so iniPrincipal must
     * run before any delete button is used.
     */
    public static principal principal = null;
    /**
     * Replaced on each showFormInsert call, so it refers only to the most recently created insert
     * form.
     */
    public static formInsertProducto intanciaFormInsertPRO;
    public static tabIndicadoresProductos TabIndicadoresProductosPnlInicio = null;
    /**
     * Overwritten by every buscarProduco call; when no row matches, it is left as a fresh empty
     * array even though the method returns null.
     */
    public static RSObjectArray producto = null;
    /**
     * The single info dialog kept open; viewinfo disposes it before building a new one, so only
     * one is visible at a time.
     */
    public static infoProducto infoInstance;
    /**
     * Per instance, not static, so two controllers page independently even though they share the
     * static views.
     */
    public Paginador paginador = new Paginador();

    public ProductosController() {
        this.prodModel = new ProductosModel();
    }

    public void iniPrincipal(principal principal) {
        // Writing a static field through this means the last call from any instance wins for all
        // of them.
        this.principal = principal;
    }

    public void iniInfoProducto(infoProducto infoProducto) {
        // Same static sharing as principal; viewinfo also replaces this reference itself on every
        // call.
        this.infoInstance = infoProducto;
    }

    public void iniPrincipalPnlInicio(tabIndicadoresProductos TabIndicadoresProductosPnlInicio) {
        this.TabIndicadoresProductosPnlInicio = TabIndicadoresProductosPnlInicio;
    }

    // ===============================
    // CONTROL DE PAGINACIÓN
    // ===============================
    public void paginaInicio() {
        // The navigation methods only move the paginador state; the table shows the new page after
        // listarProductosAccion runs again, because that is where limit and offset are read.
        paginador.irInicio();
    }

    public void paginaAnterior() {
        paginador.irAnterior();
    }

    public void paginaSiguiente() {
        paginador.irSiguiente();
    }

    public void paginaFinal() {
        paginador.irFinal();
    }

    public Paginador getPaginador() {
        return paginador;
    }
    // ===============================
    // CONSULTAS PRODUCTOS
    // ===============================

    public void listarProductosAccion(JTable tabla, JLabel lblContador, String tab, String filtro, String categoriaid) {
        // Index 0 is getStackTrace itself and index 1 is this method, so index 2 is usually the
        // caller's name.
        System.out.println("👉 LLAMADO DESDE EL MÉTODO: " + Thread.currentThread().getStackTrace()[2].getMethodName());

        System.out.println("Página actual: " + paginador.getPaginaActual());
        System.out.println("Offset: " + paginador.getOffset());
        System.out.println("Limit: " + paginador.getLimit());

        // Keys for the table columns, in display order; "accion" sits at index 1 to match
        // columnAccion below.
        String[] colums = {
            "id",
            "accion",
            "codigounicoproducto",
            "nombre",
            "nombrecategoria",
            "stockactual",
            "precio",
            "garantia",
            "descripcion",
            "estatusPRO"
        };

        // The empty first argument requests no single id (viewinfo passes one there), so tab,
        // filtro and categoriaid decide which rows come back for the current page.
        ResultSet rs = prodModel.getProductos(
                "",
                tab,
                filtro,
                categoriaid,
                paginador.getLimit(),
                paginador.getOffset()
        );

        // Counts with the same filters but without limit and offset, so the total covers all
        // pages, not just the one loaded.
        int totalRegistros = prodModel.contarProductos(
                "",
                tab,
                filtro,
                categoriaid
        );

        // Must run before actualizarContador so the label uses the page count for these filters.
        paginador.calcularTotalPaginas(totalRegistros);

        // Column that holds the buttons; the renderer and editor below are attached to this index.
        int columnAccion = 1;

        General.rederHeadTable(
                tabla,
                47,
                new Color(37, 45, 223),
                Color.white,
                new Font("Tahoma", Font.BOLD, 14)
        );

        // The same three actions are passed here and to the cell editor below, so the drawn
        // buttons and the clickable ones agree.
        General.getTableAccion(
                rs,
                tabla,
                colums,
                columnAccion,
                EnumSet.of(
                        ActionsButtonsTable.Ver,
                        ActionsButtonsTable.Editar,
                        ActionsButtonsTable.Eliminar
                ),
                new String[]{
                    "id"
                }
        );

        // The renderer only draws the buttons; clicks are handled by the editor set afterwards.
        TableColumn column = tabla.getColumnModel().getColumn(columnAccion);

        column.setCellRenderer(new RSButtonsRenderer());

        // These strings match the public methods viewinfo, showEditinfo and delete of this class,
        // each taking one Object; renaming any of them means changing the string too.
        String className = "controllers.ProductosController";
        String metodoVer = "viewinfo";
        String metodoEditar = "showEditinfo";
        String metodoEliminar = "delete";

        Object[] parametros = {
            className,
            metodoVer,
            metodoEditar,
            metodoEliminar
        };

        column.setCellEditor(
                new RSButtonsAction(
                        tabla,
                        parametros,
                        EnumSet.of(
                                ActionsButtonsTable.Ver,
                                ActionsButtonsTable.Editar,
                                ActionsButtonsTable.Eliminar
                        )
                )
        );

        // Runs last so the label shows the page and total computed above.
        paginador.actualizarContador(lblContador);

    }

    /**
     * Looks up a product by scanned code and returns its fields, or null when nothing matches or
     * the query fails, so callers cannot tell those two cases apart.
     */
    public RSObjectArray buscarProduco(String codBarras) {
        try {
            // Normalising first makes scanner input and typed input reach the query in the same
            // form.
            codBarras = General.normalizarCodigoScanner(codBarras);

            producto = new RSObjectArray();
            // The code goes in as the filter argument, and only the first returned row is read;
            // further matches are ignored.
            ResultSet rs = prodModel.getProductos("", "", codBarras, "", 0, 0);
            if (rs.next()) {
                producto.add("id", rs.getString("id"));
                producto.add("codigounicoproducto", rs.getString("codigounicoproducto"));
                producto.add("nombre", rs.getString("nombre"));
                producto.add("categoriaid", rs.getString("categoriaid"));
                producto.add("stockactual", rs.getString("stockactual"));
                producto.add("precio", rs.getString("precio"));
                producto.add("garantia", rs.getString("garantia"));
                producto.add("descripcion", rs.getString("descripcion"));
                producto.add("estatus", rs.getString("estatus"));
                producto.add("nombrecategoria", rs.getString("nombrecategoria"));

            } else {
                // Returning here skips the return below, while the static producto keeps the empty
                // array created above.
                return null;
            }
        } catch (SQLException ex) {
            Logger.getLogger(VentasController.class.getName()).log(Level.SEVERE, null, ex);
            // SQL errors give the same null as a missing product.
            return null;
        }
        return producto;
    }

    /**
     * Plain listing with no action column and no paging; the column list has no "accion" entry,
     * unlike listarProductosAccion.
     */
    public void listarProductos(JTable tabla, String tab, String filtro) {
        String[] colums = {"id", "codigounicoproducto", "nombre", "nombrecategoria", "stockactual", "precio", "garantia", "descripcion", "estatusPRO"};

        ResultSet rs = prodModel.getProductos("", tab, filtro, "", 0, 0);

        General.rederHeadTable(tabla, 47, new Color(37, 45, 223), Color.white, new Font("Tahoma", Font.BOLD, 14));
        General.getTable(rs, tabla, colums);
    }

    /**
     * Returns the "total" column of the first row; zero when there is no row, the column is
     * missing (inner catch), or the query fails.
     */
    public int getTotalProductos(String tab) {
        try {
            int total = 0;
            ResultSet rs = prodModel.getProductosTotal(tab);
            if (rs.next()) {
                try {
                    total = rs.getInt("total");
                } catch (SQLException ex) {
                    Logger.getLogger(ProductosController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            return total;
        } catch (SQLException ex) {
            Logger.getLogger(ProductosController.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }
    }

    /**
     * Same pattern as getTotalProductos, reading the "totalNegativo" column instead.
     */
    public int TotalStockNegativo(String tab) {
        try {
            int total = 0;
            ResultSet rs = prodModel.getTotalStockNegativo(tab);
            if (rs.next()) {
                try {
                    total = rs.getInt("totalNegativo");
                } catch (SQLException ex) {
                    Logger.getLogger(ProductosController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

            return total;
        } catch (SQLException ex) {
            Logger.getLogger(ProductosController.class.getName()).log(Level.SEVERE, null, ex);
            return 0;
        }
    }

    /**
     * Builds one map per row keyed by column name and collects them by product id; returns an
     * empty map when nothing matches and null on a SQL error.
     */
    public Map<Integer, Map<String, Object>> listarPoductosSinStock(String tab) {
        try {
            Map<Integer, Map<String, Object>> productos = new HashMap<>();
            ResultSet rs = prodModel.getProductosStockNegativo(tab);
            // Column names come from the metadata, so the row maps follow whatever the model's
            // query selects.
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            while (rs.next()) {
                Map<String, Object> fila = new HashMap<>();
                for (int i = 1; i <= columnCount; i++) {
                    String nombreCol = metaData.getColumnName(i);
                    Object valor = rs.getObject(i);
                    // Every numeric value, the id column included, becomes formatted text, so
                    // callers get Strings and cannot do arithmetic on these values.
                    if (valor instanceof Number) {
                        valor = General.formateaMiles.format(((Number) valor).doubleValue());
                    }
                    fila.put(nombreCol, valor);
                }
                // The outer key is read as a raw int and the inner maps use a HashMap, so rows
                // come back in no fixed order; a repeated id replaces the earlier row.
                productos.put(rs.getInt("id"), fila);
            }
            return productos;
        } catch (SQLException ex) {
            Logger.getLogger(VentasController.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    // ===============================
    // CRUD PRODUCTOS
    // ===============================

    public String generarCodigo(String empresa) {
        // The code is built by the model for the given company; this method only passes the result
        // through.
        return prodModel.generarCodigoSeguro(empresa);
    }

    public void showFormInsert(principal principal) {
        // A new form is created on every call, and the static reference switches to it.
        intanciaFormInsertPRO = new formInsertProducto(principal);
    }

    public void showFormBuscarP(formInsert principal) {
        // Opens the search dialog tied to the sales insert form passed in.
        new buscarProducto(principal).setVisible(true);
    }

    /**
     * Passes every field straight to the model without checks; the boolean is whatever insertTabla
     * reports.
     */
    public boolean newP(
            FileInputStream foto,
            Object codigounicoproducto,
            Object nombre,
            Object categoria,
            Object stockactual,
            Object precio,
            Object garantia,
            Object descripcion,
            Object estatus,
            Object usuarioregistroid,
            Object fecharegistro,
            Object empresaid) {

        return prodModel.insertTabla(
                foto,
                codigounicoproducto,
                nombre,
                categoria,
                stockactual,
                precio,
                garantia,
                descripcion,
                estatus,
                usuarioregistroid,
                fecharegistro,
                empresaid
        );
    }

    /**
     * Called through the Ver button with the row's id value; opens a read-only dialog with the
     * product's details.
     */
    public void viewinfo(Object value) {
        try {
            // Evitar múltiples ventanas abiertas
            if (infoInstance != null) {
                // Hiding and disposing the old dialog before clearing the reference releases its
                // window before a new one is built.
                infoInstance.setVisible(false);
                infoInstance.dispose();
                infoInstance = null;
            }

            ResultSet rs = prodModel.getProductos(value.toString(), "", "", "", 0, 0);
            RSObjectArray datos = new RSObjectArray();

            // When no row matches, datos stays empty and the dialog still opens, just without
            // data.
            if (rs != null && rs.next()) {

                datos.add("id", rs.getString("id"));
                datos.add("codigounicoproducto", rs.getString("codigounicoproducto"));
                datos.add("nombre", rs.getString("nombre"));
                datos.add("nombrecategoria", rs.getString("nombrecategoria"));
                datos.add("stockactual", rs.getString("stockactual"));
                datos.add("precio", rs.getString("precio"));
                datos.add("garantia", rs.getString("garantia"));
                // A null description becomes an empty string so the dialog does not show "null".
                datos.add("descripcion", rs.getString("descripcion") == null ? "" : rs.getString("descripcion"));
                datos.add("estatus", rs.getString("estatus"));
                datos.add("usuarioregistro", rs.getString("usuarioregistro"));
                datos.add("usuarioedito", rs.getString("usuarioedito"));
                datos.add("estatusPRO", rs.getString("estatusPRO"));
            }

            // The new dialog is stored in the static field so the next call can close it.
            infoInstance = new infoProducto(datos);
            infoInstance.setVisible(true);
            infoInstance.toFront();

        } catch (SQLException ex) {
            Logger.getLogger(ProductosController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    
    /**
     * Returns the product photo scaled for display, or the default image when the id is missing,
     * there is no row, the photo is null, the bytes cannot be decoded, or anything throws.
     */
    public ImageIcon listarImg(String id) {
        // The literal text "null" is rejected too, since an id that went through string conversion
        // may arrive in that form.
        if (id == null || id.equals("null") || id.trim().isEmpty()) {
            System.out.println("❌ listarImg: ID NULL");
            return General.loadDefaultImage();
        }

        try {
            // Usamos CachedRowSet a través del modelo
            try (CachedRowSet rs = prodModel.getProductosParaFoto(id)) {
                
                if (rs != null && rs.next()) {
                    // Only the first matching row's photo is used.
                    byte[] bytes = rs.getBytes("foto");
                    
                    if (bytes == null) {
                        System.out.println("⚠ Producto sin foto en BD");
                        return General.loadDefaultImage();
                    }

                    // Conversión de bytes a ImageIcon escalado
                    try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes)) {
                        // ImageIO.read returns null, rather than throwing, when no installed
                        // reader understands the bytes, so that case is handled by the check
                        // below.
                        BufferedImage bi = ImageIO.read(bis);
                        
                        if (bi == null) {
                            System.out.println("❌ Error: No se pudo interpretar el formato de la imagen.");
                            return General.loadDefaultImage();
                        }

                        // Both sides are fixed at 500, so the aspect ratio is not kept: a 1000x500
                        // photo is stretched to 500x500.
                        Image imgEscalada = bi.getScaledInstance(500, 500, Image.SCALE_SMOOTH);
                        return new ImageIcon(imgEscalada);
                    }
                }
            }

        } catch (Exception ex) {
            System.out.println("❌ Error en listarImg para ID " + id + ": " + ex.getMessage());
            ex.printStackTrace();
        }

        // Also reached when the query returned no row.
        return General.loadDefaultImage();
    }

    /**
     * Called through the Editar button; loads the product into datos and opens the update form
     * with it.
     */
    public void showEditinfo(Object value) {

        try {
            RSObjectArray datos = new RSObjectArray();
            ResultSet rs = prodModel.getProductos(value.toString(), "", "", "", 0, 0);
            // If no row matches, the form still opens with empty datos.
            if (rs.next()) {
                try {
                    datos.add("id", rs.getString("id"));
                    // The edit form gets the category id and the photo column as text, on top of
                    // the display fields that viewinfo also loads.
                    datos.add("idCategoria", rs.getString("idCategoria"));
                    datos.add("foto", rs.getString("foto"));
                    datos.add("codigounicoproducto", rs.getString("codigounicoproducto"));
                    datos.add("nombre", rs.getString("nombre"));
                    datos.add("nombrecategoria", rs.getString("nombrecategoria"));
                    // Null stock and description become empty strings so the form fields are not
                    // filled with "null".
                    datos.add("stockactual", rs.getString("stockactual") == null ? "" : rs.getString("stockactual"));
                    datos.add("precio", rs.getString("precio"));
                    datos.add("garantia", rs.getString("garantia"));
                    datos.add("descripcion", rs.getString("descripcion") == null ? "" : rs.getString("descripcion"));
                } catch (SQLException ex) {
                    Logger.getLogger(ProductosController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            new formUpdateProducto(datos).setVisible(true);
        } catch (SQLException ex) {
            Logger.getLogger(ProductosController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Called through the Eliminar button; deletes only after the user answers Yes, then rebuilds
     * the tabs on the main view.
     */
    public void delete(Object value) {
        try {
            String id = value.toString();
            // A null parent component means the dialog is not tied to any window.
            int confirm = JOptionPane.showConfirmDialog(
                    null,
                    "¿Seguro que deseas eliminar este producto?",
                    "Confirmar",
                    JOptionPane.YES_NO_OPTION
            );

            if (confirm == JOptionPane.YES_OPTION) {

                boolean eliminado = prodModel.deleteProducto(id);
                if (eliminado) {
                    // The tabs are refreshed before the success message, so the list is already
                    // updated when the dialog appears.
                    principal.iniTabs();
                    JOptionPane.showMessageDialog(null, "Producto eliminado correctamente");
                } else {
                    JOptionPane.showMessageDialog(null, "No se pudo eliminar el producto");
                }
            }

        } catch (Exception ex) {
            Logger.getLogger(ProductosController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Takes the current status and stores its opposite.
     */
    public boolean updateEstatusProducto(Object id, Object estatus) {
        int idProducto = Integer.parseInt(id.toString());
        int estatusProducto = Integer.parseInt(estatus.toString());
        // A current status of 1 stores 0; any other number, such as 0 or 5, stores 1. A
        // non-numeric id or status throws NumberFormatException to the caller.
        estatusProducto = (estatusProducto == 1 ? 0 : 1);
        return prodModel.getUpdateEstatus(idProducto, estatusProducto);
    }

    public boolean updateInfoProducto(Object id, RSObjectArray datos, InputStream foto, boolean isFoto) {
        int idProducto = Integer.parseInt(id.toString());
        boolean resultado = false;
        // The two branches cover every boolean value, so exactly one model update runs, with or
        // without the photo.
        if (isFoto == true) {
            resultado = prodModel.getUpdateInfoConFoto(idProducto, datos, foto);
        } else if (isFoto == false) {
            resultado = prodModel.getUpdateInfo(idProducto, datos);
        }
        return resultado;
    }

    /**
     * Always saves the photo together with the data, like the isFoto true branch above.
     */
    public boolean updateInfoFotoP(Object id, RSObjectArray datos, InputStream foto) {
        int idProducto = Integer.parseInt(id.toString());
        return prodModel.getUpdateInfoConFoto(idProducto, datos, foto);
    }

    /**
     * The id is parsed the same way as above; the quantity fields come inside datos.
     */
    public boolean updateCantidadProducto(Object id, RSObjectArray datos) {
        int idProducto = Integer.parseInt(id.toString());
        return prodModel.getUpdateCantidad(idProducto, datos);
    }

    // ===============================
    // CATEGORIAS
    // ===============================    
    public ResultSet getCategoria() {
        // The ResultSet comes straight from the model; the caller reads it.
        return prodModel.getCategoriaProducto();
    }

    /**
     * Copies each local category to the hosted database for one company and returns a map from
     * local id to hosted id; categorias_sync records earlier copies so a rerun updates instead of
     * duplicating.
     */
    public Map<Integer, Integer> sincronizarCategorias(int idEmpresa) {

        Map<Integer, Integer> mapa = new HashMap<>();

        // Reads every local category with no company filter; the company is applied only on the
        // destination side.
        String sqlOrigen = "SELECT id, categoria FROM productoscategoria";
        String buscarSync = "SELECT id_destino FROM categorias_sync WHERE id_empresa=? AND id_origen=?";
        String insertarCategoria = "INSERT INTO categorias (empresaid,nombre) VALUES (?,?)";
        String actualizarCategoria = "UPDATE categorias SET nombre=? WHERE id=?";
        String insertarSync = "INSERT INTO categorias_sync (id_empresa, id_origen, id_destino) VALUES (?, ?, ?)";

        try (
                Connection origen = new DBManager().getConexion(); Connection destino = ConexionHosting.getConexion()) {

            // With auto-commit off, the destination writes only become permanent at the commit
            // after the loop.
            destino.setAutoCommit(false);

            PreparedStatement psOrigen = origen.prepareStatement(sqlOrigen);
            ResultSet rs = psOrigen.executeQuery();

            while (rs.next()) {

                int idOrigen = rs.getInt("id");
                String nombre = rs.getString("categoria");

                // Checks for an earlier copy of this category for this company.
                PreparedStatement psBuscar = destino.prepareStatement(buscarSync);
                psBuscar.setInt(1, idEmpresa);
                psBuscar.setInt(2, idOrigen);
                ResultSet rsSync = psBuscar.executeQuery();

                int idDestino;

                // Already copied: only the name is refreshed on the hosted row.
                if (rsSync.next()) {

                    idDestino = rsSync.getInt("id_destino");

                    PreparedStatement psUpdate = destino.prepareStatement(actualizarCategoria);

                    psUpdate.setString(1, nombre);
                    psUpdate.setInt(2, idDestino);
                    psUpdate.executeUpdate();
                    psUpdate.close();

                } else {

                    // Not copied yet: insert the category, read its new key, then record the
                    // pairing in categorias_sync.
                    PreparedStatement psInsert = destino.prepareStatement(insertarCategoria, Statement.RETURN_GENERATED_KEYS);

                    psInsert.setInt(1, idEmpresa);
                    psInsert.setString(2, nombre);
                    psInsert.executeUpdate();

                    ResultSet rsKey = psInsert.getGeneratedKeys();
                    // Reads the first generated key, which is the new hosted id used in the sync
                    // row and the map.
                    rsKey.next();
                    idDestino = rsKey.getInt(1);
                    psInsert.close();

                    PreparedStatement psSync = destino.prepareStatement(insertarSync);

                    psSync.setInt(1, idEmpresa);
                    psSync.setInt(2, idOrigen);
                    psSync.setInt(3, idDestino);
                    psSync.executeUpdate();
                    psSync.close();
                }
                psBuscar.close();

                // Both paths add an entry: for example, local category 3 copied as hosted 17 gives
                // {3=17}, which sincronizarProductos uses to relink products.
                mapa.put(idOrigen, idDestino);
            }

            destino.commit();

        } catch (Exception e) {
            e.printStackTrace();
            // Nothing was committed, so no id in the map exists in the destination.
            mapa.clear();
        }

        // An empty map means either a failure or no local categories; sincronizar stops before
        // products in both cases.
        return mapa;
    }

    /**
     * Copies every local product to the hosted database for one company, pointing each at its
     * hosted category through mapaCategorias; productos_sync decides between update and insert.
     */
    public void sincronizarProductos(int idEmpresa, Map<Integer, Integer> mapaCategorias) {
        // SELECT * also brings the photo bytes for every row in this single pass.
        String sqlOrigen = "SELECT * FROM productos";
        String buscarSync = "SELECT id_destino FROM productos_sync WHERE id_empresa=? AND id_origen=?";

        String insertarProducto
                = "INSERT INTO productos (empresaid, foto, codigounicoproducto, nombre, categoriaid, stockactual, precio, garantia, estatus,  fecharegistro , descripcion, codigo_ean, peso) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        String actualizarProducto
                = "UPDATE productos SET foto=?, codigounicoproducto=?, nombre=?, categoriaid=?, stockactual=?, precio=?, garantia=?, estatus=?,  fecharegistro=?, descripcion=?, codigo_ean=?, peso=? WHERE id=?";

        String insertarSync = "INSERT INTO productos_sync (id_empresa, id_origen, id_destino) VALUES (?, ?, ?)";

        // Conexión a la BD origen (DBManager) y a la BD destino (hosting)
        try (Connection origen = new DBManager().getConexion();
                Connection destino = ConexionHosting.getConexion()) {

            destino.setAutoCommit(false);

            PreparedStatement psOrigen = origen.prepareStatement(sqlOrigen);
            ResultSet rs = psOrigen.executeQuery();

            while (rs.next()) {
                int idOrigen = rs.getInt("id");

                // Extracción de datos del producto de origen
                byte[] foto = rs.getBytes("foto");
                String codigo = rs.getString("codigounicoproducto");
                String nombre = rs.getString("nombre");
                // getInt returns 0 for SQL NULL, so a product with no category looks up key 0 in
                // the map; the same applies to stock, and getDouble gives 0.0 for a null price.
                int idCatOrigen = rs.getInt("categoriaid");
                int stock = rs.getInt("stockactual");
                double precio = rs.getDouble("precio");
                String garantia = rs.getString("garantia");
                int estatus = rs.getInt("estatus");
                Timestamp fechaReg = rs.getTimestamp("fecharegistro");
                String descripcion = rs.getString("descripcion");

                String codigoEan = rs.getString("codigo_ean");
                String peso = rs.getString("peso");

                // Vinculación con categoría sincronizada
                Integer idCatDestinoObj = mapaCategorias.get(idCatOrigen);
                // A skipped product gets no productos_sync row, so the next run will try to insert
                // it again once its category maps.
                if (idCatDestinoObj == null) {
                    System.out.println("⚠️ Categoria no encontrada: " + idCatOrigen);
                    continue;
                }
                int idCatDestino = idCatDestinoObj;

                // Same lookup as for categories, on productos_sync.
                PreparedStatement psBuscar = destino.prepareStatement(buscarSync);
                psBuscar.setInt(1, idEmpresa);
                psBuscar.setInt(2, idOrigen);
                ResultSet rsSync = psBuscar.executeQuery();

                if (rsSync.next()) {
                    // UPDATE: el producto ya estaba sincronizado
                    int idDestino = rsSync.getInt("id_destino");
                    PreparedStatement psUpdate = destino.prepareStatement(actualizarProducto);

                    // Parameters 1 to 12 follow the SET list in order, and the hosted id goes last
                    // into the WHERE at 13.
                    psUpdate.setBytes(1, foto);
                    psUpdate.setString(2, codigo);
                    psUpdate.setString(3, nombre);
                    psUpdate.setInt(4, idCatDestino);
                    psUpdate.setInt(5, stock);
                    psUpdate.setDouble(6, precio);
                    psUpdate.setString(7, garantia);
                    psUpdate.setInt(8, estatus);
                    psUpdate.setTimestamp(9, fechaReg);
                    psUpdate.setString(10, descripcion);
                    psUpdate.setString(11, codigoEan);
                    psUpdate.setString(12, peso);
                    psUpdate.setInt(13, idDestino);

                    psUpdate.executeUpdate();
                    psUpdate.close();
                } else {
                    // INSERT: nuevo registro con idEmpresa y alta en la tabla de sincronización
                    PreparedStatement psInsert = destino.prepareStatement(insertarProducto, Statement.RETURN_GENERATED_KEYS);

                    // Insert order puts empresaid first, so every later index is one higher than
                    // in the UPDATE.
                    psInsert.setInt(1, idEmpresa);
                    psInsert.setBytes(2, foto);
                    psInsert.setString(3, codigo);
                    psInsert.setString(4, nombre);
                    psInsert.setInt(5, idCatDestino);
                    psInsert.setInt(6, stock);
                    psInsert.setDouble(7, precio);
                    psInsert.setString(8, garantia);
                    psInsert.setInt(9, estatus);
                    psInsert.setTimestamp(10, fechaReg);
                    psInsert.setString(11, descripcion);
                    psInsert.setString(12, codigoEan);
                    psInsert.setString(13, peso);

                    psInsert.executeUpdate();

                    ResultSet rsKey = psInsert.getGeneratedKeys();
                    // The generated key is the new hosted product id, recorded in productos_sync
                    // below.
                    rsKey.next();
                    int idDestino = rsKey.getInt(1);
                    psInsert.close();

                    PreparedStatement psSync = destino.prepareStatement(insertarSync);
                    psSync.setInt(1, idEmpresa);
                    psSync.setInt(2, idOrigen);
                    psSync.setInt(3, idDestino);
                    psSync.executeUpdate();
                    psSync.close();
                }
                psBuscar.close();
            }

            // All products go through one transaction; if any row fails, this commit is not
            // reached and none of this run's product writes are committed.
            destino.commit();

        } catch (Exception e) {
            // Wrapping the error lets sincronizar's catch log it and still re-enable the button in
            // its finally block.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Runs the whole sync on a new background thread so the Swing thread stays free; categories
     * must finish first because products need their id map.
     */
    public void sincronizar(int idCliente, RSButtonMaterialGradientOne boton) {
        new Thread(() -> {
            try {
                System.out.println("🚀 Iniciando Sincronización para cliente: " + idCliente);

                // 1. Sincronizar categorías y obtener mapa de IDs
                Map<Integer, Integer> mapaCategorias = sincronizarCategorias(idCliente);

                // 2. Si el mapa está vacío o hubo error grave, abortar productos.
                if (mapaCategorias == null || mapaCategorias.isEmpty()) {
                    System.err.println("⚠️ Abortando: No se pudieron sincronizar las categorías.");
                    return;
                }

                // 3. Si todo fue bien, procedemos con los productos
                sincronizarProductos(idCliente, mapaCategorias);

                System.out.println("✅ Sincronización de productos finalizada con éxito.");

            } catch (Exception e) {
                System.err.println("❌ Error en el proceso de sincronización: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // 4. Restaurar UI: Siempre se ejecuta al finalizar, incluso si hay error.
                reactivarBoton(boton);
            }
        }).start();
    }

// Método auxiliar para asegurar que el botón vuelva a su estado original
    private void reactivarBoton(RSButtonMaterialGradientOne boton) {
        // This is called from the worker thread, so the button change is queued onto the Swing
        // event thread, where Swing components must be changed.
        SwingUtilities.invokeLater(() -> {
            // A null button is allowed and simply left alone.
            if (boton != null) {
                boton.setEnabled(true);
            }
        });
    }
}
