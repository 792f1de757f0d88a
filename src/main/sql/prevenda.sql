-- Tables of the company's SQL Server database that the app reads and writes
-- (only the columns it names).

CREATE TABLE nUsuario (
    codUsuario INT NOT NULL PRIMARY KEY,
    nome VARCHAR(60) NOT NULL,
    senha VARCHAR(20) NOT NULL
);

CREATE TABLE nProduto (
    codproduto INT NOT NULL PRIMARY KEY,
    descricao VARCHAR(100) NOT NULL,
    saldo DECIMAL(15,3),
    preco1 DECIMAL(15,2)
);

CREATE TABLE nPEDIDO (
    tipo CHAR(1) NOT NULL,
    numero VARCHAR(20) NOT NULL,
    status VARCHAR(20),
    valor DECIMAL(15,2),
    PRIMARY KEY (tipo, numero)
);

CREATE TABLE nITEM_PEDIDO (
    chavecontrole INT IDENTITY(1,1) PRIMARY KEY,
    tipo CHAR(1) NOT NULL,
    numero VARCHAR(20) NOT NULL,
    codproduto INT NOT NULL,
    codusuario INT,
    descricao VARCHAR(100),
    qtd INT,
    valor DECIMAL(15,2),
    status VARCHAR(20),
    empresa INT,
    id_pedido INT
);
