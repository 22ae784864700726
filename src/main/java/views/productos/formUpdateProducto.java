/*
 * Edits an existing product by reusing the insert form's fields and layout. The constructor copies
 * one data row into those inherited controls and loads the stored photo. It also keeps the row's
 * id, which the overridden guardar sends to the controller as an update instead of an insert.
 */
package views.productos;

import config.DBManager;

import controllers.ProductosController;

import helpers.reutilizacion.RSObjectArray;

import java.io.FileInputStream;

import javax.swing.JTextField;

// Edición de un producto con los campos de formInsertProducto, ya llenos
public class formUpdateProducto extends formInsertProducto {

    /**
     * Set once from the row and used by guardar, so every save of this window updates the same
     * product.
     */
    private final Object id;

    public formUpdateProducto(RSObjectArray datos) {
        super("Editar producto", ProductosController.principal);
        id = datos.getValue("id");
        // claves and campos are matched by position, so claves[i] fills campos[i]; reordering one
        // array without the other puts values in the wrong boxes. The String cast throws
        // ClassCastException if a row value is not a String.
        String[] claves = {"codigounicoproducto", "nombre", "stockactual", "precio", "garantia"};
        JTextField[] campos = {txtCodigo, txtNombre, txtStock, txtPrecio, txtGarantia};
        for (int i = 0; i < campos.length; i++) {
            campos[i].setText((String) datos.getValue(claves[i]));
        }
        txtDescripcion.setText((String) datos.getValue("descripcion"));
        // indexOf matches by equals and gives -1 when the id is not listed; setSelectedIndex(-1)
        // then leaves the combo with no selection.
        cmbCategoria.setSelectedIndex(idsCategoria.indexOf(datos.getValue("idCategoria")));
        // Clears any text so the label shows only the thumbnail.
        lblFoto.setText("");
        lblFoto.setIcon(miniatura(controller.listarImg(String.valueOf(id))));
    }

    /**
     * stream is null when no new photo was picked, and the last argument tells the controller
     * whether to replace the stored image.
     */
    @Override
    protected boolean guardar(FileInputStream stream) {
        RSObjectArray datos = new RSObjectArray();
        datos.add("codigounicoproducto", txtCodigo.getText().trim());
        datos.add("nombre", txtNombre.getText().trim());
        datos.add("categoriaid", categoriaElegida());
        datos.add("stockactual", txtStock.getText().trim());
        datos.add("precio", txtPrecio.getText().trim());
        datos.add("garantia", txtGarantia.getText().trim());
        datos.add("descripcion", txtDescripcion.getText());
        datos.add("usuarioeditoid", DBManager.getConfig("usuario.id"));
        return controller.updateInfoProducto(id, datos, stream, stream != null);
    }
}
