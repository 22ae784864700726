package helpers.reutilizacion;

import java.util.LinkedHashMap;
import java.util.Map;

// Datos por nombre, como una fila: add("nombre", valor) y getValue("nombre")
public class RSObjectArray {

    private final Map<String, Object> valores = new LinkedHashMap<>();

    public void add(String clave, Object valor) {
        valores.put(clave, valor);
    }

    public Object getValue(String clave) {
        return valores.get(clave);
    }
}
