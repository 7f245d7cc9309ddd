-- A small Betty's Brain data set for the schema in setup/BB.schema.sql: two students, three
-- sessions, their actions, the maps saved after each map change, and one quiz.
-- Load after the schema, e.g.:  mysql wems_201205 < setup/BB.sample_data.sql

INSERT INTO subject (identifier, grade, `condition`) VALUES
  ('S01', 7, 'feedback'),
  ('S02', 8, 'control');

INSERT INTO session (session_id, identifier, session_timestamp) VALUES
  (1, 'S01', '2012-05-01 09:00:00'),
  (2, 'S01', '2012-05-02 09:00:00'),
  (3, 'S02', '2012-05-01 10:00:00');

INSERT INTO action (action_id, session_id, timestamp_offset, action_type, kc_tutorial_mode, mon_tutorial_mode) VALUES
  ( 1, 1,      0, 'Startup',      'none',    'none'),
  ( 2, 1,  10000, 'Read',         'none',    'none'),
  ( 3, 1,  25000, 'ConceptAdd',   'none',    'none'),
  ( 4, 1,  40000, 'LinkAdd',      'none',    'none'),
  ( 5, 1,  70000, 'LinkAdd',      'none',    'none'),
  ( 6, 1,  90000, 'Read',         'none',    'none'),
  ( 7, 1, 120000, 'Shutdown',     'none',    'none'),
  ( 8, 2,      0, 'Startup',      'none',    'none'),
  ( 9, 2,   5000, 'LinkEditSign', 'none',    'none'),
  (10, 2,  20000, 'LinkAdd',      'none',    'none'),
  (11, 2,  50000, 'QuizTaken',    'none',    'none'),
  (12, 2,  80000, 'Read',         'none',    'none'),
  (13, 3,      0, 'Startup',      'support', 'none'),
  (14, 3,  15000, 'LinkAdd',      'support', 'none'),
  (15, 3,  30000, 'LinkDelete',   'support', 'none'),
  (16, 3,  45000, 'LinkAdd',      'support', 'none'),
  (17, 3,  60000, 'LinkAdd',      'support', 'none'),
  (18, 3,  75000, 'Read',         'support', 'none');

INSERT INTO action_read (action_id, target_page) VALUES
  ( 2, 'Photosynthesis'),
  ( 6, 'Respiration'),
  (12, 'Respiration'),
  (18, 'Photosynthesis');

INSERT INTO action_concept (action_id, concept_name) VALUES
  (3, 'sunlight');

INSERT INTO action_link (action_id, source_concept_name, target_concept_name, effect, confidence, category) VALUES
  ( 4, 'sunlight',       'photosynthesis', '+', 'unchecked', 'Correct'),
  ( 5, 'photosynthesis', 'carbon dioxide', '+', 'unchecked', 'Wrong_Effect'),
  ( 9, 'photosynthesis', 'carbon dioxide', '-', 'unchecked', 'Correct'),
  (10, 'photosynthesis', 'oxygen',         '+', 'unchecked', 'Correct'),
  (14, 'sunlight',       'photosynthesis', '-', 'unchecked', 'Wrong_Effect'),
  (15, 'sunlight',       'photosynthesis', '-', 'unchecked', 'Wrong_Effect'),
  (16, 'sunlight',       'photosynthesis', '+', 'unchecked', 'Correct'),
  (17, 'sunlight',       'oxygen',         '+', 'unchecked', 'Shortcut');

INSERT INTO action_related_topics (action_id, topic_name) VALUES
  ( 2, 'Photosynthesis'),
  ( 3, 'Photosynthesis'),
  ( 4, 'Photosynthesis'),
  ( 5, 'Photosynthesis'),
  ( 6, 'Respiration'),
  ( 9, 'Photosynthesis'),
  (10, 'Photosynthesis'),
  (10, 'Respiration'),
  (11, 'Between Topics'),
  (12, 'Respiration'),
  (14, 'Photosynthesis'),
  (15, 'Photosynthesis'),
  (16, 'Photosynthesis'),
  (17, 'Respiration'),
  (18, 'Photosynthesis');

INSERT INTO expert_link (source_concept_name, target_concept_name, effect) VALUES
  ('sunlight',       'photosynthesis', '+'),
  ('photosynthesis', 'oxygen',         '+'),
  ('photosynthesis', 'carbon dioxide', '-');

INSERT INTO quiz_question (action_id, type, name, question_number, source_concept_name, target_concept_name, source_effect, answer, grade, edit_distance) VALUES
  (11, 'sub_section', 'Quiz 1', 1, 'sunlight', 'oxygen',         'increase', 'increase', 'correct',   0),
  (11, 'sub_section', 'Quiz 1', 2, 'sunlight', 'carbon dioxide', 'increase', 'increase', 'incorrect', 1);

-- Maps saved after each link change (actions 4, 5, 9, 10 of S01 and 14-17 of S02).
INSERT INTO map (map_id, action_id) VALUES
  (1, 4), (2, 5), (3, 9), (4, 10),
  (5, 14), (6, 15), (7, 16), (8, 17);

INSERT INTO map_link (map_id, source_concept_name, target_concept_name, effect, confidence, category) VALUES
  (1, 'sunlight',       'photosynthesis', '+', 'unchecked', 'Correct'),
  (2, 'sunlight',       'photosynthesis', '+', 'unchecked', 'Correct'),
  (2, 'photosynthesis', 'carbon dioxide', '+', 'unchecked', 'Wrong_Effect'),
  (3, 'sunlight',       'photosynthesis', '+', 'unchecked', 'Correct'),
  (3, 'photosynthesis', 'carbon dioxide', '-', 'unchecked', 'Correct'),
  (4, 'sunlight',       'photosynthesis', '+', 'unchecked', 'Correct'),
  (4, 'photosynthesis', 'carbon dioxide', '-', 'unchecked', 'Correct'),
  (4, 'photosynthesis', 'oxygen',         '+', 'unchecked', 'Correct'),
  (5, 'sunlight',       'photosynthesis', '-', 'unchecked', 'Wrong_Effect'),
  (7, 'sunlight',       'photosynthesis', '+', 'unchecked', 'Correct'),
  (8, 'sunlight',       'photosynthesis', '+', 'unchecked', 'Correct'),
  (8, 'sunlight',       'oxygen',         '+', 'unchecked', 'Shortcut');
