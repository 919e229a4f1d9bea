-- CMS module (palio.modules.CMS, palio.modules.cms.*, servlet html.wmedia): psql -h 127.0.0.1 -U postgres palio_demo -f src/main/sql/cms.sql

create table w_languages (
    id numeric(12) primary key,
    code varchar(10)
);

create table w_categories (
    id numeric(12) primary key,
    parent_id numeric(12),
    code varchar(50),
    name varchar(250),
    status char(1)
);

create table w_news_types (
    id numeric(12) primary key,
    code varchar(50)
);

create table w_news (
    id numeric(12) primary key,
    type_id numeric(12),
    status char(1),
    publication_date timestamp,
    expire_date timestamp,
    urgency numeric(2),
    first_page char(1),
    additional_id varchar(100),
    signature varchar(250)
);

create table w_news_std_items (
    news_id numeric(12),
    language_id numeric(12),
    title varchar(500),
    lead varchar(4000),
    content text,
    compiled text
);

create table w_news_item_types (
    id numeric(12) primary key,
    type_id numeric(12),
    name varchar(100),
    type char(1)
);

create table w_news_items (
    news_id numeric(12),
    language_id numeric(12),
    type_id numeric(12),
    date_item timestamp,
    numeric_item numeric(22,6),
    text_item varchar(4000),
    media_item_id numeric(12)
);

create table w_news_categories (
    news_id numeric(12),
    category_id numeric(12),
    publication_date timestamp,
    expire_date timestamp,
    first_page char(1),
    is_main char(1)
);

create table w_keywords (
    id numeric(12) primary key,
    keyword varchar(100)
);

create table w_news_keywords (
    news_id numeric(12),
    keyword_id numeric(12)
);

create table w_media (
    id numeric(12) primary key,
    file_name varchar(250),
    p_mime_type_id numeric(12),
    last_updated timestamp,
    doc_size numeric(12),
    content bytea,
    width numeric(6),
    height numeric(6)
);

create table w_news_media (
    news_id numeric(12),
    media_id numeric(12),
    is_main char(1)
);

create table w_thumbnail_types (
    id numeric(12) primary key,
    code varchar(50),
    status char(1)
);

create table w_media_thumbnails (
    id numeric(12) primary key,
    media_id numeric(12),
    thumbnail_type_id numeric(12),
    width numeric(6),
    height numeric(6),
    mime_type varchar(100),
    last_updated timestamp,
    doc_size numeric(12),
    content bytea
);
