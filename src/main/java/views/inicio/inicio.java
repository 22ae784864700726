/*
 * Main window, created by main on the Swing event thread. A bar at the top holds buttons that open
 * the products and new-sale windows, above the product indicators panel. Each click opens a new
 * window, and closing this one ends the program.
 */
package views.inicio;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import views.productos.principal;
import views.ventas.formInsert;

// Inicio del programa: indicadores de productos y acceso a productos y ventas
public class inicio extends JFrame {

    public inicio() {
        super("Tienda");
        JButton btnProductos = new JButton("Productos");
        btnProductos.addActionListener(e -> new principal().setVisible(true));
        JButton btnVentas = new JButton("Nueva venta");
        btnVentas.addActionListener(e -> new formInsert().setVisible(true));
        JPanel botones = new JPanel(new FlowLayout(FlowLayout.LEFT));
        botones.add(btnProductos);
        botones.add(btnVentas);
        add(botones, BorderLayout.NORTH);
        // The indicators load once, when this panel is built.
        add(new tabIndicadoresProductos(), BorderLayout.CENTER);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setSize(700, 500);
        setLocationRelativeTo(null);
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new inicio().setVisible(true));
    }
}
