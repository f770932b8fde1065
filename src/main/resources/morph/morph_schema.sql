-- Morphology table read by dorvefen.nlp.morph.Lemmanizer (SQLite and PostgreSQL).
-- One row per morphological reading of a term; rec_idx keeps the order of the readings in the
-- morphology data ("key<TAB>base<TAB>POS[ inflection]#base<TAB>POS[ inflection]...").
CREATE TABLE IF NOT EXISTS morph (
    term VARCHAR(100) NOT NULL,
    rec_idx INTEGER NOT NULL,
    base_word VARCHAR(100) NOT NULL,
    pos VARCHAR(10) NOT NULL,
    inflection VARCHAR(60),
    PRIMARY KEY (term, rec_idx)
);
CREATE INDEX IF NOT EXISTS morph_term_pos_idx ON morph (term, pos);
