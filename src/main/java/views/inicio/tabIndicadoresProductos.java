/*
 * Panel showing the number of products, the number without stock and a table of the products
 * without stock. All three are read through ProductosController with an empty estatus argument.
 * cargar rebuilds the labels and the table model each time, so it can be called again to refresh
 * them.
 */
package views.inicio;

import controllers.ProductosController;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

// Indicadores de productos: cuántos hay, cuántos sin stock y cuáles son
public class tabIndicadoresProductos extends JPanel {

    private final ProductosController controller = new ProductosController();
    private final JLabel lblTotal = new JLabel();
    private final JLabel lblSinStock = new JLabel();
    private final JTable tabla = new JTable();

    public tabIndicadoresProductos() {
        super(new BorderLayout(10, 10));
        controller.iniPrincipalPnlInicio(this);
        JPanel totales = new JPanel(new GridLayout(1, 2));
        for (JLabel etiqueta : new JLabel[]{lblTotal, lblSinStock}) {
            etiqueta.setFont(new Font("Tahoma", Font.BOLD, 18));
            totales.add(etiqueta);
        }
        add(totales, BorderLayout.NORTH);
        add(new JScrollPane(tabla), BorderLayout.CENTER);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        cargar();
    }

    public void cargar() {
        lblTotal.setText("Productos: " + controller.getTotalProductos(""));
        lblSinStock.setText("Sin stock: " + controller.TotalStockNegativo(""));
        DefaultTableModel modelo = new DefaultTableModel(new String[]{"Código", "Producto", "Stock"}, 0);
        // The map may be null, and the table then shows only its headers. Each row's
        // codigounicoproducto, nombre and stockactual are the only values shown.
        Map<Integer, Map<String, Object>> sinStock = controller.listarPoductosSinStock("");
        if (sinStock != null) {
            for (Map<String, Object> fila : sinStock.values()) {
                modelo.addRow(new Object[]{fila.get("codigounicoproducto"), fila.get("nombre"), fila.get("stockactual")});
            }
        }
        // A new model replaces the old one, so calling cargar again does not duplicate rows.
        tabla.setModel(modelo);
    }
}
