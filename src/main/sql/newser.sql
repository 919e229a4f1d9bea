-- Newser module (palio.modules.Newser, html.media NewserImage/NewserMedia): psql -h 127.0.0.1 -U postgres palio_demo -f src/main/sql/newser.sql

create sequence n_news_s;
create sequence n_use_s;

create table n_matters (
    id numeric(12) primary key,
    name varchar(100)
);

create table n_sections (
    id numeric(12) primary key,
    name varchar(100)
);

create table n_categories (
    id numeric(12) primary key,
    name varchar(100)
);

create table n_regions (
    id numeric(12) primary key,
    name varchar(100)
);

create table n_tags (
    identifier varchar(30),
    is_replace numeric(1),
    begin_html varchar(250),
    end_html varchar(250)
);

create table n_news (
    id numeric(12) primary key,
    parent_id numeric(12),
    status numeric(1),
    icon_id numeric(12),
    user_id numeric(12),
    matter_id numeric(12),
    section_id numeric(12),
    group_id numeric(12),
    cre_date timestamp,
    pub_date timestamp,
    expire_date timestamp,
    title varchar(250),
    uptitle varchar(250),
    lead varchar(4000),
    content text,
    content_html text,
    title_wap varchar(250),
    content_wap text,
    content_wml text
);

create table n_news_categories (
    category_id numeric(12),
    news_id numeric(12),
    status numeric(1)
);

create table n_news_regions (
    region_id numeric(12),
    news_id numeric(12),
    status numeric(1)
);

create table n_images (
    id numeric(12) primary key,
    source varchar(250),
    mime_type varchar(100),
    last_updated timestamp,
    doc_size numeric(12),
    content bytea
);

create table n_media (
    id numeric(12) primary key,
    source varchar(250),
    mime_type varchar(100),
    last_updated timestamp,
    doc_size numeric(12),
    content bytea
);

create table n_users (
    id numeric(12) primary key,
    status numeric(1),
    login varchar(30),
    cre_date timestamp,
    firstname varchar(30),
    lastname varchar(60),
    nickname varchar(30),
    phone_1 varchar(30),
    phone_2 varchar(30),
    e_mail varchar(100)
);

create table n_roles (
    id numeric(12) primary key,
    name varchar(100)
);

create table n_users_roles (
    user_id numeric(12),
    role_id numeric(12),
    status numeric(1)
);

-- database accounts of the newser users (Oracle: package NEWSER_ADMIN)
do $$
begin
    create role newser nologin;
exception
    when duplicate_object then null;
end
$$;

create schema newser_admin;

create function newser_admin.create_user(p_login varchar) returns void language plpgsql as $$
begin
    execute format('create role %I login', p_login);
end
$$;

create function newser_admin.grant_role(p_login varchar, p_role varchar) returns void language plpgsql as $$
begin
    execute format('grant %I to %I', p_role, p_login);
end
$$;

create function newser_admin.change_password(p_login varchar, p_password varchar) returns void language plpgsql as $$
begin
    execute format('alter role %I password %L', p_login, p_password);
end
$$;

create function newser_admin.delete_user(p_login varchar) returns void language plpgsql as $$
begin
    execute format('drop role %I', p_login);
end
$$;
