-- Base de datos del hosting a la que ProductosController.sincronizar copia categorías y productos.
CREATE TABLE categorias (
    id INT AUTO_INCREMENT PRIMARY KEY,
    empresaid INT NOT NULL,
    nombre VARCHAR(100) NOT NULL
);

CREATE TABLE categorias_sync (
    id_empresa INT NOT NULL,
    id_origen INT NOT NULL,
    id_destino INT NOT NULL,
    PRIMARY KEY (id_empresa, id_origen)
);

CREATE TABLE productos (
    id INT AUTO_INCREMENT PRIMARY KEY,
    empresaid INT NOT NULL,
    foto LONGBLOB,
    codigounicoproducto VARCHAR(50) NOT NULL,
    nombre VARCHAR(150) NOT NULL,
    categoriaid INT,
    stockactual INT NOT NULL DEFAULT 0,
    precio DECIMAL(12,2) NOT NULL DEFAULT 0,
    garantia VARCHAR(100),
    estatus INT NOT NULL DEFAULT 1,
    fecharegistro DATETIME,
    descripcion TEXT,
    codigo_ean VARCHAR(50),
    peso VARCHAR(30)
);

CREATE TABLE productos_sync (
    id_empresa INT NOT NULL,
    id_origen INT NOT NULL,
    id_destino INT NOT NULL,
    PRIMARY KEY (id_empresa, id_origen)
);
