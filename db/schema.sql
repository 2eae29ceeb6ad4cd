-- Schema of the Security background engine: the tables its programs read and write.
-- Load it into an empty database: mysql -h127.0.0.1 -usecurity -psecurity security < db/schema.sql
-- Per-system tables (`..._<system>_<client>`, lower case) are made by the SAP loader or by the
-- programs themselves; where a program only reads one, its definition is given for an example.

-- Core: the task and mail queues the web front end fills.
CREATE TABLE IF NOT EXISTS queue_task (
  `id` INT NOT NULL AUTO_INCREMENT,
  `type` INT NOT NULL,
  `user` VARCHAR(255) NOT NULL DEFAULT '',
  `system` VARCHAR(10) NOT NULL DEFAULT '',
  `client` VARCHAR(10) NOT NULL DEFAULT '',
  `params` MEDIUMTEXT,
  `attributes` MEDIUMTEXT,
  `status` INT NOT NULL DEFAULT 0,
  `start` DATETIME NULL,
  `end` DATETIME NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS queue_email (
  `id` INT NOT NULL AUTO_INCREMENT,
  `from` VARCHAR(255) NOT NULL,
  `to` TEXT NOT NULL,
  `cc` TEXT,
  `bcc` TEXT,
  `subject` VARCHAR(998) NOT NULL DEFAULT '',
  `message` MEDIUMTEXT,
  `timestamp` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Texts of the role-journal attribute choices that um_role_attributes assigns to roles.
CREATE TABLE IF NOT EXISTS um_role_attribute_choice (
  `id` INT NOT NULL AUTO_INCREMENT,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(10) NOT NULL,
  `text` VARCHAR(255) NOT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- Tables of the AC analysis engine (ac.analysis, ac.risk) and of what it reads through
-- cn.SapUser, cn.Role, cn.SapStarLicense and cn.TaskParameters (getUserIdsFromParams, getRoleIds).
-- Columns as the SQL of the code uses them; where several programs read a table, the union of
-- their columns.

-- ---------------------------------------------------------------------------------------------
-- Users and roles (SAP data loaded per system and client)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `um_user` (
  `id` int NOT NULL AUTO_INCREMENT,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `user` varchar(40) NOT NULL,
  `ref_user` varchar(40) DEFAULT NULL,
  `first_name` varchar(100) DEFAULT NULL,
  `last_name` varchar(100) DEFAULT NULL,
  `mail` varchar(241) DEFAULT NULL,
  `user_group` varchar(40) DEFAULT NULL,
  `type` varchar(1) DEFAULT NULL,
  `license_type` varchar(10) DEFAULT NULL,
  `locked` varchar(1) DEFAULT NULL,
  `valid_from` date DEFAULT NULL,
  `valid_to` date DEFAULT NULL,
  `um_delete` tinyint NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `system_client_user` (`system`, `client`, `user`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `um_role` (
  `id` int NOT NULL AUTO_INCREMENT,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `role` varchar(100) NOT NULL,
  `type` varchar(1) NOT NULL DEFAULT 'S',
  `description` varchar(255) DEFAULT NULL,
  `parent_role` varchar(100) DEFAULT NULL,
  `star_category_step` int NOT NULL DEFAULT 0,
  `license_category_id` int DEFAULT NULL,
  `dash_ignore_tcodes` tinyint NOT NULL DEFAULT 0,
  `um_delete` tinyint NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `system_client_role` (`system`, `client`, `role`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `um_user_role` (
  `user_id` int NOT NULL,
  `role_id` int NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `direct` tinyint NOT NULL DEFAULT 1,
  `um_delete` tinyint NOT NULL DEFAULT 0,
  PRIMARY KEY (`user_id`, `role_id`),
  KEY `role_id` (`role_id`),
  KEY `system_client` (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Children (single) of composite roles.
CREATE TABLE IF NOT EXISTS `um_role_comp` (
  `composite` int NOT NULL,
  `single` int NOT NULL,
  `um_delete` tinyint NOT NULL DEFAULT 0,
  PRIMARY KEY (`composite`, `single`),
  KEY `single` (`single`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Authorization values of single roles; one `auth` holds the fields of one object.
CREATE TABLE IF NOT EXISTS `um_role_auth` (
  `id` int NOT NULL AUTO_INCREMENT,
  `role_id` int NOT NULL,
  `auth` varchar(12) NOT NULL,
  `object` varchar(10) NOT NULL,
  `field` varchar(10) NOT NULL,
  `low` varchar(255) DEFAULT NULL,
  `high` varchar(255) NOT NULL DEFAULT '',
  `transferred` tinyint NOT NULL DEFAULT 0,
  `um_delete` tinyint NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `role_id` (`role_id`, `auth`),
  KEY `object_field` (`object`, `field`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Organizational level values ($variable = low-high). AnalysisRole reads varbl, low and high
-- unqualified over um_role_org_lvl JOIN org_lvl, so only org_lvl has those columns.
CREATE TABLE IF NOT EXISTS `org_lvl` (
  `id` int NOT NULL AUTO_INCREMENT,
  `varbl` varchar(40) NOT NULL,
  `low` varchar(255) NOT NULL DEFAULT '',
  `high` varchar(255) NOT NULL DEFAULT '',
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `um_role_org_lvl` (
  `role_id` int NOT NULL,
  `org_lvl_id` int NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `um_delete` tinyint NOT NULL DEFAULT 0,
  PRIMARY KEY (`role_id`, `org_lvl_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- cn.Role (role journal attributes).
CREATE TABLE IF NOT EXISTS `um_role_attributes` (
  `role_id` int NOT NULL,
  `attribute_choice_id` int NOT NULL,
  PRIMARY KEY (`role_id`, `attribute_choice_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- cn.SapUser: texts of license types.
CREATE TABLE IF NOT EXISTS `um_license_text` (
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `type` varchar(10) NOT NULL,
  `text` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`system`, `client`, `type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- cn.SapStarLicense (AnalysisRole.getSapStarLicense in the AC report).
CREATE TABLE IF NOT EXISTS `um_starfile_cat` (
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `step` int NOT NULL,
  `rule` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`system`, `client`, `step`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `um_tcode` (
  `id` int NOT NULL AUTO_INCREMENT,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `tcode` varchar(40) NOT NULL,
  `description` varchar(255) DEFAULT NULL,
  `nonexistent` char(1) NOT NULL DEFAULT '',
  `um_delete` tinyint NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `system_client_tcode` (`system`, `client`, `tcode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Descriptions of S_START and S_SERVICE values (RiskOutputHelper).
CREATE TABLE IF NOT EXISTS `um_start` (
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `start` varchar(255) NOT NULL,
  `description` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`system`, `client`, `start`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `um_service` (
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `service` varchar(255) NOT NULL,
  `description` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`system`, `client`, `service`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- Authorization objects and fields (filled by um.dashboard.TransferAuthObjectsAndFields)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `sod_auth_field` (
  `id` int NOT NULL AUTO_INCREMENT,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `field` varchar(10) NOT NULL,
  `text` varchar(255) DEFAULT NULL,
  `deleted` tinyint NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `system_client_field` (`system`, `client`, `field`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `sod_auth_object` (
  `id` int NOT NULL AUTO_INCREMENT,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `class_id` int DEFAULT NULL,
  `object` varchar(10) NOT NULL,
  `text` varchar(255) DEFAULT NULL,
  `field1_id` int DEFAULT NULL,
  `field2_id` int DEFAULT NULL,
  `field3_id` int DEFAULT NULL,
  `field4_id` int DEFAULT NULL,
  `field5_id` int DEFAULT NULL,
  `field6_id` int DEFAULT NULL,
  `field7_id` int DEFAULT NULL,
  `field8_id` int DEFAULT NULL,
  `field9_id` int DEFAULT NULL,
  `field10_id` int DEFAULT NULL,
  `deleted` tinyint NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `system_client_object` (`system`, `client`, `object`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Org level fields (ac.analysis.OrgLevel): analysis = monitored, include_empty = kept when empty.
CREATE TABLE IF NOT EXISTS `sod_analysis_varbl` (
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `field_id` int NOT NULL,
  `include_empty` tinyint NOT NULL DEFAULT 0,
  `analysis` tinyint NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`, `field_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- Risks (ac.risk)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `sod_group` (
  `id` int NOT NULL AUTO_INCREMENT,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `name` varchar(255) NOT NULL,
  `rule_type` varchar(20) DEFAULT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- rule_type: crit_role, sod_role2, crit_tcode, sod_func; status 'Active' is analysed.
CREATE TABLE IF NOT EXISTS `sod_rule` (
  `id` int NOT NULL AUTO_INCREMENT,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `name` varchar(255) NOT NULL,
  `signature` varchar(40) DEFAULT NULL,
  `group_id` int DEFAULT NULL,
  `rule_type` varchar(20) NOT NULL,
  `mitigation` text DEFAULT NULL,
  `description` text DEFAULT NULL,
  `risk_level` varchar(20) DEFAULT NULL,
  `warning_id` int NOT NULL DEFAULT 0,
  `text_response_id` int NOT NULL DEFAULT 0,
  `approver_id` int NOT NULL DEFAULT 0,
  `approver_minimum` int NOT NULL DEFAULT 0,
  `origin` varchar(40) DEFAULT NULL,
  `status` varchar(20) NOT NULL DEFAULT 'Active',
  `workflow_autostart` tinyint NOT NULL DEFAULT 0,
  `workflow_frequency` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `system_client` (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `sod_risk_approver` (
  `risk_id` int NOT NULL,
  `approver_id` int NOT NULL,
  PRIMARY KEY (`risk_id`, `approver_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `sod_approvers` (
  `id` int NOT NULL AUTO_INCREMENT,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `user` varchar(40) DEFAULT NULL,
  `approver` varchar(255) DEFAULT NULL,
  `email` varchar(241) DEFAULT NULL,
  `substitute` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `sod_approved_user` (
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `username` varchar(40) NOT NULL,
  `risk_id` int NOT NULL,
  PRIMARY KEY (`system`, `client`, `username`, `risk_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `sod_text_responses` (
  `id` int NOT NULL AUTO_INCREMENT,
  `text_response` text DEFAULT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- crit_role: the critical roles of a risk.
CREATE TABLE IF NOT EXISTS `sod_crit_role` (
  `rule_id` int NOT NULL,
  `role_id` int NOT NULL,
  PRIMARY KEY (`rule_id`, `role_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- sod_role2: roles in numbered lists; a user holding a role of every list violates the risk.
CREATE TABLE IF NOT EXISTS `sod_role` (
  `rule_id` int NOT NULL,
  `list` int NOT NULL,
  `role_id` int NOT NULL,
  PRIMARY KEY (`rule_id`, `list`, `role_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- crit_tcode: the critical transactions (um_tcode) of a risk.
CREATE TABLE IF NOT EXISTS `sod_crit_tcode` (
  `rule_id` int NOT NULL,
  `tcode_id` int NOT NULL,
  PRIMARY KEY (`rule_id`, `tcode_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- sod_func: risk -> functionalities -> activities -> authorization values.
CREATE TABLE IF NOT EXISTS `sod_sod_func_func` (
  `risk_id` int NOT NULL,
  `sod_func_id` int NOT NULL,
  PRIMARY KEY (`risk_id`, `sod_func_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `sod_functionalities` (
  `id` int NOT NULL AUTO_INCREMENT,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `name` varchar(255) NOT NULL,
  `description` text DEFAULT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `sod_activities` (
  `id` int NOT NULL AUTO_INCREMENT,
  `func_id` int NOT NULL,
  PRIMARY KEY (`id`),
  KEY `func_id` (`func_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- field_number n is the object's field{n}_id in sod_auth_object.
CREATE TABLE IF NOT EXISTS `sod_activity_fieldvalues` (
  `id` int NOT NULL AUTO_INCREMENT,
  `act_id` int NOT NULL,
  `object_id` int NOT NULL,
  `field_number` int NOT NULL,
  `val_low` varchar(255) DEFAULT NULL,
  `val_high` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `act_id` (`act_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Tables of the UM reports (um/report, um/*.java, cn.SapUser/Role/Tcode/SapStarLicense, um.LicenseCategory),
-- of APM (apm.report, apm.notification) and of the internal controls (ic).
-- Columns as the SQL in the code uses them. um_user, um_role, um_user_role and the other SAP
-- tables that the UM reports read too are in the engine part above.
-- Collation utf8mb4_unicode_ci as above: the usage tables are joined with um_user on `user`.

-- ---------------------------------------------------------------------------------------------
-- User management
-- ---------------------------------------------------------------------------------------------

-- RTR inserts ... ON DUPLICATE KEY UPDATE: one row per role and tcode.
CREATE TABLE IF NOT EXISTS `um_role_tcode` (
  `role_id` INT NOT NULL,
  `tcode_id` INT NOT NULL,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `delete_flag` TINYINT NOT NULL DEFAULT 0,
  `um_delete` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`role_id`, `tcode_id`),
  KEY `system_client` (`system`, `client`),
  KEY `tcode_id` (`tcode_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Read by um.report.SapStar; filled by um.dashboard.Dashboard_SapStar (INSERT ... ON DUPLICATE KEY UPDATE).
CREATE TABLE IF NOT EXISTS `um_dash_star_user` (
  `user_id` INT NOT NULL,
  `step` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`user_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `um_usage_type` (
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `type` VARCHAR(10) NOT NULL,
  `description` VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (`system`, `client`, `type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- An empty transaction, program or type matches any value (um.UsageMapping).
CREATE TABLE IF NOT EXISTS `um_usage_mapping` (
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `transaction` VARCHAR(40) NOT NULL DEFAULT '',
  `program` VARCHAR(40) NOT NULL DEFAULT '',
  `type` VARCHAR(10) NOT NULL DEFAULT '',
  `mapped_transaction` VARCHAR(40) DEFAULT NULL,
  `mapped_program` VARCHAR(40) DEFAULT NULL,
  `mapped_type` VARCHAR(10) DEFAULT NULL,
  PRIMARY KEY (`system`, `client`, `transaction`, `program`, `type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `license_category` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `category` VARCHAR(80) NOT NULL,
  `cost` INT NOT NULL DEFAULT 0,
  `dash_incl` TINYINT NOT NULL DEFAULT 1,
  `dash_abbr` VARCHAR(20) NOT NULL DEFAULT '',
  `license_map_su01` VARCHAR(10) NOT NULL DEFAULT '', -- um_user.license_type
  `license_category_consolidated_id` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `system_client` (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- Per-system usage tables, made by the SAP loader for each system and client (lower case names,
-- e.g. system DEV client 100). Example definitions, not created by this schema:
-- ---------------------------------------------------------------------------------------------
-- CREATE TABLE IF NOT EXISTS `um_usage_dev_100` (
--   `user` VARCHAR(40) NOT NULL,
--   `tcode` VARCHAR(40) NOT NULL,
--   `date` DATE NOT NULL,
--   `type` VARCHAR(10) NOT NULL DEFAULT '',
--   `program` VARCHAR(40) NOT NULL DEFAULT '',
--   KEY `date` (`date`),
--   KEY `user_tcode` (`user`, `tcode`)
-- ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;
--
-- CREATE TABLE IF NOT EXISTS `um_usage_fiori_dev_100` (
--   `username` VARCHAR(40) NOT NULL,
--   `system` VARCHAR(10) NOT NULL,
--   `client` VARCHAR(3) NOT NULL,
--   `fioriref` VARCHAR(255) DEFAULT NULL,
--   `fiorilink` VARCHAR(1024) DEFAULT NULL,
--   `timestamp` DATETIME NOT NULL,
--   KEY `username` (`username`),
--   KEY `timestamp` (`timestamp`)
-- ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- APM: issues (cehior_auth_*), their events and notifications, test projects
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `cehior_auth_header` (
  `unikid` VARCHAR(40) NOT NULL,
  `serial_no` VARCHAR(20) DEFAULT NULL,
  `source` VARCHAR(20) NOT NULL DEFAULT 'original', -- reports read 'original' and 'crm'
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `user` VARCHAR(40) DEFAULT NULL,
  `fornavn` VARCHAR(80) DEFAULT NULL,
  `efternavn` VARCHAR(80) DEFAULT NULL,
  `titel` VARCHAR(255) DEFAULT NULL,
  `class` VARCHAR(40) DEFAULT NULL,
  `tcode` VARCHAR(40) DEFAULT NULL,
  `description` TEXT DEFAULT NULL,
  `dato` CHAR(8) DEFAULT NULL,               -- YYYYMMDD
  `tid` CHAR(6) DEFAULT NULL,                -- HHMMSS
  `status` VARCHAR(20) DEFAULT NULL,         -- new, analyze, solved, rejected, in_test
  `responsible` VARCHAR(40) DEFAULT NULL,    -- cehior_auth_resp.responsible
  `container` VARCHAR(40) DEFAULT NULL,
  `testcase` VARCHAR(40) DEFAULT NULL,
  `testcasestep` VARCHAR(40) DEFAULT NULL,
  `trin` VARCHAR(40) DEFAULT NULL,
  `extissueno` VARCHAR(40) DEFAULT NULL,
  `master` VARCHAR(40) DEFAULT NULL,
  `proj_name` VARCHAR(40) DEFAULT NULL,
  PRIMARY KEY (`unikid`),
  KEY `system_client` (`system`, `client`),
  KEY `proj_name` (`proj_name`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `cehior_auth_obj_value` (
  `unikid` VARCHAR(40) NOT NULL,
  `object` VARCHAR(10) NOT NULL,
  `felt` VARCHAR(10) NOT NULL,
  `value` VARCHAR(255) DEFAULT NULL,
  KEY `unikid` (`unikid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `cehior_auth_su53` (
  `unikid` VARCHAR(40) NOT NULL,
  `text` TEXT DEFAULT NULL,
  KEY `unikid` (`unikid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `cehior_auth_resp` (
  `responsible` VARCHAR(40) NOT NULL,
  `email` VARCHAR(241) DEFAULT NULL,
  `description` VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (`responsible`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `cehior_auth_proj_header` (
  `proj_name` VARCHAR(40) NOT NULL,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `start_date` DATE DEFAULT NULL,
  `end_date` DATE DEFAULT NULL,
  PRIMARY KEY (`proj_name`, `system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Roles to test in a project (no bruger/tcode/test_stat/hits here: report 1 names them unqualified).
CREATE TABLE IF NOT EXISTS `cehior_auth_proj_test_roller` (
  `proj_name` VARCHAR(40) NOT NULL,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `user` VARCHAR(40) NOT NULL,
  `rolle` VARCHAR(30) NOT NULL,
  PRIMARY KEY (`proj_name`, `system`, `client`, `user`, `rolle`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `cehior_auth_proj_roller_tcode` (
  `proj_name` VARCHAR(40) NOT NULL,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `rolle` VARCHAR(30) NOT NULL,
  `tcode` VARCHAR(40) NOT NULL,
  `test` CHAR(1) NOT NULL DEFAULT '',         -- 'X': to be tested
  PRIMARY KEY (`proj_name`, `system`, `client`, `rolle`, `tcode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Test progress per user, role and tcode (no datetime here: report 1 names it unqualified).
CREATE TABLE IF NOT EXISTS `cehior_auth_proj_test_rolle_use` (
  `proj_name` VARCHAR(40) NOT NULL,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `bruger` VARCHAR(40) NOT NULL,
  `rolle` VARCHAR(30) NOT NULL,
  `tcode` VARCHAR(40) NOT NULL,
  `test_stat` VARCHAR(20) DEFAULT NULL,      -- accepted, notaccepted
  `hits` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`proj_name`, `system`, `client`, `bruger`, `rolle`, `tcode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `cehior_auth_proj_test_user` (
  `proj_name` VARCHAR(40) NOT NULL,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `test_user` VARCHAR(40) NOT NULL,
  `first_name` VARCHAR(80) DEFAULT NULL,
  `last_name` VARCHAR(80) DEFAULT NULL,
  `pw` VARCHAR(40) DEFAULT NULL,
  PRIMARY KEY (`proj_name`, `system`, `client`, `test_user`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Traced tcode executions of test projects (apm.report.Report, report 1).
CREATE TABLE IF NOT EXISTS `trace_tcodes_header` (
  `project` VARCHAR(40) NOT NULL,
  `user` VARCHAR(40) NOT NULL,
  `tcode` VARCHAR(40) NOT NULL,
  `datetime` DATETIME NOT NULL,
  KEY `project_user_tcode` (`project`, `user`, `tcode`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- event_type: 1 create, 2 confirm, 3 status, 4 responsible, 5 comment, 6-10 tasks and links (apm.notification.IssueEvent)
CREATE TABLE IF NOT EXISTS `issue_event` (
  `id` BIGINT NOT NULL AUTO_INCREMENT,
  `issue_id` VARCHAR(40) NOT NULL,           -- cehior_auth_header.unikid
  `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `user` VARCHAR(40) DEFAULT NULL,
  `system` VARCHAR(10) DEFAULT NULL,
  `client` VARCHAR(3) DEFAULT NULL,
  `event_type` INT NOT NULL,
  PRIMARY KEY (`id`),
  KEY `issue_id` (`issue_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- No timestamp column: the reports' comment subquery orders by issue_event.timestamp unqualified.
CREATE TABLE IF NOT EXISTS `issue_comment` (
  `issue_event_id` BIGINT NOT NULL,
  `comment` TEXT DEFAULT NULL,
  PRIMARY KEY (`issue_event_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- IssueEvent.getStatusText reads the first column of SELECT *: the status comes first.
CREATE TABLE IF NOT EXISTS `issue_status` (
  `status` VARCHAR(40) NOT NULL,
  `issue_event_id` BIGINT NOT NULL,
  PRIMARY KEY (`issue_event_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `queue_issue_notification` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `issue_guid` VARCHAR(40) NOT NULL,         -- cehior_auth_header.unikid
  `issue_event_id` BIGINT NOT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- toList: comma separated addresses.
CREATE TABLE IF NOT EXISTS `config_issue_notification` (
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `from` VARCHAR(241) DEFAULT NULL,
  `toList` TEXT DEFAULT NULL,
  `active` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- Internal controls
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `settings_ic` (
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `notification_language` VARCHAR(2) DEFAULT NULL,
  `notification_sender_mail` VARCHAR(241) DEFAULT NULL,
  `notification_overdue_frequency` INT NOT NULL DEFAULT 1, -- cn.Frequency code 1..6
  `mail_on_response` TINYINT NOT NULL DEFAULT 0,
  `mail_to_executer` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `ic_group` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `name` VARCHAR(255) NOT NULL,
  `description` TEXT DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `system_client` (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `ic_system_location` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `text` VARCHAR(255) NOT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Approvers, executers and mitigators of controls and checks.
CREATE TABLE IF NOT EXISTS `ic_approvers` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `user` VARCHAR(40) DEFAULT NULL,           -- SAP user; its um_user.mail is used when email is empty
  `approver` VARCHAR(255) DEFAULT NULL,      -- display name
  `email` VARCHAR(241) DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `system_client` (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- No system/client columns: ic.Control reads them from ic_group next to ic_control.*.
CREATE TABLE IF NOT EXISTS `ic_control` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `group` INT NOT NULL,                      -- ic_group.id
  `name` VARCHAR(255) DEFAULT NULL,
  `origin` VARCHAR(255) DEFAULT NULL,
  `system_location_id` INT DEFAULT NULL,
  `dependencies` TEXT DEFAULT NULL,
  `reference_to_risk` TEXT DEFAULT NULL,
  `criticality` INT NOT NULL DEFAULT 0,
  `days` INT NOT NULL DEFAULT 0,             -- due date = creation + days
  `frequency` INT NOT NULL DEFAULT 3,        -- cn.Frequency code
  `start_date` DATE NOT NULL,
  `mitigation_purpose` TEXT DEFAULT NULL,
  `mitigation_description` TEXT DEFAULT NULL,
  `mitigation_execution` TEXT DEFAULT NULL,
  `mitigation_parameters` TEXT DEFAULT NULL,
  `mitigation_documentation` TEXT DEFAULT NULL,
  `mitigation_reaction` TEXT DEFAULT NULL,
  `gdpr_active` TINYINT NOT NULL DEFAULT 0,
  `gdpr_text` TEXT DEFAULT NULL,
  `approval_not_required` TINYINT NOT NULL DEFAULT 0,
  `send_mail` TINYINT NOT NULL DEFAULT 0,
  `active` TINYINT NOT NULL DEFAULT 0,
  `derived` TINYINT NOT NULL DEFAULT 0,      -- one check per active area
  `ac_risk` INT NOT NULL DEFAULT 0,          -- sod_rule.id
  `ac_auto_report` TINYINT NOT NULL DEFAULT 0,
  `created_by` VARCHAR(40) DEFAULT NULL,
  `created` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `group` (`group`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `ic_area` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `name` VARCHAR(255) NOT NULL,
  `description` TEXT DEFAULT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `ic_control_area` (
  `control_id` INT NOT NULL,
  `area_id` INT NOT NULL,
  `active` TINYINT NOT NULL DEFAULT 1,
  PRIMARY KEY (`control_id`, `area_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `ic_area_extrainformation` (
  `control_id` INT NOT NULL,
  `area_id` INT NOT NULL,
  `system_location_id` INT DEFAULT NULL,
  `information` TEXT DEFAULT NULL,
  PRIMARY KEY (`control_id`, `area_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- area_id 0: assigned to the control itself.
CREATE TABLE IF NOT EXISTS `ic_control_executer` (
  `control_id` INT NOT NULL,
  `area_id` INT NOT NULL DEFAULT 0,
  `approver_id` INT NOT NULL,
  PRIMARY KEY (`control_id`, `area_id`, `approver_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `ic_control_approver` (
  `control_id` INT NOT NULL,
  `area_id` INT NOT NULL DEFAULT 0,
  `approver_id` INT NOT NULL,
  PRIMARY KEY (`control_id`, `area_id`, `approver_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `ic_control_mitigator` (
  `control_id` INT NOT NULL,
  `area_id` INT NOT NULL DEFAULT 0,
  `approver_id` INT NOT NULL,
  PRIMARY KEY (`control_id`, `area_id`, `approver_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- A check is one scheduled run of a control, with the control's fields copied.
-- status: 0 new, 1 submitted, 2 rejected, 3 returned, 4 parked, 5 approved, 7 canceled, 8 compliance check, 9 compliance checked
CREATE TABLE IF NOT EXISTS `ic_check` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `control_id` INT NOT NULL,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `created_by` VARCHAR(40) DEFAULT NULL,
  `group_name` VARCHAR(255) DEFAULT NULL,
  `group_description` TEXT DEFAULT NULL,
  `system_location_text` VARCHAR(255) DEFAULT NULL,
  `dependencies` TEXT DEFAULT NULL,
  `name` VARCHAR(255) DEFAULT NULL,
  `reference_to_risk` TEXT DEFAULT NULL,
  `days` INT NOT NULL DEFAULT 0,
  `mitigation_purpose` TEXT DEFAULT NULL,
  `mitigation_description` TEXT DEFAULT NULL,
  `mitigation_execution` TEXT DEFAULT NULL,
  `mitigation_parameters` TEXT DEFAULT NULL,
  `mitigation_documentation` TEXT DEFAULT NULL,
  `mitigation_reaction` TEXT DEFAULT NULL,
  `frequency` INT NOT NULL DEFAULT 3,
  `criticality` INT NOT NULL DEFAULT 0,
  `start_date` DATE DEFAULT NULL,
  `gdpr_active` TINYINT NOT NULL DEFAULT 0,
  `gdpr_text` TEXT DEFAULT NULL,
  `approval_not_required` TINYINT NOT NULL DEFAULT 0,
  `send_mail` TINYINT NOT NULL DEFAULT 0,
  `active` TINYINT NOT NULL DEFAULT 0,
  `derived` TINYINT NOT NULL DEFAULT 0,
  `due_date` DATE DEFAULT NULL,
  `status` INT NOT NULL DEFAULT 0,
  `mailed` TINYINT NOT NULL DEFAULT 0,
  `positive` TINYINT NOT NULL DEFAULT 0,     -- finding
  `ac_risk` INT NOT NULL DEFAULT 0,
  `ac_auto_report` TINYINT NOT NULL DEFAULT 0,
  `area_id` INT DEFAULT NULL,
  `area_name` VARCHAR(255) DEFAULT NULL,
  `area_description` TEXT DEFAULT NULL,
  `area_extra_information` TEXT DEFAULT NULL,
  `created` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `control_id` (`control_id`),
  KEY `system_client` (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `ic_check_executers` (
  `check_id` INT NOT NULL,
  `approver_id` INT NOT NULL,
  PRIMARY KEY (`check_id`, `approver_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `ic_check_approvers` (
  `check_id` INT NOT NULL,
  `approver_id` INT NOT NULL,
  PRIMARY KEY (`check_id`, `approver_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `ic_check_mitigator` (
  `check_id` INT NOT NULL,
  `approver_id` INT NOT NULL,
  PRIMARY KEY (`check_id`, `approver_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Last overdue mailing per system / client (INSERT ... ON DUPLICATE KEY UPDATE).
CREATE TABLE IF NOT EXISTS `ic_overdue_check` (
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `timestamp` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- user_role 2: the response comes from the system (ic.AutoReport).
CREATE TABLE IF NOT EXISTS `ic_response` (
  `id` INT NOT NULL AUTO_INCREMENT,
  `check_id` INT NOT NULL,
  `user` VARCHAR(40) DEFAULT NULL,
  `user_role` INT NOT NULL DEFAULT 0,
  `comment` TEXT DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `check_id` (`check_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- file: the file's content in base64.
CREATE TABLE IF NOT EXISTS `ic_response_file` (
  `response_id` INT NOT NULL,
  `comment` TEXT DEFAULT NULL,
  `file_name` VARCHAR(255) DEFAULT NULL,
  `file_type` VARCHAR(255) DEFAULT NULL,
  `file` LONGTEXT DEFAULT NULL,
  KEY `response_id` (`response_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Tables of the AC reports, dashboards and workflow notifications (ac.report, ac.dashboard,
-- ac.notification, ac.Workflow, ac.EmailReports). Columns as the SQL of the code uses them.
-- The engine tables they also read (sod_rule, sod_group, sod_approvers, sod_approved_user, ...)
-- are in the engine part above.

-- ---------------------------------------------------------------------------------------------
-- Settings
-- ---------------------------------------------------------------------------------------------

-- "AC Settings -> Nightly job" (ac.dashboard.DashboardUserSettings, DashboardRoleSettings):
-- whether the user compliance report, the role analysis and the role compliance report are made,
-- the report params (JSON of ac.report.tools.Settings keys, e.g. {"showRiskGroup":"X",
-- "excludeUsersLocked":"X","outputFormat":1}) and the languages the documents are made in.
-- Without a row all three are on, the params are empty and the fallback language is active.
CREATE TABLE IF NOT EXISTS `settings_sod_nightly` (
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `user_report` tinyint NOT NULL DEFAULT 1,
  `role_analysis` tinyint NOT NULL DEFAULT 1,
  `role_report` tinyint NOT NULL DEFAULT 1,
  `report_params` text DEFAULT NULL,
  `language_da` tinyint NOT NULL DEFAULT 0,
  `language_de` tinyint NOT NULL DEFAULT 0,
  `language_en` tinyint NOT NULL DEFAULT 0,
  `language_fr` tinyint NOT NULL DEFAULT 0,
  `language_tr` tinyint NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- AC workflow settings; the newest row (by `updated`) of a system and client counts.
-- workflow_notifications: nine '0'/'1' flags, see ac.notification.NotificationSettings.
CREATE TABLE IF NOT EXISTS `settings_sod` (
  `id` int NOT NULL AUTO_INCREMENT,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `updated` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  `workflow_notifications` varchar(20) NOT NULL DEFAULT '111111111',
  `workflow_notifications_email` varchar(255) DEFAULT NULL,
  `workflow_notifications_language` varchar(2) DEFAULT NULL,
  `approver_minimum` int NOT NULL DEFAULT 1,
  PRIMARY KEY (`id`),
  KEY `system_client` (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- Scheduled reports (ac.report.ScheduledReports, ac.EmailReports)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `queued_reports` (
  `id` int NOT NULL AUTO_INCREMENT,
  `report_id` int NOT NULL,
  `user` varchar(40) NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  PRIMARY KEY (`id`),
  KEY `system_client` (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- Workflows and preventive checks
-- ---------------------------------------------------------------------------------------------

-- marked_seen and assigned hold 'true' / 'false'; addrs_* are JSON arrays of addresses;
-- violation_id is the sod_legacy_<system>_<client> id of a legacy workflow.
CREATE TABLE IF NOT EXISTS `sod_workflow` (
  `handle` varchar(64) NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `admin` varchar(40) NOT NULL DEFAULT '',
  `status` varchar(20) NOT NULL DEFAULT 'pending',
  `marked_seen` varchar(5) NOT NULL DEFAULT 'false',
  `assigned` varchar(5) NOT NULL DEFAULT 'false',
  `addrs_users` text,
  `addrs_approvers` text,
  `addrs_admin` text,
  `approval_details` mediumtext,
  `violation_id` int DEFAULT NULL,
  `run` int NOT NULL DEFAULT 0,
  `first_approval` datetime DEFAULT NULL,
  `latest_approval` datetime DEFAULT NULL,
  `last_run_started` timestamp NULL DEFAULT NULL,
  `created` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`handle`),
  KEY `system_client` (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- action: 'approved', 'rejected' or 'cancelled'.
CREATE TABLE IF NOT EXISTS `sod_workflow_approval` (
  `id` int NOT NULL AUTO_INCREMENT,
  `handle` varchar(64) NOT NULL,
  `user` varchar(40) NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `action` varchar(20) NOT NULL,
  `comment` text,
  `timestamp` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (`id`),
  KEY `handle` (`handle`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Legacy workflows whose notification waits for the batch mail (ac.notification).
CREATE TABLE IF NOT EXISTS `sod_legacy_notification_que` (
  `id` int NOT NULL AUTO_INCREMENT,
  `handle` varchar(64) NOT NULL,
  `admin` varchar(40) NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  PRIMARY KEY (`id`),
  KEY `system_client` (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- One row per preventive check; action is e.g. 'workflow', assignments_json a JSON array of
-- {"user":{"username","system","client"},"new":true, ...}.
CREATE TABLE IF NOT EXISTS `sod_preventive_check` (
  `handle` varchar(64) NOT NULL,
  `timestamp` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `username` varchar(40) NOT NULL,
  `analysis_complete` tinyint NOT NULL DEFAULT 0,
  `action` varchar(20) DEFAULT NULL,
  `action_ts` datetime DEFAULT NULL,
  `assignments_json` mediumtext,
  PRIMARY KEY (`handle`),
  KEY `system_client` (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- Dashboard counts (ac.dashboard.legacyanalysis, ac.dashboard.reportrole)
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS `sod_dashboard_usercount` (
  `date` date NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `total_users_in_system` int NOT NULL DEFAULT 0,
  `total_user_in_violation` int NOT NULL DEFAULT 0,
  `crit_role` int NOT NULL DEFAULT 0,
  `sod_role2` int NOT NULL DEFAULT 0,
  `crit_tcode` int NOT NULL DEFAULT 0,
  `sod_func` int NOT NULL DEFAULT 0,
  `sod_role` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `sod_dashboard_rolecount` (
  `date` date NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `total_roles_in_system` int NOT NULL DEFAULT 0,
  `total_roles_in_violation` int NOT NULL DEFAULT 0,
  `crit_role` int NOT NULL DEFAULT 0,
  `sod_role2` int NOT NULL DEFAULT 0,
  `crit_tcode` int NOT NULL DEFAULT 0,
  `sod_func` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Violations per risk group and type (group 0 with count -1: none found).
CREATE TABLE IF NOT EXISTS `sod_dashboard_groupcount` (
  `date` date NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `rule_type` varchar(20) NOT NULL,
  `group_id` int NOT NULL,
  `count` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `system`, `client`, `rule_type`, `group_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `sod_dashboard_groupcount_users` (
  `date` date NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `rule_type` varchar(20) NOT NULL,
  `group_id` int NOT NULL,
  `count` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `system`, `client`, `rule_type`, `group_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `sod_dashboard_groupcount_users_weighted` (
  `date` date NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `rule_type` varchar(20) NOT NULL,
  `group_id` int NOT NULL,
  `count` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `system`, `client`, `rule_type`, `group_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `sod_dashboard_groupcount_roles` (
  `date` date NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `rule_type` varchar(20) NOT NULL,
  `group_id` int NOT NULL,
  `count` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `system`, `client`, `rule_type`, `group_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Active risks per group and type.
CREATE TABLE IF NOT EXISTS `sod_dashboard_rulecount` (
  `date` date NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `rule_type` varchar(20) NOT NULL,
  `group_id` int NOT NULL,
  `count` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `system`, `client`, `rule_type`, `group_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Legacy violations per system reaction (sod_warning_types id).
CREATE TABLE IF NOT EXISTS `sod_dashboard_reactioncount` (
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `warning_type_id` int NOT NULL,
  `count` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`, `warning_type_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS `sod_dashboard_approved_mitigated` (
  `date` date NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `approved_mitigated` int NOT NULL DEFAULT 0,
  `approved_non_mitigated` int NOT NULL DEFAULT 0,
  `non_approved_mitigated` int NOT NULL DEFAULT 0,
  `non_approved_non_mitigated` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- The 20 most violated risks (risk id, -1 for an empty slot, and its count).
CREATE TABLE IF NOT EXISTS `sod_dashboard_topfiverisks` (
  `date` date NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `risk0` int NOT NULL DEFAULT -1, `count0` int NOT NULL DEFAULT 0,
  `risk1` int NOT NULL DEFAULT -1, `count1` int NOT NULL DEFAULT 0,
  `risk2` int NOT NULL DEFAULT -1, `count2` int NOT NULL DEFAULT 0,
  `risk3` int NOT NULL DEFAULT -1, `count3` int NOT NULL DEFAULT 0,
  `risk4` int NOT NULL DEFAULT -1, `count4` int NOT NULL DEFAULT 0,
  `risk5` int NOT NULL DEFAULT -1, `count5` int NOT NULL DEFAULT 0,
  `risk6` int NOT NULL DEFAULT -1, `count6` int NOT NULL DEFAULT 0,
  `risk7` int NOT NULL DEFAULT -1, `count7` int NOT NULL DEFAULT 0,
  `risk8` int NOT NULL DEFAULT -1, `count8` int NOT NULL DEFAULT 0,
  `risk9` int NOT NULL DEFAULT -1, `count9` int NOT NULL DEFAULT 0,
  `risk10` int NOT NULL DEFAULT -1, `count10` int NOT NULL DEFAULT 0,
  `risk11` int NOT NULL DEFAULT -1, `count11` int NOT NULL DEFAULT 0,
  `risk12` int NOT NULL DEFAULT -1, `count12` int NOT NULL DEFAULT 0,
  `risk13` int NOT NULL DEFAULT -1, `count13` int NOT NULL DEFAULT 0,
  `risk14` int NOT NULL DEFAULT -1, `count14` int NOT NULL DEFAULT 0,
  `risk15` int NOT NULL DEFAULT -1, `count15` int NOT NULL DEFAULT 0,
  `risk16` int NOT NULL DEFAULT -1, `count16` int NOT NULL DEFAULT 0,
  `risk17` int NOT NULL DEFAULT -1, `count17` int NOT NULL DEFAULT 0,
  `risk18` int NOT NULL DEFAULT -1, `count18` int NOT NULL DEFAULT 0,
  `risk19` int NOT NULL DEFAULT -1, `count19` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- The 20 users with the most violations ('' for an empty slot).
CREATE TABLE IF NOT EXISTS `sod_dashboard_toptwentyusers` (
  `date` date NOT NULL,
  `system` varchar(10) NOT NULL,
  `client` varchar(3) NOT NULL,
  `user0` varchar(40) NOT NULL DEFAULT '', `count0` int NOT NULL DEFAULT 0,
  `user1` varchar(40) NOT NULL DEFAULT '', `count1` int NOT NULL DEFAULT 0,
  `user2` varchar(40) NOT NULL DEFAULT '', `count2` int NOT NULL DEFAULT 0,
  `user3` varchar(40) NOT NULL DEFAULT '', `count3` int NOT NULL DEFAULT 0,
  `user4` varchar(40) NOT NULL DEFAULT '', `count4` int NOT NULL DEFAULT 0,
  `user5` varchar(40) NOT NULL DEFAULT '', `count5` int NOT NULL DEFAULT 0,
  `user6` varchar(40) NOT NULL DEFAULT '', `count6` int NOT NULL DEFAULT 0,
  `user7` varchar(40) NOT NULL DEFAULT '', `count7` int NOT NULL DEFAULT 0,
  `user8` varchar(40) NOT NULL DEFAULT '', `count8` int NOT NULL DEFAULT 0,
  `user9` varchar(40) NOT NULL DEFAULT '', `count9` int NOT NULL DEFAULT 0,
  `user10` varchar(40) NOT NULL DEFAULT '', `count10` int NOT NULL DEFAULT 0,
  `user11` varchar(40) NOT NULL DEFAULT '', `count11` int NOT NULL DEFAULT 0,
  `user12` varchar(40) NOT NULL DEFAULT '', `count12` int NOT NULL DEFAULT 0,
  `user13` varchar(40) NOT NULL DEFAULT '', `count13` int NOT NULL DEFAULT 0,
  `user14` varchar(40) NOT NULL DEFAULT '', `count14` int NOT NULL DEFAULT 0,
  `user15` varchar(40) NOT NULL DEFAULT '', `count15` int NOT NULL DEFAULT 0,
  `user16` varchar(40) NOT NULL DEFAULT '', `count16` int NOT NULL DEFAULT 0,
  `user17` varchar(40) NOT NULL DEFAULT '', `count17` int NOT NULL DEFAULT 0,
  `user18` varchar(40) NOT NULL DEFAULT '', `count18` int NOT NULL DEFAULT 0,
  `user19` varchar(40) NOT NULL DEFAULT '', `count19` int NOT NULL DEFAULT 0,
  PRIMARY KEY (`date`, `system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- System reactions of risks (sod_rule.warning_id), e.g. 2 and 4 need approval.
CREATE TABLE IF NOT EXISTS `sod_warning_types` (
  `id` int NOT NULL,
  `type` varchar(100) NOT NULL,
  PRIMARY KEY (`id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Critical transactions used in the last 3 days and not in the 87 before (INSERT IGNORE keeps
-- one row per user, transaction and day of use).
CREATE TABLE IF NOT EXISTS `sod_crit_tcode_monitor` (
  `user_id` int NOT NULL,
  `tcode_id` int NOT NULL,
  `date` date NOT NULL,
  `last_date` date DEFAULT NULL,
  PRIMARY KEY (`user_id`, `tcode_id`, `date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- Per-system tables, example system DEV client 100.
-- sod_legacy_<system>_<client> and sod_role_violation_count_<system>_<client> are created by
-- the programs (LegacyComparisonListener, RoleViolationAnalyzer). The preventive check writes
-- sod_preventive_check_violation_<system>_<client>, which these programs only read. Example
-- definition, not created by this schema:
-- ---------------------------------------------------------------------------------------------

-- type: 'new' for a violation the checked assignment adds, 'pre' for one the user had before.
-- CREATE TABLE IF NOT EXISTS `sod_preventive_check_violation_dev_100` (
--   `id` int NOT NULL AUTO_INCREMENT,
--   `handle` varchar(64) NOT NULL,
--   `system` varchar(10) NOT NULL,
--   `client` varchar(3) NOT NULL,
--   `username` varchar(40) NOT NULL,
--   `rule_id` int NOT NULL,
--   `rule_name` varchar(255) DEFAULT NULL,
--   `approver` varchar(255) DEFAULT NULL,
--   `approved` tinyint NOT NULL DEFAULT 0,
--   `type` varchar(10) NOT NULL DEFAULT 'new',
--   `causes_json` mediumtext,
--   `created_timestamp` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,
--   PRIMARY KEY (`id`),
--   KEY `handle` (`handle`)
-- ) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- UM dashboard (um.dashboard): the tables its steps read or write and do not create themselves,
-- the daily tables of its count steps, and the procedure um_update_unused_tcodes.
-- Per-system tables that the code creates itself (um_dash_inactive_users_<system>_<client>,
-- um_dash_unused_tcodes_<system>_<client>, sod_role_violation_count_<system>_<client>) are not here.

-- ---------------------------------------------------------------------------------------------
-- Tables the steps read or write. um_user, um_role, um_user_role, um_role_auth, um_tcode,
-- um_role_tcode, license_category, sod_auth_field and sod_auth_object are above.
-- ---------------------------------------------------------------------------------------------

-- TransferAuthObjectsAndFields (upsert on system, client, class; the second insert gives no text).
CREATE TABLE IF NOT EXISTS sod_auth_class (
  `id` INT NOT NULL AUTO_INCREMENT,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `class` VARCHAR(4) NOT NULL,
  `text` VARCHAR(80) NOT NULL DEFAULT '',
  `deleted` TINYINT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  UNIQUE KEY `system_client_class` (`system`, `client`, `class`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Load stamps of the SAP loader; Dashboard_5 writes its history rows only for a system and client
-- with a row stamped before today.
CREATE TABLE IF NOT EXISTS um_info (
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  KEY `system_client` (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Role journal usage figures, updated per role by Dashboard_B.
CREATE TABLE IF NOT EXISTS um_role_journal (
  `role_id` INT NOT NULL,
  `usage_users` INT NOT NULL DEFAULT 0,
  `usage_tcodes` INT NOT NULL DEFAULT 0,
  `last_used` DATE NULL DEFAULT NULL,
  PRIMARY KEY (`role_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- Dashboard history and work tables of the existing steps
-- ---------------------------------------------------------------------------------------------

-- Dashboard_1 (upsert per day).
CREATE TABLE IF NOT EXISTS um_dash_unused_tcodes_history (
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `date` DATE NOT NULL,
  `count_allocated_tcodes` INT NOT NULL DEFAULT 0,
  `count_unused_tcodes` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`, `date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Dashboard_5 inserts without a column list: the column order is system, client, date, allocated_roles, used_roles.
CREATE TABLE IF NOT EXISTS um_dash_used_roles_history (
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `date` DATE NOT NULL,
  `allocated_roles` INT NOT NULL DEFAULT 0,
  `used_roles` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`, `date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Dashboard_5 inserts without a column list: the column order is system, client, date, role_assignments, role_usages.
CREATE TABLE IF NOT EXISTS um_dash_role_assignment_history (
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `date` DATE NOT NULL,
  `role_assignments` INT NOT NULL DEFAULT 0,
  `role_usages` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`, `date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Dashboard_7.
CREATE TABLE IF NOT EXISTS um_dash_roles_per_license_category (
  `date` DATE NOT NULL,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `category_id` INT NOT NULL,
  `category` VARCHAR(80) NOT NULL DEFAULT '',
  `count_roles` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`, `date`, `category_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Dashboard_A.
CREATE TABLE IF NOT EXISTS um_dash_roles_by_type (
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `date` DATE NOT NULL,
  `count_composite` INT NOT NULL DEFAULT 0,
  `count_single` INT NOT NULL DEFAULT 0,
  `count_master` INT NOT NULL DEFAULT 0,
  `count_derived` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`, `date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Dashboard_L1: one row per live user (deleted and re-inserted by user_id).
CREATE TABLE IF NOT EXISTS um_dash_license_alloc (
  `user_id` INT NOT NULL,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `user` VARCHAR(40) NOT NULL,
  `cat_s` INT NOT NULL DEFAULT 0,
  `cat_r` INT NOT NULL DEFAULT 0,
  `cat_u` INT NOT NULL DEFAULT -1,
  PRIMARY KEY (`user_id`),
  KEY `system_client` (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Dashboard_L1: alloc_type S (SU01), R (roles), U (usage).
CREATE TABLE IF NOT EXISTS um_dash_license_alloc_history (
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `date` DATE NOT NULL,
  `alloc_type` CHAR(1) NOT NULL,
  `category_id` INT NOT NULL,
  `count` INT NOT NULL DEFAULT 0,
  `sum_cost` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`, `date`, `alloc_type`, `category_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Dashboard_HighUsageSettings; a system without a row uses the defaults in the code.
CREATE TABLE IF NOT EXISTS um_dash_settings_high_usage (
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `retention` INT NOT NULL DEFAULT 60,
  `minimum_threshold` INT NOT NULL DEFAULT 25,
  `minimum_dynpro` INT NOT NULL DEFAULT 50,
  `default_threshold` INT NOT NULL DEFAULT 50,
  `default_dynpro` INT NOT NULL DEFAULT 100,
  `default_days` INT NOT NULL DEFAULT 7,
  `notifications_interval` INT NOT NULL DEFAULT 3,
  `notifications_send` TINYINT NOT NULL DEFAULT 0,
  `notifications_regardless` TINYINT NOT NULL DEFAULT 0,
  `notifications_sender` VARCHAR(255) NOT NULL DEFAULT '',
  `notifications_emails` TEXT NULL,
  `notifications_language` VARCHAR(2) NOT NULL DEFAULT 'en',
  `last_send_mail` DATETIME NULL DEFAULT NULL,
  PRIMARY KEY (`system`, `client`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Dashboard_HighUsage: daily hits per user and transaction (read for the mail, pruned by retention).
CREATE TABLE IF NOT EXISTS prd_trace_view_hits (
  `id` INT NOT NULL AUTO_INCREMENT,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `date` DATE NOT NULL,
  `user` VARCHAR(40) NOT NULL,
  `tcode` VARCHAR(40) NOT NULL DEFAULT '',
  `tasktype` VARCHAR(10) NOT NULL DEFAULT '',
  `hits` INT NOT NULL DEFAULT 0,
  `dynpro` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`id`),
  KEY `system_client_date` (`system`, `client`, `date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- TransferAuthObjectsAndFields: import tables filled by the GUI per guiid
-- ---------------------------------------------------------------------------------------------

CREATE TABLE IF NOT EXISTS temp_field (
  `guiid` VARCHAR(64) NOT NULL,
  `field` VARCHAR(10) NOT NULL,
  `text` VARCHAR(80) NOT NULL DEFAULT '',
  KEY `guiid` (`guiid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS temp_object_class (
  `guiid` VARCHAR(64) NOT NULL,
  `class` VARCHAR(4) NOT NULL,
  `text` VARCHAR(80) NOT NULL DEFAULT '',
  KEY `guiid` (`guiid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

CREATE TABLE IF NOT EXISTS temp_object (
  `guiid` VARCHAR(64) NOT NULL,
  `object` VARCHAR(10) NOT NULL,
  `text` VARCHAR(80) NOT NULL DEFAULT '',
  `class` VARCHAR(4) NOT NULL DEFAULT '',
  `field1` VARCHAR(10) NULL DEFAULT NULL,
  `field2` VARCHAR(10) NULL DEFAULT NULL,
  `field3` VARCHAR(10) NULL DEFAULT NULL,
  `field4` VARCHAR(10) NULL DEFAULT NULL,
  `field5` VARCHAR(10) NULL DEFAULT NULL,
  `field6` VARCHAR(10) NULL DEFAULT NULL,
  `field7` VARCHAR(10) NULL DEFAULT NULL,
  `field8` VARCHAR(10) NULL DEFAULT NULL,
  `field9` VARCHAR(10) NULL DEFAULT NULL,
  `field10` VARCHAR(10) NULL DEFAULT NULL,
  KEY `guiid` (`guiid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Registration of temp table content (cn.DB.clearTempTable).
CREATE TABLE IF NOT EXISTS temp_mgr (
  `guiid` VARCHAR(64) NOT NULL,
  `table` VARCHAR(64) NOT NULL,
  `timestamp` DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP,
  KEY `table_guiid` (`table`, `guiid`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- Daily counts of the steps Dashboard_2, 4, 6, 9 and ProgramUsage (one row per system, client and
-- day; INSERT IGNORE keeps the first result of the day)
-- ---------------------------------------------------------------------------------------------

-- Dashboard_2 (Dormant Users): live users with no usage at all.
CREATE TABLE IF NOT EXISTS um_dash_dormant_users_history (
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `date` DATE NOT NULL,
  `count_dormant_users` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`, `date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Dashboard_4 (High Risk Users by Role): live users per role with violations in the AC role analysis.
CREATE TABLE IF NOT EXISTS um_dash_high_risk_users_by_role (
  `date` DATE NOT NULL,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `role_id` INT NOT NULL,
  `role` VARCHAR(100) NOT NULL,
  `count_users` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`, `date`, `role_id`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Dashboard_6 (Inactive Users): live users whose last usage lies before the 12 month window.
CREATE TABLE IF NOT EXISTS um_dash_inactive_users_history (
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `date` DATE NOT NULL,
  `count_inactive_users` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`, `date`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Dashboard_9 (Roles by User Identity): distinct live roles assigned to live users per um_user.type.
CREATE TABLE IF NOT EXISTS um_dash_roles_by_user_type (
  `date` DATE NOT NULL,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `user_type` CHAR(1) NOT NULL,
  `count_roles` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`, `date`, `user_type`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- Dashboard_ProgramUsage (Program Usage): distinct users per program within the 12 month window.
CREATE TABLE IF NOT EXISTS um_dash_program_usage (
  `date` DATE NOT NULL,
  `system` VARCHAR(10) NOT NULL,
  `client` VARCHAR(3) NOT NULL,
  `program` VARCHAR(40) NOT NULL,
  `count_users` INT NOT NULL DEFAULT 0,
  PRIMARY KEY (`system`, `client`, `date`, `program`)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_unicode_ci;

-- ---------------------------------------------------------------------------------------------
-- um_update_unused_tcodes(usage_table, system, client), called by Dashboard_1 after it rebuilt
-- um_dash_unused_tcodes_<system>_<client>: sets each tcode's last_used_date to its latest day in
-- the usage table. Tcodes without usage keep '0000-00-00'. The table names are built here, so
-- the statement is dynamic.
-- ---------------------------------------------------------------------------------------------

DROP PROCEDURE IF EXISTS um_update_unused_tcodes;
DELIMITER //
CREATE PROCEDURE um_update_unused_tcodes(IN usage_table VARCHAR(64), IN in_system VARCHAR(10), IN in_client VARCHAR(3))
BEGIN
  SET @um_update_unused_tcodes_sql = CONCAT(
    'UPDATE `um_dash_unused_tcodes_', REPLACE(in_system, '`', '``'), '_', REPLACE(in_client, '`', '``'), '` AS w ',
    'JOIN um_tcode AS t ON t.id = w.tcode_id ',
    'JOIN (SELECT tcode, MAX(`date`) AS last_used FROM `', REPLACE(usage_table, '`', '``'), '` ',
    'WHERE `date` <> ''0000-00-00'' GROUP BY tcode) AS u ON u.tcode = t.tcode ',
    'SET w.last_used_date = u.last_used');
  PREPARE um_update_unused_tcodes_stmt FROM @um_update_unused_tcodes_sql;
  EXECUTE um_update_unused_tcodes_stmt;
  DEALLOCATE PREPARE um_update_unused_tcodes_stmt;
END //
DELIMITER ;
