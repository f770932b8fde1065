-- Word sense disambiguation statistics per abstract (dorvefen.nlp.common.AbstractStats toDB/fromDB
-- through the dorvefen.nlp.coreference.wsd.db DAOs). Ids are given by the DAOs. SQLite and PostgreSQL.
CREATE TABLE wsd_abstracts (id integer PRIMARY KEY);
CREATE TABLE wsd_words (id integer PRIMARY KEY, lemma varchar(200) NOT NULL UNIQUE);
CREATE TABLE wsd_categories (id integer PRIMARY KEY, category varchar(200) NOT NULL UNIQUE);
CREATE TABLE wsd_abstract_word_freqs (word_id integer NOT NULL, abstract_id integer NOT NULL, freq integer NOT NULL);
CREATE TABLE wsd_abstract_categories (category_id integer NOT NULL, abstract_id integer NOT NULL, word_id integer NOT NULL);
