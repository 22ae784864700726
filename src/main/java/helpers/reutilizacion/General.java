/*
 * Swing table helpers: they style a header, fill a JTable from a ResultSet by column name, set up
 * an action-button column with hidden columns, and build the text of an INSERT statement. getTable
 * and getTableAccion share llenarModelo, which reads every row into a new DefaultTableModel.
 * getTableAccion then sizes the action column and hides the listed columns by setting their width
 * to zero.
 */
package helpers.reutilizacion;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class General {

    /**
     * Groups thousands and keeps at most two decimals, using the default locale's symbols:
     * 1234.567 becomes 1,234.57 under a US locale.
     */
    public static final DecimalFormat formateaMiles = new DecimalFormat("#,##0.##");

    public static void rederHeadTable(JTable tabla, int alto, Color fondo, Color letra, Font fuente) {
        JTableHeader cabecera = tabla.getTableHeader();
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object v, boolean s, boolean f, int r, int c) {
                // Passing false for selected and focused keeps every header cell in the renderer's
                // fixed colours whatever the table's state.
                super.getTableCellRendererComponent(t, v, false, false, r, c);
                setFont(fuente);
                return this;
            }
        };
        renderer.setBackground(fondo);
        renderer.setForeground(letra);
        renderer.setHorizontalAlignment(DefaultTableCellRenderer.CENTER);
        cabecera.setDefaultRenderer(renderer);
        // Only the height changes; the header keeps its current preferred width.
        cabecera.setPreferredSize(new Dimension(cabecera.getPreferredSize().width, alto));
    }

    public static void getTable(ResultSet rs, JTable tabla, String[] colums) {
        tabla.setModel(llenarModelo(rs, colums, -1));
    }

    // Llena la tabla con las columnas dadas; solo la columna de acciones se puede editar (sus botones)
    // y las columnas ocultas quedan en el modelo con ancho 0
    public static void getTableAccion(ResultSet rs, JTable tabla, String[] colums, int columnaAccion,
            EnumSet<ActionsButtonsTable> acciones, String[] ocultas) {
        tabla.setModel(llenarModelo(rs, colums, columnaAccion));
        tabla.setRowHeight(36);
        // Reserves 90 pixels per button, so three actions give a minimum width of 270.
        tabla.getColumnModel().getColumn(columnaAccion).setMinWidth(90 * acciones.size());
        for (String oculta : ocultas) {
            // The name's position in colums is used as the view column index, so each hidden name
            // must appear in colums.
            TableColumn columna = tabla.getColumnModel().getColumn(Arrays.asList(colums).indexOf(oculta));
            // Min and max are both set to 0 so the column cannot be dragged wider, while its value
            // stays in the model for code that reads it.
            columna.setMinWidth(0);
            columna.setMaxWidth(0);
            columna.setPreferredWidth(0);
        }
    }

    private static DefaultTableModel llenarModelo(ResultSet rs, String[] colums, int columnaEditable) {
        DefaultTableModel modelo = new DefaultTableModel(colums, 0) {
            @Override
            public boolean isCellEditable(int fila, int columna) {
                return columna == columnaEditable;
            }
        };
        try {
            // A null ResultSet gives a model with the headers and no rows.
            while (rs != null && rs.next()) {
                Object[] fila = new Object[colums.length];
                for (int i = 0; i < colums.length; i++) {
                    // The editable column gets "" instead of a database value, so colums may name
                    // a column the query lacks at that position. Every other name must be a result
                    // column.
                    fila[i] = i == columnaEditable ? "" : rs.getString(colums[i]);
                }
                modelo.addRow(fila);
            }
        } catch (SQLException ex) {
            // After an SQL error the model still holds the rows added before the failure.
            Logger.getLogger(General.class.getName()).log(Level.SEVERE, null, ex);
        }
        return modelo;
    }

    // Quita lo que el lector de códigos envía alrededor del código: espacios, tabuladores y saltos de línea
    public static String normalizarCodigoScanner(String codigo) {
        // null becomes "", so callers can compare the result without a null check.
        return codigo == null ? "" : codigo.trim();
    }

    public static ImageIcon loadDefaultImage() {
        return new ImageIcon(General.class.getResource("/img/default.png"));
    }

    // VentasModel.insertTabla ejecuta este texto tal cual: cada valor va entre comillas y escapado
    public static String getSQLInsert(String tabla, Object[] columnas, Object[] valores) {
        StringJoiner cols = new StringJoiner(", ");
        StringJoiner vals = new StringJoiner(", ");
        for (int i = 0; i < columnas.length; i++) {
            cols.add(columnas[i].toString());
            // Every non-null value is quoted, numbers included (2 becomes '2'). A quote is doubled
            // and a backslash doubled, so O'Brien becomes 'O''Brien'. null becomes an unquoted
            // NULL. valores must be at least as long as columnas.
            vals.add(valores[i] == null ? "NULL"
                    : "'" + valores[i].toString().replace("\\", "\\\\").replace("'", "''") + "'");
        }
        // Table x with columns a, b and values 5, null gives INSERT INTO x (a, b) VALUES ('5',
        // NULL).
        return "INSERT INTO " + tabla + " (" + cols + ") VALUES (" + vals + ")";
    }
}
