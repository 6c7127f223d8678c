-- Definition database version 1 (db/SQLDataModel's schema), built into an SQLite file by the web service stand-in
-- when it starts and served by getDBFile. Variant 0 is the vehicle itself; variant 1 is the ECM of assembly 68000001AA.
CREATE TABLE info(key TEXT PRIMARY KEY, value TEXT);
INSERT INTO info VALUES ('build', '1');

CREATE TABLE assemblies(id INTEGER PRIMARY KEY, ecu_code TEXT, assembly TEXT, base_variant INTEGER, ecu_variant INTEGER, latest INTEGER, package_id INTEGER);
INSERT INTO assemblies VALUES (1, 'ECM', '68000001AA', 1, 1, 1, -1);

CREATE TABLE assembly_dids(assembly_id INTEGER, did TEXT, value TEXT, hardware INTEGER);
INSERT INTO assembly_dids VALUES (1, 'F191', '68000002AA', 1);

CREATE TABLE assembly_parts(assembly_id INTEGER, part_type INTEGER, pid TEXT, name TEXT, part_number TEXT);
INSERT INTO assembly_parts VALUES (1, 1, 'F191', 'Hardware', '68000002AA');
INSERT INTO assembly_parts VALUES (1, 2, 'F112', 'Assembly', '68000001AA');
INSERT INTO assembly_parts VALUES (1, 3, 'F188', 'Software', '68000003AA');

CREATE TABLE ecu_values(id INTEGER PRIMARY KEY, ecu_variant INTEGER, kind INTEGER, position INTEGER, name TEXT, unit TEXT, group_name TEXT, min_value INTEGER, max_value INTEGER, decimals INTEGER, bit_shift INTEGER, bit_mask INTEGER, length INTEGER, flags INTEGER);
-- the ECM variant: live values (kind 0), an IO control (kind 1), a CCF value (kind 2)
INSERT INTO ecu_values VALUES (1, 1, 0, 10, 'Throttle position', '%', 'Engine', 0, 100, 0, 0, 255, 1, 0);
INSERT INTO ecu_values VALUES (2, 1, 0, 11, 'Intake air temperature', 'C', 'Engine', -40, 215, 0, 0, 255, 1, 1);
INSERT INTO ecu_values VALUES (3, 1, 1, 12, 'Fuel pump', '', '', 0, 1, 0, 0, 1, 1, 0);
INSERT INTO ecu_values VALUES (4, 1, 2, 13, 'Idle speed offset', 'RPM', '', 0, 200, 0, 0, 255, 1, 0);
-- the vehicle's own CCF (variant 0)
INSERT INTO ecu_values VALUES (5, 0, 2, 20, 'Country', '', '', 0, 1, 0, 0, 3, 1, 0);
INSERT INTO ecu_values VALUES (6, 0, 2, 21, 'Daytime running lights', '', '', 0, 4, 0, 2, 4, 1, 0);

CREATE TABLE value_states(value_id INTEGER, min_value INTEGER, max_value INTEGER, name TEXT);
INSERT INTO value_states VALUES (3, 0, 0, 'Off');
INSERT INTO value_states VALUES (3, 1, 1, 'On');
INSERT INTO value_states VALUES (4, 0, 0, '0 RPM');
INSERT INTO value_states VALUES (4, 100, 100, '100 RPM');
INSERT INTO value_states VALUES (4, 200, 200, '200 RPM');
INSERT INTO value_states VALUES (5, 0, 0, 'Canada');
INSERT INTO value_states VALUES (5, 1, 1, 'United States');
INSERT INTO value_states VALUES (6, 0, 0, 'Off');
INSERT INTO value_states VALUES (6, 4, 4, 'On');

CREATE TABLE routines(ecu_variant INTEGER, routine_id INTEGER, title TEXT, type TEXT, category TEXT, routine_tool_id INTEGER, routine_call_id INTEGER, security_type INTEGER, session_level INTEGER, param INTEGER, platform TEXT);
-- vehicle routines (variant 0, every platform) and a routine of the ECM variant
INSERT INTO routines VALUES (0, 1, 'Reset the adaptations', 'simple', 'Test', 1, 0, 0, 3, 0, '');
INSERT INTO routines VALUES (0, 2, 'Calibrate the throttle', 'complex_call', 'Calib', 0, 4, 1, 3, 0, '');
INSERT INTO routines VALUES (1, 1, 'Reset the adaptations', 'simple', 'Test', 1, 0, 0, 3, 0, '');

CREATE TABLE security_keys(ecu_variant INTEGER, level TEXT, key INTEGER);
