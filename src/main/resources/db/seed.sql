-- Start rows the code expects (after schema.sql). Safe to run again: existing rows are kept.
-- seq_params: 0,1 last node creation time and 2 last log time (Windows time, DMUtils.timeWinNow),
-- 3 configuration id sequence (ConfSql.seqConfInt), 4 main id sequence (ConnectItem.nextSeq).
INSERT INTO seq_params(id, dlong) VALUES (0, 0), (1, 0), (2, 0), (3, 1000), (4, 1000)
  ON CONFLICT DO NOTHING;

-- group 1: members are administrators (the name matters to AccordanceDlg); group 2: default group
INSERT INTO groups(id_group, str_name, n_right) VALUES (1, 'Administrators', 1), (2, 'Users', 56)
  ON CONFLICT DO NOTHING;

-- user 1 'administrator', password 'admin': bin_password = DMUtils.md5Pwd("admin") (MD5 of UTF-16LE);
-- user 2 'guest' is the second built-in account, without a password until one is set
INSERT INTO users(id_user, str_login, full_name, b_disabled, active_directory, when_created, when_changed, bin_password)
  VALUES (1, 'administrator', 'Administrator', false, false, now(), now(), '\x19a2854144b63a8f7617a6f225019b12'),
         (2, 'guest', 'Guest', false, false, now(), now(), NULL)
  ON CONFLICT DO NOTHING;
INSERT INTO user_group(id_user, id_group) VALUES (1, 1), (2, 2) ON CONFLICT DO NOTHING;
INSERT INTO user_config(id_user) VALUES (1), (2) ON CONFLICT DO NOTHING;

-- type 0 of the root and the trash (no files), with its tree icon (a 16x16 PNG, also given to a type 0 that has
-- none); node 0 = root, node 1 = trash, both at the top level
INSERT INTO itemtypes(id, str_name, n_order, file_type, icon) VALUES (0, 'Folder', 0, -1, decode('89504e470d0a1a0a0000000d49484452000000100000001008060000001ff3ff610000003349444154785e63601814e0fa6cadffd830ba3a9c005d23c9066ca895f94f0e4631e0cb413f92f0a801c3d3007230dc80010500f976a474fbb4c1130000000049454e44ae426082', 'hex'))
  ON CONFLICT (id) DO UPDATE SET icon = EXCLUDED.icon WHERE itemtypes.icon IS NULL;
INSERT INTO node(id_node, str_label, id_parent, id_itemtype, date_create, date_last, id_user)
  VALUES (0, 'Root', NULL, 0, now(), now(), 1), (1, 'Trash', NULL, 0, now(), now(), 1)
  ON CONFLICT DO NOTHING;

-- non-administrators need a right on node 0: group 2 gets VISIBLE | CARD_VIEW | FILE_VIEW
INSERT INTO node_group(id_node, id_group, n_rights) VALUES (0, 2, 802816) ON CONFLICT DO NOTHING;

-- menu rows that the configurator updates in place: 2 admin menu, 3 user menu (+ admin limit), 4 toolbar
INSERT INTO options(id) VALUES (2), (3), (4) ON CONFLICT DO NOTHING;
