/*
 * calcularTotalPaginas must run after each count so that the page total and the current page are
 * up to date. The navigation methods then move within 1..totalPaginas, and getOffset turns the
 * current page into a row offset for a query.
 */
package necesario;

import javax.swing.JLabel;

// Páginas de una lista: tamaño (limit), desplazamiento (offset) y página actual, siempre dentro del total de páginas
public class Paginador {

    private final int limit = 10;
    private int paginaActual = 1;
    private int totalPaginas = 1;
    private int totalRegistros = 0;

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        // Page 3 with a limit of 10 gives an offset of 20.
        return (paginaActual - 1) * limit;
    }

    public int getPaginaActual() {
        return paginaActual;
    }

    public void calcularTotalPaginas(int total) {
        totalRegistros = total;
        // Rounds the division up: 25 records give (25 + 9) / 10 = 3 pages, and 0 records still
        // give 1 page. The min call pulls the current page back when the total shrinks.
        totalPaginas = Math.max(1, (total + limit - 1) / limit);
        paginaActual = Math.min(paginaActual, totalPaginas);
    }

    public void irInicio() {
        paginaActual = 1;
    }

    public void irAnterior() {
        paginaActual = Math.max(1, paginaActual - 1);
    }

    public void irSiguiente() {
        paginaActual = Math.min(totalPaginas, paginaActual + 1);
    }

    public void irFinal() {
        paginaActual = totalPaginas;
    }

    public void actualizarContador(JLabel lblContador) {
        lblContador.setText("Página " + paginaActual + " de " + totalPaginas + " (" + totalRegistros + " registros)");
    }
}
