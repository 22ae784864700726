/*
 * Draws the action column with one shared panel holding a button for each action and recolours it
 * per cell to follow the selection. RSButtonsAction builds its own panel with panelBotones, and
 * the button names set there are what that editor maps back to actions.
 */
package helpers.reutilizacion;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.EnumSet;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

// Dibuja los botones Ver, Editar y Eliminar en la columna "accion"
public class RSButtonsRenderer implements TableCellRenderer {

    /**
     * Always shows all three actions, even when the editor was given a smaller set.
     */
    private final JPanel panel = panelBotones(EnumSet.allOf(ActionsButtonsTable.class));

    static JPanel panelBotones(EnumSet<ActionsButtonsTable> acciones) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 2));
        for (ActionsButtonsTable accion : acciones) {
            JButton boton = new JButton(accion.name());
            boton.setName(accion.name());
            panel.add(boton);
        }
        return panel;
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        panel.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return panel;
    }
}
