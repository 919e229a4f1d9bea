-- History module (palio.modules.History), default history table P_HISTORY: psql -h 127.0.0.1 -U postgres palio_demo -f src/main/sql/history.sql

-- recordChange takes ids from <history table>_s
create sequence p_history_s;

-- one row per recorded change of resource_name.field_name of row row_id;
-- token: -2 only change to this value, -1 first, 2 last, 0 in between
create table p_history (
    id numeric(12) primary key,
    creation_timestamp timestamp,
    creation_user_id numeric(12),
    resource_name varchar(100),
    field_name varchar(100),
    row_id numeric(12),
    old_value varchar(4000),
    new_value varchar(4000),
    token numeric(2),
    extra_id numeric(12)
);
