-- Proc module (DB-table process engine, palio.modules.Proc): psql -h 127.0.0.1 -U postgres palio_demo -f src/main/sql/proc.sql

create sequence j_processes_s;
create sequence j_states_s;
create sequence j_transitions_s;
create sequence j_objects_s;
create sequence j_objects_p_objects_s;

create table j_processes (
    id numeric(12) primary key,
    name varchar(250),
    text_id varchar(250),
    status char(1),
    error_object numeric(12),
    state_object numeric(12)
);

create table j_states (
    id numeric(12) primary key,
    process_id numeric(12),
    state_nr numeric(12),
    text_id varchar(250),
    name varchar(250),
    init_object numeric(12),
    init_param varchar(4000),
    wait_for_subpr_condition numeric(12),
    wait_for_subpr_object numeric(12),
    wait_for_subpr_param varchar(4000),
    presentation_object numeric(12),
    presentation_param varchar(4000),
    stay_in_state_object numeric(12),
    stay_in_state_param varchar(4000),
    page_title varchar(4000),
    info_str varchar(4000),
    warning_str varchar(4000),
    not_protected char(1),
    process_first_state char(1),
    subprocess_first_state char(1),
    process_last_state char(1),
    archive_state char(1),
    starting_subpr_states varchar(4000),
    position_x numeric(12),
    position_y numeric(12)
);

create table j_state_subprocesses (
    state_id numeric(12),
    subprocess_id numeric(12)
);

create table j_transitions (
    id numeric(12) primary key,
    name varchar(250),
    text_id varchar(250),
    state_id numeric(12),
    next_state_id numeric(12),
    display_order numeric(12),
    condition_object numeric(12),
    on_transition_object numeric(12),
    objects_param varchar(4000),
    not_protected char(1),
    stay_in_state char(1),
    dont_display char(1)
);

create table j_states_p_roles (
    state_id numeric(12),
    role_id numeric(12),
    type char(1)
);

create table j_states_p_roles_owner (
    state_id numeric(12),
    role_id numeric(12),
    type char(1)
);

create table j_transitions_p_roles (
    transition_id numeric(12),
    role_id numeric(12),
    type char(1)
);

create table j_transitions_p_roles_owner (
    transition_id numeric(12),
    role_id numeric(12),
    type char(1)
);

create table j_objects (
    id numeric(12) primary key,
    name varchar(250),
    process_id numeric(12)
);

create table j_objects_p_objects (
    id numeric(12) primary key,
    j_object_id numeric(12),
    p_object_id numeric(12),
    execute_order numeric(12)
);
