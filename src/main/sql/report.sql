-- Report module (report queue, palio.modules.Report): psql -h 127.0.0.1 -U postgres palio_demo -f src/main/sql/report.sql

create sequence r_types_s;
create sequence r_orders_s;

create table r_type_categories (
    id varchar(100) primary key,
    name varchar(250)
);

create table r_types (
    id numeric(12) primary key,
    name varchar(250),
    category_id varchar(100),
    active char(1),
    description varchar(4000),
    default_mime_type varchar(100),
    default_file_name varchar(250),
    defult_generation_priority numeric(12),
    param_form_init_object numeric(12),
    param_form_display_object numeric(12),
    param_form_check_object numeric(12),
    param_form_save_object numeric(12),
    generation_object numeric(12),
    can_immediate_execute char(1),
    default_file_name_timestamp char(1),
    default_generation_method varchar(20),
    default_compressed char(1)
);

create table r_order_states (
    id char(1) primary key,
    name varchar(100)
);

create table r_orders (
    id numeric(12) primary key,
    type_id numeric(12),
    state char(1),
    report_params text,
    report_description varchar(4000),
    creation_date timestamp,
    creation_user_id numeric(12),
    generation_priority numeric(12),
    generation_file_name_timestamp char(1),
    generation_start timestamp,
    generation_end timestamp,
    generation_progress varchar(4000),
    generation_progress_timestamp timestamp,
    generation_correctness char(1),
    generation_comment varchar(4000),
    file_size numeric(12),
    file_name varchar(300),
    mime_type varchar(100),
    content bytea,
    compressed_available char(1),
    compressed_file_size numeric(12),
    compressed_file_name varchar(300),
    compressed_mime_type varchar(100),
    compressed_content bytea,
    generation_method varchar(20),
    generate_compressed char(1)
);
