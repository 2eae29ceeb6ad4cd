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
