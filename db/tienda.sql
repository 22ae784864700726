-- Base de datos local de la tienda (MariaDB). db/setup.sh la carga en la base "tienda".
CREATE TABLE usuarios (
    id INT AUTO_INCREMENT PRIMARY KEY,
    nombre VARCHAR(100) NOT NULL,
    apellido1 VARCHAR(100) NOT NULL,
    apellido2 VARCHAR(100),
    usuario VARCHAR(50) NOT NULL,
    cedula VARCHAR(30)
);

CREATE TABLE clientes (
    id INT AUTO_INCREMENT PRIMARY KEY,
    nombre VARCHAR(100) NOT NULL,
    apellido1 VARCHAR(100) NOT NULL,
    apellido2 VARCHAR(100),
    cedula VARCHAR(30)
);

CREATE TABLE productoscategoria (
    id INT AUTO_INCREMENT PRIMARY KEY,
    categoria VARCHAR(100) NOT NULL
);

CREATE TABLE productos (
    id INT AUTO_INCREMENT PRIMARY KEY,
    empresaid INT,
    foto LONGBLOB,
    codigounicoproducto VARCHAR(50) NOT NULL UNIQUE,
    nombre VARCHAR(150) NOT NULL,
    categoriaid INT,
    stockactual INT NOT NULL DEFAULT 0,
    precio DECIMAL(12,2) NOT NULL DEFAULT 0,
    garantia VARCHAR(100),
    descripcion TEXT,
    estatus INT NOT NULL DEFAULT 1,
    fecharegistro DATETIME,
    usuarioregistroid INT,
    usuarioeditoid INT,
    codigo_ean VARCHAR(50),
    peso VARCHAR(30)
);

CREATE TABLE estatusventas (
    id INT PRIMARY KEY,
    descripcion VARCHAR(50) NOT NULL
);

CREATE TABLE ventas (
    id INT AUTO_INCREMENT PRIMARY KEY,
    clientesid INT,
    usuarioatiendeid INT,
    usuarioregistroid INT,
    usuariocanceloid INT,
    usuariomarcovendidaid INT,
    usuarioeditoid INT,
    estatusventasid INT NOT NULL DEFAULT 1,
    monto DECIMAL(12,2) NOT NULL DEFAULT 0,
    descuento DECIMAL(12,2) NOT NULL DEFAULT 0,
    metodopago VARCHAR(30),
    fecharegistro DATETIME,
    fechamarcoporconfirmar DATETIME,
    fechacancelo DATETIME
);

CREATE TABLE detalleventas (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ventaid INT NOT NULL,
    productoid INT NOT NULL,
    cantidad INT NOT NULL,
    precio DECIMAL(12,2) NOT NULL
);

INSERT INTO usuarios (id, nombre, apellido1, apellido2, usuario, cedula) VALUES (1, 'Administrador', 'Tienda', NULL, 'admin', '0');
INSERT INTO productoscategoria (categoria) VALUES ('Electrónica'), ('Hogar'), ('Accesorios');
INSERT INTO estatusventas (id, descripcion) VALUES (1, 'Por confirmar'), (2, 'Vendida'), (3, 'Cancelada');
