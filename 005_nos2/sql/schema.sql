-- NOS2 database schema (PostgreSQL), loaded by setup-db.sh into the database of config.prop.
-- The server runs its statements by name from the query catalogues core_query.prop and xml_query.prop;
-- each table is here for the queries that use it. Safe to load again.

-- S23 start tasks: the owner's company data, written to Owner.prop by CE.thread.OwnerThread
-- (select_company_data). PHONE, FAX and EMAIL may be empty; the other fields are always written.
CREATE TABLE IF NOT EXISTS company (
    rs          varchar(255) NOT NULL DEFAULT '',
    address     varchar(255) NOT NULL DEFAULT '',
    city        varchar(100) NOT NULL DEFAULT '',
    country     varchar(100) NOT NULL DEFAULT '',
    legal       varchar(255) NOT NULL DEFAULT '',
    telephone   varchar(50),
    fax         varchar(50),
    email       varchar(255),
    zip         varchar(20)  NOT NULL DEFAULT '',
    language    varchar(10)  NOT NULL DEFAULT '',
    vat         varchar(50)  NOT NULL DEFAULT ''
);

-- S23 start tasks: this installation's record, one row: the serial number (licence key) that
-- DatabaseManager.editSN stores at start (update_nos2_sn), read by OwnerThread (select_neural_info).
CREATE TABLE IF NOT EXISTS neural_info (
    timestamp       timestamp    NOT NULL DEFAULT now(),
    serial_number   varchar(255) NOT NULL DEFAULT ''
);
INSERT INTO neural_info (serial_number) SELECT '' WHERE NOT EXISTS (SELECT 1 FROM neural_info);
