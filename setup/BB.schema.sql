-- Schema of a Betty's Brain log database as read by BBExtractSeqDB, BBMapModule, BBMetaMapScore
-- and ContextWindowsAlg through the queries in setup/BB.SQL_queries.default.txt.
-- Load into an empty database, e.g.:  mysql wems_201205 < setup/BB.schema.sql
-- Times: session.session_timestamp is the session start; action.timestamp_offset is milliseconds
-- after it. Concept names join the link, path, question and map tables.

CREATE TABLE subject (
  identifier   VARCHAR(64) NOT NULL PRIMARY KEY,
  grade        INT,
  `condition`  VARCHAR(64)
);

CREATE TABLE session (
  session_id        INT NOT NULL PRIMARY KEY,
  identifier        VARCHAR(64) NOT NULL,
  session_timestamp DATETIME NOT NULL,
  FOREIGN KEY (identifier) REFERENCES subject (identifier)
);

-- One row per student action; the tutorial modes the program was in when it happened
-- ('none', 'support' or 'tutorial').
CREATE TABLE action (
  action_id         INT NOT NULL PRIMARY KEY,
  session_id        INT NOT NULL,
  timestamp_offset  INT NOT NULL,
  action_type       VARCHAR(64) NOT NULL,
  kc_tutorial_mode  VARCHAR(16) NOT NULL DEFAULT 'none',
  mon_tutorial_mode VARCHAR(16) NOT NULL DEFAULT 'none',
  FOREIGN KEY (session_id) REFERENCES session (session_id)
);

-- Concepts an action added, deleted or otherwise touched.
CREATE TABLE action_concept (
  action_id    INT NOT NULL,
  concept_name VARCHAR(128) NOT NULL,
  FOREIGN KEY (action_id) REFERENCES action (action_id)
);

-- Causal links an action added, deleted or edited (after the edit).
-- effect: '+' or '-'; confidence: correct/incorrect/unchecked or NULL;
-- category: Correct, Other, Shortcut, Shortcut_Wrong_Effect, Wrong_Effect, Uncategorized.
CREATE TABLE action_link (
  action_id           INT NOT NULL,
  source_concept_name VARCHAR(128) NOT NULL,
  target_concept_name VARCHAR(128) NOT NULL,
  effect              VARCHAR(16) NOT NULL,
  confidence          VARCHAR(16),
  category            VARCHAR(32) NOT NULL,
  FOREIGN KEY (action_id) REFERENCES action (action_id)
);

-- Chains of links an action followed (e.g. an explanation); step orders the links of a path.
CREATE TABLE action_path (
  action_id           INT NOT NULL,
  path_number         INT NOT NULL,
  step                INT NOT NULL,
  source_concept_name VARCHAR(128) NOT NULL,
  target_concept_name VARCHAR(128) NOT NULL,
  effect              VARCHAR(16) NOT NULL,
  FOREIGN KEY (action_id) REFERENCES action (action_id)
);

CREATE TABLE action_related_topics (
  action_id  INT NOT NULL,
  topic_name VARCHAR(128) NOT NULL,
  FOREIGN KEY (action_id) REFERENCES action (action_id)
);

CREATE TABLE action_read (
  action_id   INT NOT NULL PRIMARY KEY,
  target_page VARCHAR(128),
  FOREIGN KEY (action_id) REFERENCES action (action_id)
);

-- Confidence edits of the link in action_link with the same action_id.
CREATE TABLE action_confidence (
  action_id      INT NOT NULL PRIMARY KEY,
  old_confidence VARCHAR(16),
  new_confidence VARCHAR(16),
  has_evidence   BOOLEAN NOT NULL DEFAULT FALSE,
  FOREIGN KEY (action_id) REFERENCES action (action_id)
);

CREATE TABLE action_activity_switch (
  action_id         INT NOT NULL PRIMARY KEY,
  old_activity_name VARCHAR(64),
  new_activity_name VARCHAR(64),
  FOREIGN KEY (action_id) REFERENCES action (action_id)
);

CREATE TABLE action_conversation (
  action_id                 INT NOT NULL PRIMARY KEY,
  user_started_conversation INT NOT NULL DEFAULT 0,
  agent                     VARCHAR(64),
  FOREIGN KEY (action_id) REFERENCES action (action_id)
);

-- Knowledge-construction and monitoring problem attempts.
CREATE TABLE action_problem_attempt (
  action_id      INT NOT NULL PRIMARY KEY,
  attempt_number INT NOT NULL,
  is_correct     INT NOT NULL DEFAULT 0,
  FOREIGN KEY (action_id) REFERENCES action (action_id)
);

-- Question asked or explained by an action; grade: correct, incorrect, right_so_far.
CREATE TABLE action_question (
  action_id           INT NOT NULL PRIMARY KEY,
  source_concept_name VARCHAR(128) NOT NULL,
  target_concept_name VARCHAR(128) NOT NULL,
  source_effect       VARCHAR(16) NOT NULL,
  grade               VARCHAR(16),
  FOREIGN KEY (action_id) REFERENCES action (action_id)
);

-- Evidence about links that an action produced; evidence_type: correct or incorrect.
CREATE TABLE action_evidence (
  action_id           INT NOT NULL,
  source_concept_name VARCHAR(128) NOT NULL,
  target_concept_name VARCHAR(128) NOT NULL,
  effect              VARCHAR(16) NOT NULL,
  evidence_type       VARCHAR(16) NOT NULL,
  FOREIGN KEY (action_id) REFERENCES action (action_id)
);

-- Questions and answers of a quiz taken by a quiz action; type: sub_section or final;
-- source_effect and answer: increase, decrease, ...
CREATE TABLE quiz_question (
  action_id           INT NOT NULL,
  type                VARCHAR(16) NOT NULL,
  name                VARCHAR(64) NOT NULL,
  question_number     INT NOT NULL,
  source_concept_name VARCHAR(128) NOT NULL,
  target_concept_name VARCHAR(128) NOT NULL,
  source_effect       VARCHAR(16) NOT NULL,
  answer              VARCHAR(16) NOT NULL,
  grade               VARCHAR(16) NOT NULL,
  edit_distance       INT NOT NULL DEFAULT 0,
  FOREIGN KEY (action_id) REFERENCES action (action_id)
);

CREATE TABLE quiz_selected_question (
  action_id       INT NOT NULL PRIMARY KEY,
  question_number INT NOT NULL,
  FOREIGN KEY (action_id) REFERENCES action (action_id)
);

-- The expert (reference) map.
CREATE TABLE expert_link (
  source_concept_name VARCHAR(128) NOT NULL,
  target_concept_name VARCHAR(128) NOT NULL,
  effect              VARCHAR(16) NOT NULL
);

-- A snapshot of the student's map saved after the action that changed it.
CREATE TABLE map (
  map_id    INT NOT NULL PRIMARY KEY,
  action_id INT NOT NULL,
  FOREIGN KEY (action_id) REFERENCES action (action_id)
);

CREATE TABLE map_link (
  map_id              INT NOT NULL,
  source_concept_name VARCHAR(128) NOT NULL,
  target_concept_name VARCHAR(128) NOT NULL,
  effect              VARCHAR(16) NOT NULL,
  confidence          VARCHAR(16),
  category            VARCHAR(32) NOT NULL,
  FOREIGN KEY (map_id) REFERENCES map (map_id)
);
