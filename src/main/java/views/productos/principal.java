/*
 * Builds the product window with two tabs, one table per status, a search box, a category filter,
 * page buttons and actions to add and sync. The controller keeps the paging state, which both tabs
 * share. Every change to the text, category or tab resets that state to the first page before
 * reloading. iniTabs lists only the selected tab's table with the current filters, then reloads
 * the indicators panel if it is open.
 */
package views.productos;

import RSMaterialComponent.RSButtonMaterialGradientOne;

import config.DBManager;

import controllers.ProductosController;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

// Ventana de productos: pestañas por estatus, filtro, categoría, paginación y acciones por fila
public class principal extends JFrame {

    /**
     * Ordered like the tabs: tab 0 ("Activos") lists status "1", tab 1 lists status "0".
     */
    private static final String[] TABS = {"1", "0"};
    private final ProductosController controller = new ProductosController();
    private final JTabbedPane tabs = new JTabbedPane();
    private final JTable[] tablas = {new JTable(), new JTable()};
    private final JTextField txtFiltro = new JTextField(18);
    private final JComboBox<String> cmbCategoria = new JComboBox<>();
    /**
     * Kept in step with cmbCategoria, so idsCategoria.get(i) is the id of combo item i.
     */
    private final List<String> idsCategoria = new ArrayList<>();
    private final JLabel lblContador = new JLabel();

    public principal() {
        super("Productos");
        controller.iniPrincipal(this);
        tabs.addTab("Activos", new JScrollPane(tablas[0]));
        tabs.addTab("Inactivos", new JScrollPane(tablas[1]));

        cmbCategoria.addItem("Todas las categorías");
        // The "" at index 0 matches "Todas las categorías" and is passed as the category filter
        // meaning no category filter.
        idsCategoria.add("");
        cargarCategorias(controller, cmbCategoria, idsCategoria);

        JButton btnNuevo = new JButton("Nuevo producto");
        btnNuevo.addActionListener(e -> controller.showFormInsert(this));
        RSButtonMaterialGradientOne btnSincronizar = new RSButtonMaterialGradientOne("Sincronizar");
        // The button is disabled before the call; the tests wait for sincronizar to enable it
        // again, which blocks a second run while one is going. parseInt throws
        // NumberFormatException if the configured company id is not a number.
        btnSincronizar.addActionListener(e -> {
            btnSincronizar.setEnabled(false);
            controller.sincronizar(Integer.parseInt(DBManager.getConfig("empresa.id")), btnSincronizar);
        });
        JPanel arriba = new JPanel(new FlowLayout(FlowLayout.LEFT));
        arriba.add(new JLabel("Buscar:"));
        arriba.add(txtFiltro);
        arriba.add(cmbCategoria);
        arriba.add(btnNuevo);
        arriba.add(btnSincronizar);

        JPanel abajo = new JPanel();
        String[] textos = {"<<", "<", ">", ">>"};
        // pasos is ordered like textos. Copying pasos[i] into the local paso lets each lambda
        // capture its own step, since a lambda cannot use the changing loop variable i.
        Runnable[] pasos = {controller::paginaInicio, controller::paginaAnterior, controller::paginaSiguiente, controller::paginaFinal};
        for (int i = 0; i < textos.length; i++) {
            Runnable paso = pasos[i];
            JButton boton = new JButton(textos[i]);
            boton.addActionListener(e -> {
                paso.run();
                iniTabs();
            });
            abajo.add(boton);
        }
        abajo.add(lblContador);

        // keyReleased fires on every key, so each keystroke goes back to page one and queries
        // again.
        txtFiltro.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                recargarDesdeInicio();
            }
        });
        // These listeners are attached only after the combo is filled and both tabs exist, so
        // building the window does not trigger reloads partway through.
        cmbCategoria.addActionListener(e -> recargarDesdeInicio());
        tabs.addChangeListener(e -> recargarDesdeInicio());

        add(arriba, BorderLayout.NORTH);
        add(tabs, BorderLayout.CENTER);
        add(abajo, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(1200, 600);
        setLocationRelativeTo(null);
        // First load, for the "Activos" tab with no filter.
        iniTabs();
    }

    // Llena la lista de categorías y, en el mismo orden, sus ids
    static void cargarCategorias(ProductosController controller, JComboBox<String> combo, List<String> ids) {
        try {
            ResultSet rs = controller.getCategoria();
            while (rs.next()) {
                combo.addItem(rs.getString("categoria"));
                ids.add(rs.getString("id"));
            }
        } catch (SQLException ex) {
            Logger.getLogger(principal.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void recargarDesdeInicio() {
        controller.paginaInicio();
        iniTabs();
    }

    // Recarga la página de la pestaña elegida y, si está abierto, el panel de indicadores
    public void iniTabs() {
        // There are always two tabs, so i is 0 or 1 and indexes both tablas and TABS.
        int i = tabs.getSelectedIndex();
        controller.listarProductosAccion(tablas[i], lblContador, TABS[i], txtFiltro.getText(), idsCategoria.get(cmbCategoria.getSelectedIndex()));
        // This is a static reference to the indicators panel; it is null when that panel is not
        // open.
        if (ProductosController.TabIndicadoresProductosPnlInicio != null) {
            ProductosController.TabIndicadoresProductosPnlInicio.cargar();
        }
    }
}
