/*
 * Window for entering a new product. The protected constructor lays out labelled fields, a photo
 * picker and a save button. The public constructor adds a generated code and shows the window.
 * Saving checks the name, stock and price, opens the chosen photo as a stream and passes it to
 * guardar. On success it asks the main window to reload its tabs and then closes. guardar is the
 * only step that stores data, and it is protected.
 */
package views.productos;

import config.DBManager;

import controllers.ProductosController;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

// Formulario de producto nuevo; formUpdateProducto usa los mismos campos para editar
public class formInsertProducto extends JFrame {

    protected final ProductosController controller = new ProductosController();
    protected final JTextField txtCodigo = new JTextField(20);
    protected final JTextField txtNombre = new JTextField(20);
    protected final JTextField txtStock = new JTextField(20);
    protected final JTextField txtPrecio = new JTextField(20);
    protected final JTextField txtGarantia = new JTextField(20);
    protected final JTextArea txtDescripcion = new JTextArea(3, 20);
    protected final JComboBox<String> cmbCategoria = new JComboBox<>();
    /**
     * Holds each category id at the same index as its name in cmbCategoria; categoriaElegida
     * relies on that pairing.
     */
    protected final List<String> idsCategoria = new ArrayList<>();
    protected final JLabel lblFoto = new JLabel("Sin foto", JLabel.CENTER);
    /**
     * Stays null until a file is chosen, and saving then sends no photo stream.
     */
    protected File foto;
    private final principal ventana;

    public formInsertProducto(principal principal) {
        // The code is generated only for a new product, after the shared layout. The window is
        // shown here, so the protected constructor leaves it hidden.
        this("Nuevo producto", principal);
        txtCodigo.setText(controller.generarCodigo(DBManager.getConfig("empresa.id")));
        setVisible(true);
    }

    protected formInsertProducto(String titulo, principal ventanaPrincipal) {
        super(titulo);
        ventana = ventanaPrincipal;
        principal.cargarCategorias(controller, cmbCategoria, idsCategoria);
        JPanel campos = new JPanel(new GridLayout(0, 2, 6, 6));
        String[] etiquetas = {"Código", "Nombre", "Categoría", "Stock", "Precio", "Garantía", "Descripción"};
        // Labels and inputs are paired by index, so both arrays must keep the same order and
        // length.
        JComponent[] entradas = {txtCodigo, txtNombre, cmbCategoria, txtStock, txtPrecio, txtGarantia, new JScrollPane(txtDescripcion)};
        for (int i = 0; i < etiquetas.length; i++) {
            campos.add(new JLabel(etiquetas[i]));
            campos.add(entradas[i]);
        }
        JButton btnFoto = new JButton("Elegir foto...");
        btnFoto.addActionListener(e -> elegirFoto());
        JButton btnGuardar = new JButton("Guardar");
        btnGuardar.addActionListener(e -> guardarYCerrar());
        campos.add(btnFoto);
        campos.add(btnGuardar);
        campos.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        lblFoto.setPreferredSize(new Dimension(220, 220));
        add(campos, BorderLayout.CENTER);
        add(lblFoto, BorderLayout.EAST);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // pack sizes the window from the preferred sizes, including the 220×220 set on the photo
        // label above.
        pack();
        setLocationRelativeTo(null);
    }

    static ImageIcon miniatura(ImageIcon imagen) {
        // Scales to exactly 200 × 200 without keeping the aspect ratio, so an 800 × 400 picture
        // comes out squeezed.
        return new ImageIcon(imagen.getImage().getScaledInstance(200, 200, Image.SCALE_SMOOTH));
    }

    private void elegirFoto() {
        JFileChooser selector = new JFileChooser();
        selector.setFileFilter(new FileNameExtensionFilter("Imágenes", "jpg", "jpeg", "png", "gif"));
        if (selector.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            foto = selector.getSelectedFile();
            lblFoto.setText("");
            lblFoto.setIcon(miniatura(new ImageIcon(foto.getPath())));
        }
    }

    protected Object categoriaElegida() {
        int i = cmbCategoria.getSelectedIndex();
        // An index of -1 (nothing selected) gives a null category instead of an out-of-range
        // lookup.
        return i < 0 ? null : idsCategoria.get(i);
    }

    private void guardarYCerrar() {
        // Checks run in order and only the first failure is shown. Stock must be an integer and
        // may be negative, as in "-3". Price must be digits with an optional decimal part: "12.50"
        // passes, while ".5" and "12," fail. Garantía and descripción are not checked.
        String error = txtNombre.getText().trim().isEmpty() ? "El nombre es obligatorio."
                : !txtStock.getText().trim().matches("-?\\d+") ? "El stock debe ser un número entero."
                : !txtPrecio.getText().trim().matches("\\d+(\\.\\d+)?") ? "El precio debe ser un número." : null;
        if (error != null) {
            JOptionPane.showMessageDialog(this, error);
            return;
        }
        // try-with-resources accepts a null resource, so without a photo guardar gets null and
        // nothing is closed. With a photo, the stream closes as soon as guardar returns, so
        // guardar must finish reading it before then.
        try (FileInputStream stream = foto == null ? null : new FileInputStream(foto)) {
            if (!guardar(stream)) {
                JOptionPane.showMessageDialog(this, "No se pudo guardar el producto.");
                return;
            }
        } catch (IOException ex) {
            // Reached when the chosen file cannot be opened; nothing is saved and the window stays
            // open.
            JOptionPane.showMessageDialog(this, "No se pudo leer la foto: " + ex.getMessage());
            return;
        }
        // With no main window, saving just closes the form.
        if (ventana != null) {
            ventana.iniTabs();
        }
        dispose();
    }

    protected boolean guardar(FileInputStream stream) {
        // The description is passed untrimmed, unlike the other texts. Estatus is 1, the user and
        // company come from config, and the timestamp is the current time. Stock and price go on
        // as the validated strings.
        return controller.newP(stream, txtCodigo.getText().trim(), txtNombre.getText().trim(), categoriaElegida(),
                txtStock.getText().trim(), txtPrecio.getText().trim(), txtGarantia.getText().trim(), txtDescripcion.getText(),
                1, DBManager.getConfig("usuario.id"), new Timestamp(System.currentTimeMillis()), DBManager.getConfig("empresa.id"));
    }
}
