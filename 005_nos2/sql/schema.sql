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

-- S14.2 write request: the scheduled reports that NOS2_WRITE_REQUEST <SCHEDULED_REPORTS> rows become
-- (SchedulingRequest: insert_scheduled_report, insert_scheduled_item_x_reports, insert_scheduled_item_x_times);
-- the scheduler reads them back. scheduling_type: report type, job_open/job_close/co_open/co_close/cut_close,
-- maintenance, calibration.
CREATE TABLE IF NOT EXISTS scheduled_items (
    id                  varchar(100) PRIMARY KEY,
    recipients          text,
    active              boolean      NOT NULL DEFAULT true,
    start_date          date,
    end_date            date,
    sending_frequence   integer,
    sending_type        varchar(20),
    parameter           varchar(255),
    scheduling_type     varchar(50),
    customer_id         varchar(100),
    job_id              varchar(100)
);
CREATE TABLE IF NOT EXISTS scheduled_items_x_reports (
    scheduled_item_id   varchar(100) NOT NULL REFERENCES scheduled_items (id) ON DELETE CASCADE,
    report_name         varchar(255) NOT NULL,
    report_filter       varchar(20)
);
CREATE TABLE IF NOT EXISTS scheduled_items_x_times (
    scheduled_item_id   varchar(100) NOT NULL REFERENCES scheduled_items (id) ON DELETE CASCADE,
    last_scheduling     timestamp,
    next_scheduling     timestamp,
    sending_hour        varchar(8)
);
-- the write request empties the table it names (delete_all) before it writes the rows: SCHEDULED_REPORTS
-- are the scheduled items that are not maintenance or calibration reminders
CREATE OR REPLACE VIEW scheduled_reports AS
    SELECT * FROM scheduled_items WHERE scheduling_type NOT IN ('maintenance', 'calibration');

-- S14.2/S14.3 write and read requests, S14.7 bom import: the partners (agent, installer, maintainer) of the
-- customer orders, their customers and destinations (rows the write request writes and the read request reads)
CREATE TABLE IF NOT EXISTS partners (
    id          varchar(100) PRIMARY KEY,
    name        varchar(255),
    address     varchar(255),
    zip         varchar(20),
    city        varchar(100),
    country     varchar(100),
    telephone   varchar(50),
    fax         varchar(50),
    email       varchar(255),
    vat         varchar(50),
    reference   varchar(255),
    notes       text
);
CREATE TABLE IF NOT EXISTS customers (
    id          varchar(100) PRIMARY KEY,
    name        varchar(255),
    address     varchar(255),
    zip         varchar(20),
    city        varchar(100),
    country     varchar(100),
    telephone   varchar(50),
    fax         varchar(50),
    email       varchar(255),
    vat         varchar(50),
    notes       text
);
CREATE TABLE IF NOT EXISTS destinations (
    id          varchar(100) PRIMARY KEY,
    name        varchar(255),
    address     varchar(255),
    zip         varchar(20),
    city        varchar(100),
    country     varchar(100),
    notes       text
);
