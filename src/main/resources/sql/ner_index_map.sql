-- PostgreSQL tables of dorvefen.nlp.tools.NEAbstractIndexMerger and IndexFileNERangeFixer
-- (database and login from db.url, db.user, db.pwd in qametasearch.properties):
-- ner_idx_file_info numbers each (index file, IOB file) pair; ne_index_map (NE-tagged IOB) and
-- abner_index_map (ABNER BIO-tagged IOB) map an IOB sentence (line number) to the index sentence
-- it matched, per file pair.
CREATE TABLE IF NOT EXISTS ner_idx_file_info (
  file_id integer PRIMARY KEY,
  index_file varchar(1024) NOT NULL,
  tagged_iob_file varchar(1024) NOT NULL
);
CREATE TABLE IF NOT EXISTS ne_index_map (
  ne_sentence_id integer NOT NULL,
  aidx_sentence_id integer NOT NULL,
  file_id integer NOT NULL REFERENCES ner_idx_file_info(file_id),
  PRIMARY KEY (file_id, ne_sentence_id)
);
CREATE TABLE IF NOT EXISTS abner_index_map (
  bio_sentence_id integer NOT NULL,
  aidx_sentence_id integer NOT NULL,
  file_id integer NOT NULL REFERENCES ner_idx_file_info(file_id),
  PRIMARY KEY (file_id, bio_sentence_id)
);
