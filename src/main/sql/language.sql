-- Language module, the old one (palio.modules.Language): psql -h 127.0.0.1 -U postgres palio_demo -f src/main/sql/language.sql

create sequence languages_s;
create sequence texts_categories_s;
create sequence texts_s;

-- languages (addLanguage, getLanguageId, getLanguagesList ...)
create table languages (
    id numeric(12) primary key,
    name varchar(100)
);

-- text categories, a tree by parent_id (addTextCategory, getTextCategoriesList ...)
create table texts_categories (
    id numeric(12) primary key,
    name varchar(100),
    parent_id numeric(12)
);

-- texts: one row per text_id and language (addText, getText, getTextsList ...)
create table texts (
    id numeric(12) primary key,
    text_id numeric(12),
    language_id numeric(12),
    message varchar(4000),
    category_id numeric(12)
);
