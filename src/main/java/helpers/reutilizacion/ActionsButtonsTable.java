package helpers.reutilizacion;

// Botones de la columna "accion"; su orden es el de los métodos en los parámetros de RSButtonsAction
public enum ActionsButtonsTable {
    Ver, Editar, Eliminar
}
