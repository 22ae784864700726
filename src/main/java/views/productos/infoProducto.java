/*
 * Shows a read-only sheet for one product, built from a data row: each label and value pair in the
 * two-column grid comes from one key, with the photo on the right. A single button sends the
 * product's current status to the controller, which switches it. It then reloads the main window's
 * tables if that window is open and closes this sheet.
 */
package views.productos;

import controllers.ProductosController;

import helpers.reutilizacion.RSObjectArray;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

// Ficha de un producto con su foto y el botón que cambia su estatus
public class infoProducto extends JFrame {

    public infoProducto(RSObjectArray datos) {
        super("Producto");
        ProductosController controller = new ProductosController();
        JPanel campos = new JPanel(new GridLayout(0, 2, 6, 6));
        // Each pair is a caption and a row key; the two-column grid turns each pair into one line.
        // String.valueOf shows "null" when a key is missing.
        String[][] filas = {{"Código", "codigounicoproducto"}, {"Nombre", "nombre"}, {"Categoría", "nombrecategoria"},
            {"Stock", "stockactual"}, {"Precio", "precio"}, {"Garantía", "garantia"}, {"Descripción", "descripcion"},
            {"Estatus", "estatusPRO"}, {"Registrado por", "usuarioregistro"}, {"Editado por", "usuarioedito"}};
        for (String[] fila : filas) {
            campos.add(new JLabel(fila[0] + ":"));
            campos.add(new JLabel(String.valueOf(datos.getValue(fila[1]))));
        }
        Object estatus = datos.getValue("estatus");
        // Status "1" is active, so only then does the button offer to deactivate; any other value,
        // null included, shows "Activar".
        JButton btnEstatus = new JButton("1".equals(estatus) ? "Desactivar" : "Activar");
        btnEstatus.addActionListener(e -> {
            // The current status is passed, not the wanted one; the controller tests show passing
            // "1" leaves the product at "0", and passing "0" leaves it at "1".
            controller.updateEstatusProducto(datos.getValue("id"), estatus);
            // The static reference is null when the products window is not open, so there is
            // nothing to refresh then.
            if (ProductosController.principal != null) {
                ProductosController.principal.iniTabs();
            }
            dispose();
        });
        campos.add(btnEstatus);
        campos.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        add(campos, BorderLayout.CENTER);
        add(new JLabel(formInsertProducto.miniatura(controller.listarImg(String.valueOf(datos.getValue("id"))))), BorderLayout.EAST);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(null);
    }
}
