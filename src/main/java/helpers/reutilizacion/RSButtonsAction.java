/*
 * Cell editor for the action column. It shows a button panel built the same way as the renderer's
 * and turns a click into a reflective call. getTableCellEditorComponent stores the edited row in
 * fila, and the button listeners read it to find that row's id. The editor value is always "", so
 * the cell keeps the "" that llenarModelo put there.
 */
package helpers.reutilizacion;

import java.awt.Component;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

// Editor de la columna "accion": un clic en un botón crea la clase parametros[0] y llama, con el id
// de la fila, al método de ese botón (parametros[1] Ver, [2] Editar, [3] Eliminar)
public class RSButtonsAction extends AbstractCellEditor implements TableCellEditor {

    private final JPanel panel;
    private int fila;

    public RSButtonsAction(JTable tabla, Object[] parametros, EnumSet<ActionsButtonsTable> acciones) {
        panel = RSButtonsRenderer.panelBotones(acciones);
        for (Component c : panel.getComponents()) {
            // Buttons are named after their enum constant, so valueOf maps each one back to its
            // action.
            ActionsButtonsTable accion = ActionsButtonsTable.valueOf(c.getName());
            ((JButton) c).addActionListener(e -> {
                // The view row is converted to a model row, so the right id is read even when the
                // table is sorted. The model must be an AbstractTableModel with a column named
                // "id".
                Object id = tabla.getModel().getValueAt(tabla.convertRowIndexToModel(fila), ((AbstractTableModel) tabla.getModel()).findColumn("id"));
                // Editing stops before the call, so the table is out of editing mode while the
                // invoked method runs, for example if that method reloads the table.
                fireEditingStopped();
                try {
                    Class<?> clase = Class.forName(parametros[0].toString());
                    // The ordinal is shifted by one: Eliminar (ordinal 2) uses parametros[3]. The
                    // target method must be public and take one Object, and the class needs a
                    // no-argument constructor. Each click creates a new instance, and reflective
                    // failures are only logged.
                    clase.getMethod(parametros[accion.ordinal() + 1].toString(), Object.class)
                            .invoke(clase.getDeclaredConstructor().newInstance(), id);
                } catch (ReflectiveOperationException ex) {
                    Logger.getLogger(RSButtonsAction.class.getName()).log(Level.SEVERE, null, ex);
                }
            });
        }
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        fila = row;
        panel.setBackground(table.getSelectionBackground());
        return panel;
    }

    @Override
    public Object getCellEditorValue() {
        return "";
    }
}
