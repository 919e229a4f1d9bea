-- XBRL module (palio.modules.XBRL): psql -h 127.0.0.1 -U postgres palio_demo -f src/main/sql/xbrl.sql

create sequence p_xbrl_instance_documents_s;
create sequence p_xbrl_namespaces_s;
create sequence p_xbrl_contexts_s;
create sequence p_xbrl_units_s;
create sequence p_xbrl_data_s;

-- instance documents (createInstanceDocument, getInstanceDocument)
create table p_xbrl_instance_documents (
    id numeric(12) primary key,
    name varchar(200),
    encoding varchar(50)
);

-- namespaces of an instance document (addNamespace; prefix null = default namespace)
create table p_xbrl_namespaces (
    id numeric(12) primary key,
    instance_document_id numeric(12),
    prefix varchar(50),
    name varchar(500)
);

-- period types, filled by the user: getInstanceDocument renders a context by the id
-- (1 instant, 2 start date + duration, 3 duration + end date, 4 start + end date, 5 forever)
create table p_xbrl_period_types (
    id numeric(12) primary key,
    code varchar(50)
);

-- unit types, filled by the user: getInstanceDocument renders <measure> for id 1
create table p_xbrl_unit_types (
    id numeric(12) primary key,
    code varchar(50)
);

-- contexts (addContext); period_type = p_xbrl_period_types.id
create table p_xbrl_contexts (
    id numeric(12) primary key,
    instance_document_id numeric(12),
    context_id varchar(100),
    entity_identifier_schema varchar(500),
    entity_identifier_value varchar(100),
    period_type numeric(12),
    period_value_1 varchar(50),
    period_value_2 varchar(50),
    namespace_id numeric(12)
);

-- units (addUnit); type = p_xbrl_unit_types.id
create table p_xbrl_units (
    id numeric(12) primary key,
    instance_document_id numeric(12),
    unit_id varchar(100),
    type numeric(12),
    measure varchar(200),
    namespace_id numeric(12)
);

-- facts (addElement); context_ref_id = p_xbrl_contexts.id, unit_ref_id = p_xbrl_units.id
create table p_xbrl_data (
    id numeric(12) primary key,
    instance_document_id numeric(12),
    taxonomy_id numeric(12),
    name varchar(200),
    context_ref_id numeric(12),
    unit_ref_id numeric(12),
    decimals numeric(12),
    value varchar(4000),
    namespace_id numeric(12)
);
