/*
 * Product search window tied to one sale form. Typing reloads the table through the controller
 * with estatus "1" and the current text. A double click or the button passes the selected
 * product's code to formInsert.agregarProducto and closes the window. When the window opens, the
 * table is filled once with an empty filter.
 */
package views.productos;

import controllers.ProductosController;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import views.ventas.formInsert;

// Búsqueda de productos activos para la venta: la fila elegida pasa al formulario de venta
public class buscarProducto extends JFrame {

    private final ProductosController controller = new ProductosController();
    private final JTable tabla = new JTable();
    private final JTextField txtFiltro = new JTextField();
    private final formInsert venta;

    public buscarProducto(formInsert venta) {
        super("Buscar producto");
        this.venta = venta;
        txtFiltro.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                // Runs on every key release with the whole text, so each keystroke sends a new
                // query.
                controller.listarProductos(tabla, "1", txtFiltro.getText());
            }
        });
        tabla.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a double click adds the product; a single click just selects the row.
                if (e.getClickCount() == 2) {
                    elegir();
                }
            }
        });
        JButton btnElegir = new JButton("Agregar a la venta");
        btnElegir.addActionListener(e -> elegir());
        JPanel arriba = new JPanel(new BorderLayout());
        arriba.add(new JLabel("Buscar: "), BorderLayout.WEST);
        arriba.add(txtFiltro);
        add(arriba, BorderLayout.NORTH);
        add(new JScrollPane(tabla), BorderLayout.CENTER);
        add(btnElegir, BorderLayout.SOUTH);
        controller.listarProductos(tabla, "1", "");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(900, 450);
        setLocationRelativeTo(null);
    }

    private void elegir() {
        // The selected view row is used directly as a model row, which works because this window
        // sets no row sorter. With no selection it is -1, nothing happens and the window stays
        // open.
        int fila = tabla.getSelectedRow();
        if (fila >= 0) {
            // La columna 1 es codigounicoproducto (ProductosController.listarProductos)
            venta.agregarProducto(tabla.getModel().getValueAt(fila, 1).toString());
            // The window closes after adding, so each opening adds one product.
            dispose();
        }
    }
}
