-- Forum module (palio.modules.Forum, palio.modules.forum.*): psql -h 127.0.0.1 -U postgres palio_demo -f src/main/sql/forum.sql

create sequence f_forum_cats_s;
create sequence f_forums_s;
create sequence f_threads_s;
create sequence f_messages_s;
create sequence f_attachments_s;
create sequence f_bb_tags_s;

-- categories (CategoryDAO)
create table f_forum_cats (
    id numeric(12) primary key,
    name varchar(100),
    priority numeric(12)
);

-- forums (ForumDAO); status N = active, D = deleted
create table f_forums (
    id numeric(12) primary key,
    name varchar(100),
    f_forum_cats_id numeric(12),
    description varchar(500),
    status char(1)
);

-- access level (A, U/R, M) of each forum operation (ForumDAO.privNames)
create table f_forums_privs (
    f_forum_id numeric(12),
    priv_name varchar(20),
    auth_level char(1)
);

-- moderators of a forum (ForumDAO.addModerator ...)
create table f_forums_moderators (
    f_forum_id numeric(12),
    p_user_id numeric(12)
);

-- threads (ThreadDAO); status N = active, D = deleted
create table f_threads (
    id numeric(12) primary key,
    name varchar(200),
    guest varchar(100),
    type numeric(12),
    status char(1),
    p_user_id numeric(12),
    f_forums_id numeric(12),
    views numeric(12)
);

-- messages (MessageDAO); signature Y/N, status N = active, D = deleted
create table f_messages (
    id numeric(12) primary key,
    f_threads_id numeric(12),
    mess_date timestamp,
    p_user_id numeric(12),
    guest varchar(100),
    guest_email varchar(100),
    ip varchar(64),
    title varchar(250),
    content text,
    signature char(1),
    status char(1)
);

-- attachments (AttachmentDAO); content in the record, or in the file file_path/id_file_name
create table f_attachments (
    id numeric(12) primary key,
    f_messages_id numeric(12),
    file_size numeric(12),
    file_name varchar(255),
    file_path varchar(500),
    type varchar(20),
    mime_type varchar(255),
    content bytea
);

-- messages read by a user (ForumDAO, ThreadDAO unread counts)
create table f_read_mess (
    f_messages_id numeric(12),
    p_user_id numeric(12)
);

-- BBCode rules (BBCode); use_option Y/N, special e.g. 'list'
create table f_bb_tags (
    id numeric(12) primary key,
    tag varchar(50),
    html varchar(2000),
    use_option char(1),
    special varchar(250)
);
