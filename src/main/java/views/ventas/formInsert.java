/*
 * Builds a sale one unit at a time: a table model holds one line per product, with its id in a
 * hidden column. Pressing Enter in the code box, or picking a product from the search opened with
 * this window, calls agregarProducto. That method finds the product's line or creates it, adds one
 * to the quantity and recomputes the subtotal. guardar turns the lines into detail rows for
 * VentasController, then clears the form and refreshes whichever product view is open.
 */
package views.ventas;

import controllers.ProductosController;
import controllers.VentasController;

import helpers.reutilizacion.General;
import helpers.reutilizacion.RSObjectArray;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

// Formulario de venta: cada código leído (o producto buscado) suma una unidad a su línea
public class formInsert extends JFrame {

    private final ProductosController productos = new ProductosController();
    /**
     * Code elsewhere reads these columns by index: 0 is the id, 3 the unit price, 4 the quantity
     * and 5 the subtotal. No cell can be edited, so quantities change only through
     * agregarProducto.
     */
    private final DefaultTableModel lineas = new DefaultTableModel(new String[]{"id", "Código", "Producto", "Precio", "Cantidad", "Subtotal"}, 0) {
        @Override
        public boolean isCellEditable(int fila, int columna) {
            return false;
        }
    };
    private final JTextField txtCodigo = new JTextField(20);
    private final JComboBox<String> cmbMetodoPago = new JComboBox<>(new String[]{"Efectivo", "Tarjeta", "Apps"});
    private final JLabel lblTotal = new JLabel();

    public formInsert() {
        super("Nueva venta");
        // A text field's ActionListener fires on Enter. Blank input is ignored, and the box is
        // cleared in either case so it is ready for the next code.
        txtCodigo.addActionListener(e -> {
            if (!txtCodigo.getText().trim().isEmpty()) {
                agregarProducto(txtCodigo.getText());
            }
            txtCodigo.setText("");
        });
        JButton btnBuscar = new JButton("Buscar producto");
        // agregarProducto is public so the search form opened with this window can add lines.
        btnBuscar.addActionListener(e -> productos.showFormBuscarP(this));
        JButton btnGuardar = new JButton("Guardar venta");
        btnGuardar.addActionListener(e -> guardar());
        JPanel arriba = new JPanel(new FlowLayout(FlowLayout.LEFT));
        arriba.add(new JLabel("Código:"));
        arriba.add(txtCodigo);
        arriba.add(btnBuscar);
        JPanel abajo = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        lblTotal.setFont(new Font("Tahoma", Font.BOLD, 18));
        abajo.add(lblTotal);
        abajo.add(new JLabel("Método de pago:"));
        abajo.add(cmbMetodoPago);
        abajo.add(btnGuardar);
        JTable tabla = new JTable(lineas);
        // removeColumn hides the id only from the view; the model still has it at index 0, which
        // agregarProducto and guardar read.
        tabla.removeColumn(tabla.getColumnModel().getColumn(0));
        add(arriba, BorderLayout.NORTH);
        add(new JScrollPane(tabla), BorderLayout.CENTER);
        add(abajo, BorderLayout.SOUTH);
        // Shows the empty-sale total before any line exists.
        mostrarTotal();
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(800, 450);
        setLocationRelativeTo(null);
    }

    // Busca el código como lo envía el lector y suma una unidad a la línea del producto
    public void agregarProducto(String codigo) {
        // The raw code is passed on; the controller test shows buscarProduco still finds a code
        // padded with spaces and CR/LF. The error message shows the normalized code instead.
        RSObjectArray producto = productos.buscarProduco(codigo);
        if (producto == null) {
            JOptionPane.showMessageDialog(this, "No existe un producto con el código " + General.normalizarCodigoScanner(codigo));
            return;
        }
        // Throws NumberFormatException if the stored price is not numeric.
        double precio = Double.parseDouble(producto.getValue("precio").toString());
        int fila = 0;
        // Linear search by equals on column 0, so the id must be stored with the same type that
        // buscarProduco returns.
        while (fila < lineas.getRowCount() && !lineas.getValueAt(fila, 0).equals(producto.getValue("id"))) {
            fila++;
        }
        // A new line starts at quantity 0 and subtotal 0.0, so the steps below handle new and
        // existing lines the same way. For example, at price 2.5, a third scan turns quantity 2
        // into 3 and the subtotal into 7.5.
        if (fila == lineas.getRowCount()) {
            lineas.addRow(new Object[]{producto.getValue("id"), producto.getValue("codigounicoproducto"), producto.getValue("nombre"), precio, 0, 0.0});
        }
        // The cast holds because quantities are always stored as boxed ints.
        int cantidad = (Integer) lineas.getValueAt(fila, 4) + 1;
        lineas.setValueAt(cantidad, fila, 4);
        lineas.setValueAt(precio * cantidad, fila, 5);
        mostrarTotal();
    }

    /**
     * Sums column 5, which always holds Doubles (0.0 or price times quantity); an empty table
     * gives 0.
     */
    private double total() {
        double total = 0;
        for (int fila = 0; fila < lineas.getRowCount(); fila++) {
            total += (Double) lineas.getValueAt(fila, 5);
        }
        return total;
    }

    private void mostrarTotal() {
        lblTotal.setText("Total: " + General.formateaMiles.format(total()));
    }

    private void guardar() {
        if (lineas.getRowCount() == 0) {
            JOptionPane.showMessageDialog(this, "La venta no tiene productos.");
            return;
        }
        // Each detail row carries the unit price as it was when the product was scanned, not the
        // subtotal.
        List<RSObjectArray> detalle = new ArrayList<>();
        for (int fila = 0; fila < lineas.getRowCount(); fila++) {
            RSObjectArray linea = new RSObjectArray();
            linea.add("productoid", lineas.getValueAt(fila, 0));
            linea.add("cantidad", lineas.getValueAt(fila, 4));
            linea.add("precio", lineas.getValueAt(fila, 3));
            detalle.add(linea);
        }
        // On failure the lines stay in the table so the sale can be saved again.
        if (!new VentasController().guardarVenta(cmbMetodoPago.getSelectedItem().toString(), detalle)) {
            JOptionPane.showMessageDialog(this, "No se pudo guardar la venta.");
            return;
        }
        JOptionPane.showMessageDialog(this, "Venta guardada.");
        lineas.setRowCount(0);
        mostrarTotal();
        // iniTabs already reloads the indicators panel, so the panel is reloaded directly only
        // when the products window is closed.
        if (ProductosController.principal != null) {
            ProductosController.principal.iniTabs();
        } else if (ProductosController.TabIndicadoresProductosPnlInicio != null) {
            ProductosController.TabIndicadoresProductosPnlInicio.cargar();
        }
    }
}
