-- NOS2 database schema (PostgreSQL), loaded by setup-db.sh into the database of config.prop.
-- The server runs its statements by name from the query catalogues core_query.prop and xml_query.prop;
-- each table is here for the queries that use it. Safe to load again.

-- start tasks: the owner's company data, written to Owner.prop by CE.thread.OwnerThread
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

-- start tasks: this installation's record, one row: the serial number (licence key) that
-- DatabaseManager.editSN stores at start (update_nos2_sn), read by OwnerThread (select_neural_info).
CREATE TABLE IF NOT EXISTS neural_info (
    timestamp       timestamp    NOT NULL DEFAULT now(),
    serial_number   varchar(255) NOT NULL DEFAULT ''
);
INSERT INTO neural_info (serial_number) SELECT '' WHERE NOT EXISTS (SELECT 1 FROM neural_info);

-- write request: the scheduled reports that NOS2_WRITE_REQUEST <SCHEDULED_REPORTS> rows become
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
-- production events: the cut-start mail of a cut_close schedule, sent once per customer order
-- (get_co_notification, insert_co_notification: a final id_cut phase above item level)
CREATE TABLE IF NOT EXISTS co_notifications (
    customer_order_id   varchar(100) NOT NULL,
    scheduled_item_id   varchar(100) NOT NULL,
    notification_time   timestamp
);

-- write and read requests, bom import: the partners (agent, installer, maintainer) of the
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

-- reports (ReportRequest): the generic path runs the SQL of its report name (report_query; $1..$3 are
-- PARAM_1..3, statements split on ';' become REPORT, REPORT1...). A name gets _month when PERIOD is not
-- day/week/none/empty, and _all when PARAM_3 is empty. select_checks: the non-conformity checks.
CREATE TABLE IF NOT EXISTS report_query (
    name        varchar(100) PRIMARY KEY,
    query       text         NOT NULL
);
-- FPC import (FPCHandler): a check <phase>_check<index> of a phase, its non-conformities <check>_nc<n> and
-- their solutions (position 1, 2; the blocking one 3), removed with their check when an FPC is imported again
CREATE TABLE IF NOT EXISTS checks (
    id          varchar(50)  PRIMARY KEY,
    description varchar(255) NOT NULL DEFAULT '',
    phase_id    varchar(50),
    check_index integer      NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS non_conformities (
    id          varchar(100) PRIMARY KEY,
    description varchar(255),
    check_id    varchar(50)  NOT NULL REFERENCES checks (id) ON DELETE CASCADE
);
CREATE TABLE IF NOT EXISTS non_conformity_solutions (
    id                  varchar(255) NOT NULL,
    description         varchar(255),
    non_conformity_id   varchar(100) NOT NULL REFERENCES non_conformities (id) ON DELETE CASCADE,
    position            integer      NOT NULL DEFAULT 1,
    blocking            integer      NOT NULL DEFAULT 0,
    PRIMARY KEY (non_conformity_id, id)
);
CREATE TABLE IF NOT EXISTS workstation_events (
    id                      bigserial PRIMARY KEY,
    timestamp               bigint,
    event_date              date,
    event_time              time,
    state                   varchar(50),
    duration                bigint,
    user_id                 varchar(50),
    user_name               varchar(255),
    workstation_id          varchar(50),
    workstation_description varchar(255)
);
-- the analisi web app's workstation stops (PARAM_1 workstation, PARAM_2 first day; month: that month), the
-- scheduler's (PARAM_1..2 the period: days, or months yyyyMM for month and year, which it names _month_month;
-- PARAM_3 the workstation), the items of a job (scheduler's job report packs: PARAM_1..3 the job), the serial numbers of a customer order's
-- items (its packs: a name ending serial_numbers warns of items without one), and the item label that
-- fpworkshop and the terminals print (PARAM_1..3 the item barcode)
INSERT INTO report_query (name, query) VALUES
 ('workstation_stops_all', 'select workstation_id, event_date, event_time, duration from workstation_events where workstation_id = $1 and event_date >= $2::date and state = ''STOP'' order by timestamp; select count(*) as stops, coalesce(sum(duration), 0) as duration from workstation_events where workstation_id = $1 and event_date >= $2::date and state = ''STOP'''),
 ('workstation_stops_month_all', 'select workstation_id, event_date, event_time, duration from workstation_events where workstation_id = $1 and date_trunc(''month'', event_date) = date_trunc(''month'', $2::date) and state = ''STOP'' order by timestamp; select count(*) as stops, coalesce(sum(duration), 0) as duration from workstation_events where workstation_id = $1 and date_trunc(''month'', event_date) = date_trunc(''month'', $2::date) and state = ''STOP'''),
 ('workstation_stops', 'select workstation_id, event_date, event_time, duration from workstation_events where workstation_id = $3 and event_date between $1::date and $2::date and state = ''STOP'' order by timestamp; select count(*) as stops, coalesce(sum(duration), 0) as duration from workstation_events where workstation_id = $3 and event_date between $1::date and $2::date and state = ''STOP'''),
 ('workstation_stops_month_month', 'select workstation_id, event_date, event_time, duration from workstation_events where workstation_id = $3 and to_char(event_date, ''YYYYMM'') between $1 and $2 and state = ''STOP'' order by timestamp; select count(*) as stops, coalesce(sum(duration), 0) as duration from workstation_events where workstation_id = $3 and to_char(event_date, ''YYYYMM'') between $1 and $2 and state = ''STOP'''),
 ('job_items', 'select id, barcode, description, fpc_id from items where job_id = $1 order by id'),
 ('co_serial_numbers', 'select i.id, i.barcode, i.description, s.serial_number from items i left join serial_numbers s on s.item_id = i.id where i.customer_order_id = $1 order by i.id, s.serial_number'),
 ('item_label', 'select i.barcode, i.id, i.description, i.job_id, i.customer_order_id, i.fpc_id from items i where i.barcode = $1')
ON CONFLICT (name) DO NOTHING;

-- reports, planning (fpc phases, estimated times, jobs to start): jobs and customer orders (bom import below),
-- their items with an FPC (production cycle: its phases as a graph of nodes, node_from -> node_to, each with a
-- base time in ms, a rate and the sub-assembly level it counts), the bill of materials and the model objects
-- that give each item's quantity at a level (piece, frame, sash, glass...; mullion/transom/louvre by the
-- category of the bom row's component).
-- A phase takes time * rate * quantity + delay ms, counted in the working hours of standard_working_time on
-- the working days of calendar_days (day_type 'lav', working_day 1), backwards from the job's end date.
-- (name server: a new device's workstation gets the phase of its time category, get_phase_id)
CREATE TABLE IF NOT EXISTS phases (
    id                  varchar(50)  PRIMARY KEY,
    description         varchar(255) NOT NULL DEFAULT '',
    number              integer      NOT NULL DEFAULT 1,
    time_category_id    varchar(50),
    level               integer      NOT NULL DEFAULT 1,
    phase_typology_id   varchar(50),
    direct              integer      NOT NULL DEFAULT 1,
    sub_assembly_level_id varchar(50),
    operating_mode      varchar(10)  NOT NULL DEFAULT '1-1',
    smart               integer      NOT NULL DEFAULT 0,
    final               integer      NOT NULL DEFAULT 0,
    close_parent        integer      NOT NULL DEFAULT 0,
    operations_number_id varchar(50),
    matriculation       integer      NOT NULL DEFAULT 0,
    indoor              integer      NOT NULL DEFAULT 0,
    assistant           integer      NOT NULL DEFAULT 0,
    tpm_description     varchar(255)
);
CREATE TABLE IF NOT EXISTS fpc (
    id                  varchar(100) PRIMARY KEY,
    description         varchar(255) NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS fpc_x_phases (
    fpc_id                  varchar(50) NOT NULL,
    phase_id                varchar(50) NOT NULL,
    fpc_index               integer     NOT NULL DEFAULT 0,
    node_from               integer     NOT NULL DEFAULT 0,
    node_to                 integer     NOT NULL DEFAULT 1,
    delay                   bigint      NOT NULL DEFAULT 0,
    start                   varchar(50) NOT NULL DEFAULT 'AS_LATE_AS_POSSIBLE',
    sub_assembly_level_id   varchar(50),
    rate                    double precision NOT NULL DEFAULT 1,
    time                    bigint      NOT NULL DEFAULT 0,
    PRIMARY KEY (fpc_id, phase_id)
);
-- reports, analysis times (fpc_x_phases_times, models_times, model_times_graf): the time worked on a phase
-- (user_activity_events.working of the job's or its items' barcodes) of the closed jobs (state 3) ending in the
-- days asked, shared among the items by their objects at the phase's level; phases of level > 1 are timed per
-- item. The component categories a phase typology does not count for pieces and machinings:
-- (written by set/update PHASE_TYPOLOGIES types1="cat;cat" .., web request service)
CREATE TABLE IF NOT EXISTS phase_typologies_x_components_categories (
    phase_typology_id   varchar(50)  NOT NULL,
    category_id         varchar(100) NOT NULL
);
-- reports, job advancement (job_advancement_graf, job_advancement_table): for each customer order ending in the
-- days asked, the phase typologies of its cycles with the operations to do (operations_number_id: 1, items,
-- pieces, frames, machinings, subphases...) and done (production events on its items' barcodes, of the
-- typology's phases or subphases; serial numbers for time category id_matriculation).
CREATE TABLE IF NOT EXISTS phase_typologies (
    id                      varchar(50)  PRIMARY KEY,
    description             varchar(255) NOT NULL DEFAULT '',
    number                  integer      NOT NULL DEFAULT 1,
    operations_number_id    varchar(50)  NOT NULL DEFAULT '1',
    close_when_start        integer      NOT NULL DEFAULT 0,
    phase_id                varchar(50),
    time_category_id        varchar(50)
);
CREATE TABLE IF NOT EXISTS subphases (
    id                  varchar(50)  PRIMARY KEY,
    phase_typology_id   varchar(50)  NOT NULL,
    is_final            boolean      NOT NULL DEFAULT false
);
CREATE TABLE IF NOT EXISTS model_objects (
    model_id        varchar(50) NOT NULL,
    level_id        varchar(50) NOT NULL,
    quantity        integer     NOT NULL DEFAULT 1
);

-- web request service (WebRequest): workstations and the phases each one works
-- (get_workstations_x_phase, select_workstation; set/update/delete WORKSTATIONS_X_PHASES).
-- name server: the workstation a new device becomes (insert_workstation: its device and number,
-- get_workstation_number counts the workstations of a time category); web request service (console): a workstation's
-- maintenance every maintenance_each days from next_maintenance (a scheduled item <id>_maintenance)
CREATE TABLE IF NOT EXISTS workstations (
    id                      varchar(50)  PRIMARY KEY,
    description             varchar(255) NOT NULL DEFAULT '',
    printer_name            varchar(255),
    refresh_time            varchar(20),
    device_id               varchar(50),
    number                  bigint,
    automatic               integer      NOT NULL DEFAULT 0,
    access_type             integer      NOT NULL DEFAULT 1,
    schedule_maintenance    integer      NOT NULL DEFAULT 0,
    maintenance_each        integer,
    next_maintenance        date,
    time_collector          integer      NOT NULL DEFAULT 0
);
-- tools (set/update/delete TOOLS): a tool and its calibration every calibration_each days from next_calibration
CREATE TABLE IF NOT EXISTS tools (
    id                      varchar(50)  PRIMARY KEY,
    description             varchar(255) NOT NULL DEFAULT '',
    schedule_calibration    integer      NOT NULL DEFAULT 0,
    calibration_each        integer,
    next_calibration        date
);
CREATE TABLE IF NOT EXISTS workstations_x_phases (
    workstation_id          varchar(50)  NOT NULL,
    phase_id                varchar(50)  NOT NULL,
    position                integer      NOT NULL DEFAULT 0,
    default_phase           integer      NOT NULL DEFAULT 0
);

-- bom import (JOBHandler): jobs and lots, customer orders, their barcodes, items and bill of materials.
-- A job's id is its code; a lot has code NULL and type 'lot'. state 1 = open. expected_time in ms.
-- end_date: a date (bound with setDate; the planning reports add the shift's end time to it).
CREATE TABLE IF NOT EXISTS jobs (
    id              varchar(100) PRIMARY KEY,
    code            varchar(100),
    type            varchar(10)  NOT NULL DEFAULT 'job',
    fpc_id          varchar(100),
    description     varchar(255) DEFAULT '',
    barcode         text,
    insert_date     timestamp,
    start_date      timestamp,
    end_date        date,
    state           integer      NOT NULL DEFAULT 1,
    notes           text,
    expected_time   bigint       NOT NULL DEFAULT 0,
    num_pieces      integer      NOT NULL DEFAULT 0,
    num_machinings  integer      NOT NULL DEFAULT 0,
    exported        boolean      NOT NULL DEFAULT false,
    customer_id     varchar(100),
    destination_id  varchar(100),
    customer_order_id varchar(100),
    reference       varchar(255),
    end_date_dop    date,
    web_created     integer      NOT NULL DEFAULT 0,
    not_close       boolean      NOT NULL DEFAULT false,
    close_date      date,
    expected_start  timestamp
);
-- barcode: the order's barcodes joined by ';'. manteiner_id (sic, as the WinID export reads it): the maintainer.
-- wi_ready, filename, wi_date, notification_status: the WinID export and its notification (WinID export, cleanNotifications);
-- the WI web app's resend writes filename and notification_status '' so that the order is exported again.
CREATE TABLE IF NOT EXISTS customer_orders (
    id                      varchar(100) PRIMARY KEY,
    agent_id                varchar(100),
    installer_id            varchar(100),
    manteiner_id            varchar(100),
    customer_id             varchar(100),
    destination_id          varchar(100),
    dop                     varchar(100),
    description             varchar(255),
    insert_date             timestamp,
    start_date              timestamp,
    end_date                date,
    state                   integer      NOT NULL DEFAULT 1,
    notes                   text,
    num_structures          integer      NOT NULL DEFAULT 0,
    num_structures_in_job   integer      NOT NULL DEFAULT 0,
    fpc_id                  varchar(100),
    barcode                 text,
    wi_ready                boolean      NOT NULL DEFAULT false,
    filename                text,
    wi_date                 date,
    notification_status     varchar(10),
    reference               varchar(255),
    end_date_dop            date,
    web_created             integer      NOT NULL DEFAULT 0,
    close_date              date
);
-- description: job, lot, item, piece, ... (the level the barcode was read for)
CREATE TABLE IF NOT EXISTS barcodes (
    id          varchar(100) PRIMARY KEY,
    description varchar(50)
);
CREATE TABLE IF NOT EXISTS customer_orders_x_barcodes (
    customer_order_id   varchar(100) NOT NULL,
    barcode_id          varchar(100) NOT NULL,
    PRIMARY KEY (customer_order_id, barcode_id)
);
CREATE TABLE IF NOT EXISTS jobs_x_barcodes (
    job_id      varchar(100) NOT NULL,
    barcode_id  varchar(100) NOT NULL,
    PRIMARY KEY (job_id, barcode_id)
);
-- an item row per piece of a structure (quantity 1); label and position inside the job
CREATE TABLE IF NOT EXISTS items (
    id                  bigserial    PRIMARY KEY,
    code                varchar(100),
    model_id            varchar(100),
    customer_order_id   varchar(100),
    job_id              varchar(100),
    serie_id            bigint,
    brand_id            varchar(100),
    barcode             varchar(100),
    label               varchar(100),
    description         varchar(255),
    quantity            integer      NOT NULL DEFAULT 1,
    usedestination      varchar(100),
    notes               text,
    fpc_id              varchar(100),
    position            varchar(20),
    image_id            bigint,
    job_label           varchar(100),
    parent_level_id     varchar(20),
    item_type_id        bigint,
    width               double precision,
    height              double precision,
    application_id      varchar(100),
    notified_body_id    varchar(100)
);
-- bill of materials: the item row (level 'item'), then its sub-assemblies (level piece, frame, sash, glass, ...)
-- (item_insert writes an item's own row naming its level sub_assembly_level_id 'item': level is 'item' then)
CREATE TABLE IF NOT EXISTS bom (
    id              bigserial    PRIMARY KEY,
    level           varchar(50)  NOT NULL DEFAULT 'item',
    component_id    varchar(100),
    item_id         bigint       NOT NULL,
    parent_id       bigint,
    barcode         varchar(100),
    quantity        integer      NOT NULL DEFAULT 1,
    machinings      integer      NOT NULL DEFAULT 0,
    multibar        integer      NOT NULL DEFAULT 1,
    sub_assembly_level_id varchar(50)
);
CREATE TABLE IF NOT EXISTS serial_numbers (
    id              bigserial    PRIMARY KEY,
    item_id         bigint,
    serial_number   varchar(100) NOT NULL,
    filename        text
);
CREATE TABLE IF NOT EXISTS brands (
    id          varchar(100) PRIMARY KEY,
    description varchar(255)
);
CREATE TABLE IF NOT EXISTS series (
    id          bigserial    PRIMARY KEY,
    serie       varchar(100) NOT NULL,
    serie_code  varchar(100),
    brand_id    varchar(100)
);
CREATE TABLE IF NOT EXISTS images (
    id          bigserial    PRIMARY KEY,
    path        text,
    data        bytea,
    description varchar(255),
    type        varchar(50)
);
-- item types (tests): the standard and the attestation of conformity (aoc) an item is tested for
CREATE TABLE IF NOT EXISTS item_types (
    id          bigserial    PRIMARY KEY,
    standard    varchar(100) NOT NULL,
    aoc         varchar(10)  NOT NULL DEFAULT '',
    description varchar(255)
);
CREATE TABLE IF NOT EXISTS models (
    id              varchar(100) PRIMARY KEY,
    fpc_id          varchar(100),
    application_id  varchar(100),
    image_id        bigint,
    code            varchar(100),
    description     varchar(255),
    usedestination  varchar(100),
    notes           text,
    item_type_id    bigint
);
CREATE TABLE IF NOT EXISTS components_categories (
    id          varchar(100) PRIMARY KEY,
    description varchar(255)
);
CREATE TABLE IF NOT EXISTS components (
    id          varchar(100) PRIMARY KEY,
    type        varchar(50),
    description varchar(255),
    image_id    bigint,
    category_id varchar(100),
    serie_id    bigint
);
-- design times (time codes) of jobs, customer orders, models and items, value in ms
CREATE TABLE IF NOT EXISTS times (
    id          varchar(100) PRIMARY KEY,
    description varchar(255)
);
CREATE TABLE IF NOT EXISTS jobs_x_times (
    job_id      varchar(100) NOT NULL,
    time_id     varchar(100) NOT NULL,
    value       bigint       NOT NULL DEFAULT 0,
    PRIMARY KEY (job_id, time_id)
);
CREATE TABLE IF NOT EXISTS customer_orders_x_times (
    customer_order_id   varchar(100) NOT NULL,
    time_id             varchar(100) NOT NULL,
    value               bigint       NOT NULL DEFAULT 0,
    PRIMARY KEY (customer_order_id, time_id)
);
CREATE TABLE IF NOT EXISTS models_x_times (
    model_id    varchar(100) NOT NULL,
    time_id     varchar(100) NOT NULL,
    value       bigint       NOT NULL DEFAULT 0,
    PRIMARY KEY (model_id, time_id)
);
CREATE TABLE IF NOT EXISTS items_x_times (
    item_id     bigint       NOT NULL,
    time_id     varchar(100) NOT NULL,
    value       bigint       NOT NULL DEFAULT 0,
    PRIMARY KEY (item_id, time_id)
);
-- measures (code length, width, ...) of items and of bom rows
CREATE TABLE IF NOT EXISTS items_x_measures (
    item_id         bigint       NOT NULL,
    measure_id    varchar(50)  NOT NULL,
    value           double precision NOT NULL,
    measure_unit    varchar(20),
    PRIMARY KEY (item_id, measure_id)
);
CREATE TABLE IF NOT EXISTS bom_x_measures (
    bom_id          bigint       NOT NULL,
    measure_id    varchar(50)  NOT NULL,
    value           double precision NOT NULL,
    measure_unit    varchar(20),
    PRIMARY KEY (bom_id, measure_id)
);
-- surface treatments (colours) of the items' profiles and fittings; type prof_external, fit_..., ...
CREATE TABLE IF NOT EXISTS treatments (
    id          varchar(100) PRIMARY KEY,
    description varchar(255)
);
CREATE TABLE IF NOT EXISTS items_x_treatments (
    item_id         bigint       NOT NULL,
    treatment_id    varchar(100) NOT NULL,
    type            varchar(50)  NOT NULL,
    PRIMARY KEY (item_id, treatment_id, type)
);

-- job events (UpdateJobEvents): production events (user_activity_events, production events) stored without a job before
-- their job was imported are sent again through the device messages (device gateway, stored events); the barcodes they were unknown by
CREATE TABLE IF NOT EXISTS unknown_barcodes (
    id              bigserial    PRIMARY KEY,
    barcode_id      varchar(100) NOT NULL,
    description     text,
    workstation_id  varchar(100),
    event_date      date
);
-- the badges, pins and iButtons users are identified by (crypted_id: JCrypt of the code);
-- device gateway: select_user finds the user (users, below) of a code (id) of a type
CREATE TABLE IF NOT EXISTS identification_devices (
    id          varchar(100) PRIMARY KEY,
    crypted_id  varchar(255),
    user_id     varchar(100),
    type        varchar(20),
    enabled     boolean      NOT NULL DEFAULT true
);
CREATE TABLE IF NOT EXISTS standard_working_time (
    start_time              time NOT NULL,
    end_time                time NOT NULL,
    lunch_break_start_time  time,
    lunch_break_duration    time
);
INSERT INTO standard_working_time SELECT '08:00', '17:00', '12:00', '01:00' WHERE NOT EXISTS (SELECT 1 FROM standard_working_time);
-- (time-marker requests: the web service lists a year's days by id and date, and reads their date as date)
CREATE TABLE IF NOT EXISTS calendar_days (
    day             date        PRIMARY KEY,
    day_type        varchar(10) NOT NULL,
    working_day     integer     NOT NULL DEFAULT 0,
    id              bigserial,
    date            date        GENERATED ALWAYS AS (day) STORED
);
-- Monday to Friday working days, 2020 to 2040
INSERT INTO calendar_days (day, day_type, working_day)
 SELECT d::date, CASE WHEN extract(isodow FROM d) < 6 THEN 'lav' ELSE 'fes' END, CASE WHEN extract(isodow FROM d) < 6 THEN 1 ELSE 0 END
 FROM generate_series('2020-01-01'::date, '2040-12-31'::date, interval '1 day') d
ON CONFLICT (day) DO NOTHING;

-- Zoomer plant view: the workstations (above, with their refresh_time) and what happens on them
-- today, polled by ZoomerHandler (select_workstation_box_status, select_num_op_x_workstation,
-- select_device_status[_fpw]) and listed by select_workstation_status. An operator works on a workstation
-- while his activity of the day is open (no end_timestamp); the machine's state is its last
-- workstation_events state, or ALARM after a later alarm.
CREATE TABLE IF NOT EXISTS user_activity_events (
    id                      bigserial PRIMARY KEY,
    start_date              date,
    start_time              time,
    start_timestamp         bigint,
    end_timestamp           bigint,
    phase_id                varchar(50),
    phase_description       varchar(255),
    user_id                 varchar(50),
    user_name               varchar(255),
    workstation_id          varchar(50),
    workstation_description varchar(255),
    job_id                  varchar(50),
    job_description         varchar(255),
    timestamp               bigint,
    event_date              date,
    event_time              time,
    working                 bigint       NOT NULL DEFAULT 0,
    positioning             bigint       NOT NULL DEFAULT 0,
    wait                    bigint       NOT NULL DEFAULT 0,
    ready                   bigint       NOT NULL DEFAULT 0,
    setup                   bigint       NOT NULL DEFAULT 0,
    alarm                   bigint       NOT NULL DEFAULT 0,
    online                  bigint       NOT NULL DEFAULT 0,
    fault                   bigint       NOT NULL DEFAULT 0,
    not_operator            bigint       NOT NULL DEFAULT 0,
    barcode_id              varchar(100),
    barcode_level           varchar(50),
    operations              integer      NOT NULL DEFAULT 0,
    duration                bigint       NOT NULL DEFAULT 0,
    completed               integer      NOT NULL DEFAULT 0,
    bom_id                  bigint,
    bom_level               varchar(50),
    parent_id               bigint,
    customer_order_id       varchar(100),
    automatic_insert        integer      NOT NULL DEFAULT 1,
    indirect                bigint       NOT NULL DEFAULT 0,
    generator_id            bigint,
    end_date                date,
    end_time                time,
    closed_event            integer      NOT NULL DEFAULT 0,
    barcodes                varchar(255),
    expected_time           bigint       NOT NULL DEFAULT 0,
    update_time             bigint
);
CREATE TABLE IF NOT EXISTS alarms (
    id              bigserial PRIMARY KEY,
    timestamp       bigint,
    event_date      date,
    event_time      time,
    description     varchar(255),
    workstation_id  varchar(50),
    user_id         varchar(50)
);
-- the plant map's layers, each over an image of images (layer_list)
CREATE TABLE IF NOT EXISTS zoomer_layers (
    id              varchar(50)  PRIMARY KEY,
    description     varchar(255) NOT NULL DEFAULT '',
    position        integer      NOT NULL DEFAULT 0,
    image_id        bigint
);

-- name server: the devices that registered on the TRN port (select_device, insert_device, update_device)
CREATE TABLE IF NOT EXISTS devices (
    id          varchar(50)  PRIMARY KEY,
    description varchar(255) NOT NULL DEFAULT '',
    feature     varchar(50)  NOT NULL DEFAULT '',
    host_name   varchar(255),
    device_type_id varchar(50)
);

-- name server: the device model (TYPE of a REGISTER) gives the new workstation's code and the cell
-- template features/_cells/fpw.<FEATURE> (select_from_discoverymap); one row for the sample home's cdt cell
CREATE TABLE IF NOT EXISTS discoverymap (
    type        integer      PRIMARY KEY,
    code        varchar(50)  NOT NULL,
    feature     varchar(50)  NOT NULL
);
INSERT INTO discoverymap (type, code, feature) VALUES (1, 'CDT', 'cdt') ON CONFLICT DO NOTHING;

-- name server: a new device's workstation works days 1-5 (insert_workstations_x_working_times);
-- gate access control rules 2 and 3: the working time it keeps on that day of the week, from start_date to end_date (open when null)
CREATE TABLE IF NOT EXISTS workstations_x_working_times (
    workstation_id  varchar(50) NOT NULL,
    day             integer     NOT NULL,
    working_time_id varchar(50),
    start_date      date,
    end_date        date
);

-- WinID export (WI.WinIDExporterThread, WI.CreateExpFile): the CE data of the exported items, their ITT
-- (initial type tests, with the laboratory and the item type whose standard they follow) and performances;
-- the orders, items, serial numbers and partners are the bom import's tables above.
-- ITT import (ITTHandler): id <lab>_<test id>; certificate the test id; the standard is the item type's
CREATE TABLE IF NOT EXISTS itt (
    id              varchar(100) PRIMARY KEY,
    laboratory_id   varchar(100),
    standard_id     bigint,
    description     varchar(255),
    system_id       varchar(100),
    serie_id        bigint,
    brand_id        varchar(100),
    material_id     varchar(100),
    certificate     varchar(100),
    width           double precision,
    height          double precision,
    usedestination  varchar(100)
);
-- the applications an ITT admits (none: any)
CREATE TABLE IF NOT EXISTS itt_x_applications (
    itt_id          varchar(100) NOT NULL,
    application_id  varchar(100) NOT NULL
);
CREATE TABLE IF NOT EXISTS items_x_itt (
    itt_id      varchar(100) NOT NULL,
    item_id     bigint       NOT NULL
);
CREATE TABLE IF NOT EXISTS itt_x_performances (
    itt_id          varchar(100) NOT NULL,
    performance_id  varchar(100) NOT NULL,
    value           varchar(100)
);
-- itt_id NULL: a performance of the item itself, not of one of its ITT (CE job import: the certificate and laboratory
-- of the test that gave it)
CREATE TABLE IF NOT EXISTS items_x_performances (
    item_id         bigint       NOT NULL,
    performance_id  varchar(100) NOT NULL,
    value           varchar(100),
    itt_id          varchar(100),
    laboratory_id   varchar(100),
    certificate     varchar(100),
    laboratory      varchar(255)
);
-- CE DocumentsCreator (and the web app's ddt_check_list): the FPC of an incoming materials delivery note (DDT)
CREATE TABLE IF NOT EXISTS fpc_x_ddt (
    ddt_id      bigint       NOT NULL,
    fpc_id      varchar(100) NOT NULL,
    PRIMARY KEY (ddt_id, fpc_id)
);
-- CE job import: the notified bodies (ente) named in the items' CE data (items.notified_body_id)
CREATE TABLE IF NOT EXISTS notified_bodies (
    id          varchar(100) PRIMARY KEY,
    name        varchar(255) NOT NULL DEFAULT ''
);

-- device gateway: the events a device sends (CELL_EVENT, USER_EVENT, MACHINE_EVENT, PRODUCTION_EVENT,
-- CE_EVENT), stored whole by the device's MessageHandler (insert_device_message: the event's TIME in ms,
-- the message text) and read back oldest first, then deleted, by the server's MessageHandler
-- (select_device_message, delete_device_message). Bom import: UpdateJobEvents queues a job's earlier events here again.
CREATE TABLE IF NOT EXISTS device_message (
    id          bigserial    PRIMARY KEY,
    timestamp   bigint       NOT NULL DEFAULT 0,
    message     text         NOT NULL,
    manual      integer      NOT NULL DEFAULT 0
);

-- device gateway: the users that identification_devices (above) name (select_user: a line manager's USER_EVENT);
-- time-marker notifications: the time-marker group of each user (timemarker_groups, below)
-- web request service (console): code, the badge code the user form shows (update USERS code= also sets it on the badge)
CREATE TABLE IF NOT EXISTS users (
    id          varchar(50)  PRIMARY KEY,
    name        varchar(255) NOT NULL DEFAULT '',
    language    varchar(10)  NOT NULL DEFAULT '',
    password    varchar(255),
    timemarker_group_id varchar(50),
    surname     varchar(255),
    code        varchar(100)
);

-- stored events (UserEventHandler): a user's event at a workstation (ACCESS_GRANTED, LOGOUT, ...) with the
-- user and workstation it names (insert_user_workstation_event); the workstation's description and automatic
-- flag come from workstations (select_machine). MachineEventHandler: a MACHINE_EVENT's STATE becomes a row of
-- workstation_events (the day's previous one gets its duration), ALARM/FAULT/WARNING and an unknown user an alarms row
CREATE TABLE IF NOT EXISTS user_workstation_events (
    id                      bigserial    PRIMARY KEY,
    timestamp               bigint,
    event_date              date,
    event_time              time,
    event_type              varchar(50),
    duration                bigint,
    user_id                 varchar(50),
    user_name               varchar(255),
    workstation_id          varchar(50),
    workstation_description varchar(255)
);

-- web request service, the ce web app (008): the users' roles (users above; check_password compares the JCrypt
-- password; active_module_list gives admin the roles of the active modules and takes away the others), the CE
-- master data its lists read (production cycles, ITT systems, laboratories, materials, applications, use
-- destinations, performances)
CREATE TABLE IF NOT EXISTS users_x_roles (
    user_id                 varchar(50)  NOT NULL,
    role_id                 varchar(50)  NOT NULL,
    PRIMARY KEY (user_id, role_id)
);
CREATE TABLE IF NOT EXISTS systems (
    id          varchar(100) PRIMARY KEY,
    description varchar(255) NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS labs (
    id          varchar(100) PRIMARY KEY,
    description varchar(255) NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS materials (
    id          varchar(100) PRIMARY KEY,
    description varchar(255) NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS applications (
    id          varchar(100) PRIMARY KEY,
    description varchar(255) NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS use_destinations (
    id          varchar(100) PRIMARY KEY,
    description varchar(255) NOT NULL DEFAULT ''
);
CREATE TABLE IF NOT EXISTS performances (
    id          varchar(100) PRIMARY KEY,
    description varchar(255) NOT NULL DEFAULT '',
    unit        varchar(20)
);

-- production events (ProductionEventHandler): a PRODUCTION_EVENT of a workstation (its default phase in
-- workstations_x_phases, or PHASE_ID) on a barcode (barcodes: job, lot, item, piece...) becomes a
-- user_activity_events row (above: times in ms, operations, completed, the job, bom row and customer order);
-- the phase's level (sub_assembly_levels: 1 job/lot, 2 item, 3 piece) says what the barcode counts. A final
-- phase (close_parent) closes the order and, at its last item, the job (state 3, close_date). 1-N phases split
-- an event of N operations into N events (parent_id: the split event). CHECK_EVENT: a check of a phase, linked
-- to the barcode's customer orders.
CREATE TABLE IF NOT EXISTS sub_assembly_levels (
    id                      varchar(50)  PRIMARY KEY,
    level                   integer      NOT NULL
);
INSERT INTO sub_assembly_levels (id, level) VALUES ('job', 1), ('lot', 1), ('item', 2), ('piece', 3) ON CONFLICT (id) DO NOTHING;
CREATE TABLE IF NOT EXISTS check_events (
    id                      bigserial    PRIMARY KEY,
    timestamp               bigint,
    event_date              date,
    event_time              time,
    phase_id                varchar(50),
    phase_description       varchar(255),
    user_id                 varchar(50),
    user_name               varchar(255)
);
CREATE TABLE IF NOT EXISTS check_events_x_customer_orders (
    customer_order_id       varchar(100) NOT NULL,
    check_event_id          bigint       NOT NULL
);
-- a workstation's SUSPENSION_MSG / SHUTDOWN_MSG without barcode, kept whole (insert_device_event)
CREATE TABLE IF NOT EXISTS device_events (
    id                      bigserial    PRIMARY KEY,
    timestamp               bigint,
    message                 text
);

-- analisi web app (007): the reports each entity offers (reports_<entity>: workstation, impianto, job, co;
-- the names the report request takes, whose SQL is in report_query), and the jobs of a delivery note (DDT)
CREATE TABLE IF NOT EXISTS reports (
    name        varchar(100) PRIMARY KEY,
    entity      varchar(50)  NOT NULL,
    description varchar(255) NOT NULL DEFAULT ''
);
INSERT INTO reports (name, entity, description) VALUES
 ('workstation_stops', 'workstation', 'Workstation stops'),
 ('job_items', 'job', 'Items of the job')
ON CONFLICT (name) DO NOTHING;
CREATE TABLE IF NOT EXISTS incoming_materials_x_jobs (
    incoming_material_id    bigint       NOT NULL,
    job_id                  varchar(100) NOT NULL
);

-- time-marker notifications (TimeMarkerTimerGen, TimeMarkerSchedulerTask): each row mails the list of who
-- is present (whose last time-marker event of the day is IN) to its recipients, once a day at sending_at_time
-- (is_single_email) or every sending_frequence minutes. The events are those the time markers store.
CREATE TABLE IF NOT EXISTS scheduled_timemarker (
    id                  varchar(100) PRIMARY KEY,
    recipients          text,
    sending_frequence   integer,
    is_single_email     boolean      NOT NULL DEFAULT true,
    sending_at_time     time,
    next_scheduling     timestamp,
    sent                boolean      NOT NULL DEFAULT false
);
CREATE TABLE IF NOT EXISTS time_marker_events (
    timestamp   bigint,
    event_date  date,
    event_time  time,
    event_type  varchar(10),
    user_id     varchar(50),
    user_name   varchar(255),
    machine_id  varchar(50)
);
CREATE TABLE IF NOT EXISTS timemarker_groups (
    id          varchar(50) PRIMARY KEY,
    description varchar(255)
);

-- fpworkshop (001) on the web request service: users, their roles and phases (the PINs are
-- identification_devices above); an operator's activity is one user_activity_events row (start_* at
-- startActivity, end_* at stopActivity), its device messages go to device_message (manual = 1); the
-- phase checklists, the non-conformity events (the non-conformities, of a phase's checks, and their
-- solutions are non_conformities / non_conformity_solutions above). A serial number
-- (serial_numbers) is registered first and given to an item (item_id) when it is set on it.
CREATE TABLE IF NOT EXISTS users_x_phases (
    user_id                 varchar(50)  NOT NULL,
    phase_id                varchar(50)  NOT NULL
);
CREATE TABLE IF NOT EXISTS logins (
    user_id                 varchar(50)  NOT NULL,
    timestamp               bigint       NOT NULL
);
CREATE TABLE IF NOT EXISTS deleted_sessions (
    id                      bigint       NOT NULL,
    barcodes                varchar(255),
    phase_id                varchar(50),
    user_id                 varchar(50)
);
-- production-event editing: the events (user_activity_events id) changed from a client, and when
CREATE TABLE IF NOT EXISTS updated_events (
    id                      bigint       PRIMARY KEY,
    timestamp               bigint
);
CREATE TABLE IF NOT EXISTS checklists (
    phase_id                varchar(50)  NOT NULL,
    description             varchar(255) NOT NULL
);
-- ce web app (008): a non-conformity event may also be found on a DDT of incoming materials
-- (incoming_material_id), authorized_by the user who accepted it; the orders' ones are in nc_x_customer_orders
-- (a DDT's event, set by the web service without an order, is linked to none: customer_order_id null).
CREATE TABLE IF NOT EXISTS non_conformity_events (
    id                      bigserial    PRIMARY KEY,
    timestamp               bigint,
    event_date              date,
    event_time              time,
    ceboss                  varchar(255),
    phase_id                varchar(50),
    phase_description       varchar(255),
    nc_id                   varchar(50),
    nc_description          varchar(255),
    solution_id             varchar(50),
    solution_description    varchar(255),
    user_id                 varchar(50),
    user_name               varchar(255),
    notes                   text,
    authorized_by           varchar(50),
    incoming_material_id    bigint
);
CREATE TABLE IF NOT EXISTS nc_x_customer_orders (
    customer_order_id       varchar(50),
    nc_event_id             bigint       NOT NULL
);

-- job planning (FPWRequest, JOB_PLANNING from the FP Workshop driver): the planned time (ms, per resource),
-- start and end of each phase of a job; the planned phase is an FPW phase (a time category) put on every NOS2
-- phase of that category
CREATE TABLE IF NOT EXISTS customer_order_x_phases (
    phase_id            varchar(50)  NOT NULL,
    customer_order_id   varchar(100) NOT NULL,
    time                bigint       NOT NULL DEFAULT 0,
    expected_start      timestamp,
    expected_end        timestamp
);
CREATE TABLE IF NOT EXISTS incoming_materials (
    id              bigserial    PRIMARY KEY,
    number          varchar(100),
    supplier        varchar(255),
    description     varchar(255),
    insert_date     date,
    state           integer      NOT NULL DEFAULT 1,
    fpc_id          varchar(100)
);

-- ce web app (008), phase advancement: phases.phase_typology_id gives each phase its typology (phase_typologies,
-- reports above: operations counted, closing typology, time category); the time categories of the typologies:
CREATE TABLE IF NOT EXISTS time_categories (
    id          varchar(50)  PRIMARY KEY,
    number      integer      NOT NULL DEFAULT 0,
    description varchar(255) NOT NULL DEFAULT ''
);

-- gate access control (AccessRequestHandler): the gates (access_type: the default rule of a gate or workstation,
-- 1 = everyone passes, >1 = that rule for everyone), the groups of users, gates, workstations and devices
-- (a badge passes where it shares a group, or where nothing has groups), the rule per machine and user group
-- (access_control: 1 allow, 2 machine's working time, 3 working time and working day, 4 working day, 5 user's
-- working time, else deny), the users' additional fields (an empty one asks the device for the user's info)
-- and what happened at each gate (user_gate_events)
CREATE TABLE IF NOT EXISTS gates (
    id              varchar(50)  PRIMARY KEY,
    description     varchar(255) NOT NULL DEFAULT '',
    access_type     integer      NOT NULL DEFAULT 1
);
CREATE TABLE IF NOT EXISTS users_x_groups (
    user_id         varchar(50)  NOT NULL,
    group_id        varchar(50)  NOT NULL,
    access_type     integer      NOT NULL DEFAULT 1
);
CREATE TABLE IF NOT EXISTS gates_x_groups (
    gate_id         varchar(50)  NOT NULL,
    group_id        varchar(50)  NOT NULL
);
CREATE TABLE IF NOT EXISTS workstations_x_groups (
    workstation_id  varchar(50)  NOT NULL,
    group_id        varchar(50)  NOT NULL
);
CREATE TABLE IF NOT EXISTS devices_x_groups (
    device_id       varchar(50)  NOT NULL,
    group_id        varchar(50)  NOT NULL
);
CREATE TABLE IF NOT EXISTS access_control (
    machine_id      varchar(50)  NOT NULL,
    group_id        varchar(50)  NOT NULL,
    access_type     integer      NOT NULL DEFAULT 1
);
CREATE TABLE IF NOT EXISTS additional_fields (
    id              varchar(50)  PRIMARY KEY,
    name            varchar(255) NOT NULL DEFAULT '',
    data_type       varchar(20),
    table_name      varchar(50),
    multiple_value  varchar(10)
);
CREATE TABLE IF NOT EXISTS user_gate_events (
    id                  bigserial    PRIMARY KEY,
    timestamp           bigint,
    event_date          date,
    event_time          time,
    event_type          varchar(50),
    user_id             varchar(50),
    user_name           varchar(255),
    gate_id             varchar(50),
    gate_description    varchar(255)
);

-- FPW read (FPWRequest): the time (ms) of the last workstation request of each name, after which the
-- next one is answered (unless config.prop's all_events is true)
CREATE TABLE IF NOT EXISTS driver_requests (
    request     varchar(100) PRIMARY KEY,
    timestamp   bigint       NOT NULL DEFAULT 0
);

-- additional fields (set ADDITIONAL_FIELDS, additional_fields above: the columns clients add to the tables):
-- the values offered for a field
CREATE TABLE IF NOT EXISTS field_values (
    field_id                varchar(100) NOT NULL,
    table_name              varchar(100) NOT NULL,
    value_number            varchar(20),
    value                   varchar(255)
);

-- time-marker requests of the web service (and time marker): the attendances (an IN opens one, the next OUT
-- closes it; times as clocked and corrected by the rules, duration, overtime, missing time, delays in ms; modified_in /
-- modified_out: a side typed in through the web service; a row with attendance_type is a permit of that type and
-- duration), the working times (start and end, breaks) a user keeps on a day of the week from start_date to end_date
-- (open when null), the rules (name, value: overtime is counted in blocks of `overtime` minutes)
CREATE TABLE IF NOT EXISTS attendances (
    id                  serial       PRIMARY KEY,
    user_id             varchar(50),
    user_name           varchar(255),
    event_date          date,
    attendance_type     varchar(50),
    time_from           time,
    time_to             time,
    corrected_time_from time,
    corrected_time_to   time,
    duration            bigint       NOT NULL DEFAULT 0,
    overtime            bigint       NOT NULL DEFAULT 0,
    missing_time        bigint       NOT NULL DEFAULT 0,
    delay1              bigint       NOT NULL DEFAULT 0,
    delay2              bigint       NOT NULL DEFAULT 0,
    modified_in         integer      NOT NULL DEFAULT 0,
    modified_out        integer      NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS working_times (
    id                                      varchar(50)  PRIMARY KEY,
    description                             varchar(255) NOT NULL DEFAULT '',
    start_time                              time         NOT NULL,
    end_time                                time         NOT NULL,
    lunch_break_start_time                  time,
    lunch_break_duration                    time,
    morning_break_start_time                time,
    afternoon_break_start_time              time,
    morning_and_afternoon_break_duration    time
);
CREATE TABLE IF NOT EXISTS users_x_working_times (
    id              serial       PRIMARY KEY,
    user_id         varchar(50)  NOT NULL,
    working_time_id varchar(50)  NOT NULL,
    day_of_week     integer      NOT NULL,
    start_date      date,
    end_date        date
);
CREATE TABLE IF NOT EXISTS rules (
    name    varchar(50)  PRIMARY KEY,
    value   varchar(255)
);
INSERT INTO rules (name, value) VALUES ('overtime', '1') ON CONFLICT DO NOTHING;

-- gate access control rules 2 and 3 (AccessRequestHandler): the working time (working_times above) a gate keeps on a day of the week
-- (1 Monday .. 7 Sunday), from start_date to end_date (open when null)
CREATE TABLE IF NOT EXISTS gates_x_working_times (
    gate_id         varchar(50)  NOT NULL,
    working_time_id varchar(50)  NOT NULL,
    day             integer      NOT NULL,
    start_date      date,
    end_date        date
);

-- shop-floor terminals (TPMRequestHandler): the groups of users, terminals (devices.device_type_id: tpm or a
-- cell terminal's) and workstations (gate access control above) say which phases and workstations a terminal offers its user (phases
-- above: indoor, assistant and tpm_description, the text a terminal shows; workstations: time_collector). The
-- additional fields a terminal asks for are those of the web request service (additional_fields, field_values: a column of users or
-- user_activity_events; a boolean one's values are 1 and 0). GET_PROFILE: the user's working
-- time of the day (working_times, users_x_working_times above) and time_marker_events.
