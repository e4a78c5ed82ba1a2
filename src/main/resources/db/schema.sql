-- PostgreSQL schema of the SQL back end (datamaster.db.clients.sql.*): table and column names as the
-- code spells them (unquoted, lower case), types as the ISqlRow accessors and bound Java values need.
-- Ids come from seq_params (no sequences, triggers or functions). Safe to run again.
CREATE TABLE IF NOT EXISTS seq_params (id int PRIMARY KEY, dlong bigint);           -- 0,1: last node-create time; 2: last log time; 3: conf id seq; 4: main id seq
CREATE TABLE IF NOT EXISTS asconf     (id int PRIMARY KEY, val text);               -- 1 mail XML, 2 kafka JSON, 4 licence blobs (base64), 5 2FA JSON
CREATE TABLE IF NOT EXISTS options    (id int PRIMARY KEY, b_options bytea, int_val1 int, int_val2 int, int_val3 int,
                         str_val1 text, str_val2 text, menu_xml bytea);
CREATE TABLE IF NOT EXISTS clients    (guid varchar(64) PRIMARY KEY, data bytea);    -- serialized Session

-- users / groups / roles
CREATE TABLE IF NOT EXISTS users (
  id_user bigint PRIMARY KEY, str_login varchar(255), full_name varchar(512), description text,
  folder varchar(512), is_messages boolean, b_disabled boolean, chief varchar(512),
  active_directory boolean, secondary_name varchar(255), given_name varchar(255),
  patronymic_name varchar(255), when_created timestamp, when_changed timestamp,
  when_expires timestamp, last_authorize timestamp, mail varchar(255), personal_phone varchar(64),
  work_phone varchar(64), job_title varchar(255), sex int, birth_day timestamp,
  administrator_note text, image_user bytea, bin_password bytea);
CREATE TABLE IF NOT EXISTS groups      (id_group bigint PRIMARY KEY, str_name varchar(255), description text, n_right bigint);
CREATE TABLE IF NOT EXISTS user_group  (id_user bigint, id_group bigint, PRIMARY KEY (id_user, id_group));
CREATE TABLE IF NOT EXISTS roles       (id_role bigint PRIMARY KEY, str_name varchar(255), txt_description text,
                          id_startnode bigint, role_mode int, menu_xml text, panels_xml text);
CREATE TABLE IF NOT EXISTS user_role   (id_user bigint, id_role bigint, PRIMARY KEY (id_user, id_role));
CREATE TABLE IF NOT EXISTS user_config (id_user bigint PRIMARY KEY,            -- PK/UNIQUE required: ON CONFLICT (id_user)
                          id_node bigint, id_start_node bigint, b_navpanel int, b_list boolean,
                          xml_import_config text, xml_mon text, conf_design text);
CREATE TABLE IF NOT EXISTS user_auth   (id_user bigint PRIMARY KEY, auth_mode int, auth_address varchar(255), code varchar(16));
CREATE TABLE IF NOT EXISTS user_attrs  (id_node bigint, id_user bigint, xml_card text, PRIMARY KEY (id_node, id_user));
CREATE TABLE IF NOT EXISTS user_stconf (id_user bigint, id_attr int, conf text, PRIMARY KEY (id_user, id_attr));
CREATE TABLE IF NOT EXISTS queries     (id_query int PRIMARY KEY, id_user bigint, str_name varchar(255), query_type int, text_query text);

-- tree of objects and their values
CREATE TABLE IF NOT EXISTS node (
  id_node bigint PRIMARY KEY, str_label varchar(2000), id_parent bigint, id_oldparent bigint,
  id_itemtype int, date_last timestamp, date_create timestamp, id_user bigint, n_mode int, n_order int);
CREATE INDEX IF NOT EXISTS node_parent ON node(id_parent);
CREATE TABLE IF NOT EXISTS node_group     (id_node bigint, id_group bigint, n_rights bigint, PRIMARY KEY (id_node, id_group));
CREATE TABLE IF NOT EXISTS attrval        (id_node bigint, id_attr int, data bytea,
                             CONSTRAINT attrval_uq UNIQUE (id_node, id_attr));   -- required: ON CONFLICT (id_node, id_attr)
CREATE TABLE IF NOT EXISTS default_values (id_node bigint, id_attr int, id_parent bigint);
CREATE INDEX IF NOT EXISTS default_values_parent ON default_values(id_parent, id_attr);

-- files
CREATE TABLE IF NOT EXISTS storage          (id_node bigint, n_order int, str_docfile varchar(512), edit_time timestamp, size bigint,
                               PRIMARY KEY (id_node, n_order));
CREATE TABLE IF NOT EXISTS storage_attrs    (str_file varchar(512) PRIMARY KEY, str_originname varchar(1024), str_comment text,
                               date_origin timestamp, date_attach timestamp, author_origin varchar(512),
                               user_attach varchar(255), user_edit varchar(255), file_hash varchar(512),
                               file_path varchar(2048), image_dpi int, image_height int, image_width int,
                               image_color int, is_export boolean, is_access boolean);
CREATE TABLE IF NOT EXISTS storage_version  (id_node bigint, n_order int, str_version varchar(64), str_file varchar(512),
                               is_actual boolean, is_checkout boolean, is_official boolean, str_user varchar(255),
                               txt_comment text, date_create timestamp, date_last timestamp);
CREATE INDEX IF NOT EXISTS storage_version_node ON storage_version(id_node, n_order);
CREATE TABLE IF NOT EXISTS storage_userlist (n_right int, str_file varchar(512), user_list text, PRIMARY KEY (str_file, n_right));
CREATE TABLE IF NOT EXISTS storage_config   (id_param int PRIMARY KEY, int_param int);
CREATE TABLE IF NOT EXISTS filesconfig      (id_type int, n_order int, filetype int, str_name varchar(255), PRIMARY KEY (id_type, n_order));
CREATE TABLE IF NOT EXISTS filesconfig_node (id_node bigint, n_order int, filetype int, str_name varchar(255), PRIMARY KEY (id_node, n_order));
CREATE TABLE IF NOT EXISTS filetokens       (token varchar(255) PRIMARY KEY, fpath text);

-- configuration (types, attributes, forms, tables ...)
CREATE TABLE IF NOT EXISTS itemtypes (id int PRIMARY KEY, str_name varchar(255), n_order int, file_type int, b_not_search boolean,
                        biblio_type int, icon bytea, iconfile bytea, iconsel bytea, iconimage bytea, iconfileimage bytea,
                        web_xml bytea, form_xml bytea, toolbar_xml bytea);
CREATE TABLE IF NOT EXISTS itemtype_ref   (id_itemtype1 int, id_itemtype2 int, PRIMARY KEY (id_itemtype1, id_itemtype2));
CREATE TABLE IF NOT EXISTS itemtypes_tree (id_folder int PRIMARY KEY, id_parent int, id_itemtype int, id_attr int, n_order int,
                             is_folder boolean, str_label varchar(255), has_search boolean);
CREATE TABLE IF NOT EXISTS attrs          (id_attr int PRIMARY KEY, id_attrtype int, str_name varchar(255));
CREATE TABLE IF NOT EXISTS type_attr      (id_type int, id_attr int, n_order int, options int, add_options int, PRIMARY KEY (id_type, id_attr));
CREATE TABLE IF NOT EXISTS child_attrs    (id_type int, id_attr int, child_mode int, id_refattr int, id_parentattr int, is_noconnect int);
CREATE TABLE IF NOT EXISTS virtual_attrs  (id_attr int, id_type int, id_fun int, id_col int, id_funattr int, str_concat text,
                             PRIMARY KEY (id_attr, id_type));
CREATE TABLE IF NOT EXISTS virtual_conds  (id_attr int, id_type int, n_order int, op_cond int, id_col int, is_and boolean,
                             str_value text, str_cond text);
CREATE TABLE IF NOT EXISTS attr_functions (id_attr int PRIMARY KEY, id_function int, funct_param text);
CREATE TABLE IF NOT EXISTS dictionaries   (id_attr int, id_col int, n_order int, str_name varchar(1024));
CREATE TABLE IF NOT EXISTS biblio_attrcard(id_attr int);                                   -- only ever deleted from
CREATE TABLE IF NOT EXISTS controls_xml   (id_type int, id_view int, id_role bigint, str_name varchar(255), id_attr int,
                             is_default int, id_parentattr int);
CREATE INDEX IF NOT EXISTS controls_xml_key ON controls_xml(id_type, id_view, id_role);
CREATE TABLE IF NOT EXISTS controls_condition (id_type int, id_view int, id_role bigint, id_fun int, n_order int, str_name varchar(255),
                             op_cond int, str_cond text, str_value text);
CREATE TABLE IF NOT EXISTS role_forms     (id_role bigint, id_type int, form_xml bytea, web_xml bytea, toolbar_xml bytea,
                             PRIMARY KEY (id_role, id_type));
CREATE TABLE IF NOT EXISTS type_views     (id_view int PRIMARY KEY, id_type int, str_name varchar(255), web_xml bytea, toolbar_xml bytea);
CREATE TABLE IF NOT EXISTS faceconfig     (id_type int, n_order int, id_attr int, int_width int, file_order int, PRIMARY KEY (id_type, n_order));
CREATE TABLE IF NOT EXISTS catalog_types  (id_type int PRIMARY KEY, catalog_type int, label_name varchar(255));
CREATE TABLE IF NOT EXISTS catalog_rules  (id_type int, n_order int, folder_type int, is_alf boolean, folder_name varchar(255),
                             PRIMARY KEY (id_type, n_order));
CREATE TABLE IF NOT EXISTS tableconfig    (id_attr int PRIMARY KEY, xml_params bytea, xml_menu bytea, is_tree boolean, stypes varchar(1024),
                             treetypes varchar(1024), id_statattr int, op_val1 int);
CREATE TABLE IF NOT EXISTS table_cols     (id_attr int, id_col int, str_name varchar(255), coltype int, int_from int, int_to int,
                             int_width int, str_formul text, num_sort int, is_add boolean, PRIMARY KEY (id_attr, id_col));
CREATE TABLE IF NOT EXISTS searchtables   (id_attr int, n_order int, str_cond text, str_value text, op_cond int, is_and boolean,
                             PRIMARY KEY (id_attr, n_order));
CREATE TABLE IF NOT EXISTS searchtable_vis      (id_attr int, n_order int, is_row boolean, color varchar(64), font varchar(255),
                                   font_color varchar(64), PRIMARY KEY (id_attr, n_order));
CREATE TABLE IF NOT EXISTS searchtable_visconds (id_attr int, n_order int, vis_order int, id_col int, col_type int, is_val boolean,
                                   id_op int, val text, is_and boolean);
CREATE TABLE IF NOT EXISTS charts      (id_chart int PRIMARY KEY, str_name varchar(255), chart_type int, form_xml bytea);
CREATE TABLE IF NOT EXISTS reports     (id_report int PRIMARY KEY, id_itemtype int, n_order int, str_label varchar(255), is_pdf int,
                          file_shablon bytea, file_shablon_docx bytea);
CREATE TABLE IF NOT EXISTS forms       (id_form int PRIMARY KEY, str_name varchar(255), is_modal boolean, str_caption varchar(255),
                          id_folder int, b_icon bytea, n_order int, web_xml bytea, toolbar_xml bytea);
CREATE TABLE IF NOT EXISTS forms_folder(id_folder int PRIMARY KEY, id_parent int, str_label varchar(255));
CREATE TABLE IF NOT EXISTS rest        (id_rest int PRIMARY KEY, str_name varchar(255), id_fun int, str_path varchar(1024), data bytea, id_folder int);
CREATE TABLE IF NOT EXISTS rest_folder (id_folder int PRIMARY KEY, id_parent int, str_label varchar(255));
CREATE TABLE IF NOT EXISTS styles      (name varchar(255) PRIMARY KEY, css text);
CREATE TABLE IF NOT EXISTS tasks       (id_task int PRIMARY KEY, str_name varchar(255), task_action int, id_attr int, is_enabled boolean,
                          is_repeated int, time_start bigint, time_end bigint, time_interval bigint,
                          process_run_date_time bigint, last_run_date_time bigint, groups text);
CREATE TABLE IF NOT EXISTS events       (id_event int PRIMARY KEY, data bytea);
CREATE TABLE IF NOT EXISTS events_types (id_event int, id_type int, event_mode int);
CREATE TABLE IF NOT EXISTS events_attrs (id_event int, id_attr int);

-- BPMN
CREATE TABLE IF NOT EXISTS bpmn        (id_model int PRIMARY KEY, str_name varchar(255), bdata bytea, json bytea, png bytea, svg bytea,
                          is_active boolean DEFAULT false);
CREATE TABLE IF NOT EXISTS bpmn_rights (id_model int, id_group bigint, is_run boolean DEFAULT false, is_build boolean DEFAULT false,
                          PRIMARY KEY (id_model, id_group));
CREATE TABLE IF NOT EXISTS bpmn_run    (guid varchar(64) PRIMARY KEY, id_user bigint, bdata bytea,
                          is_active boolean DEFAULT false, is_debug boolean DEFAULT false);
CREATE TABLE IF NOT EXISTS bpmn_tasks  (id_task int PRIMARY KEY, id_user bigint, process_guid varchar(64), is_active boolean, id_model int,
                          priority int, due_date timestamp, start_date timestamp, finish_date timestamp,
                          form_key varchar(255), process_name varchar(255), start_user varchar(255),
                          task_guid varchar(255), task_name varchar(255), vars bytea);
CREATE TABLE IF NOT EXISTS bpmn_timers (id_timer int PRIMARY KEY, id_task int, process_guid varchar(64), timedata bigint, timer_guid varchar(255));
