-- Ezop module (e-shop) tables: psql -h 127.0.0.1 -U postgres palio_demo -f src/main/sql/ezop.sql
-- The product and client tables named by the module params product_table / client_table
-- (and the client_sequence) are the user's own and are not created here.

create sequence clients_s;

create table products (
    id numeric(12) primary key,
    row_id numeric(12),
    is_visible char(1),
    product_category_id numeric(12),
    store_count numeric(12),
    available_date numeric(12),
    tax_rate_id numeric(12)
);

create table prices (
    product_id numeric(12),
    price_mean_id numeric(12),
    value numeric(10,2),
    active char(1)
);

create table tax_rates (
    id numeric(12) primary key,
    name varchar(50),
    value numeric(4,2),
    active char(1)
);

create table clients (
    id numeric(12) primary key,
    palio_user_id numeric(12),
    connector varchar(100),
    table_name varchar(100),
    row_id numeric(12),
    price_mean_id numeric(12)
);
