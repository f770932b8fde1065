-- Schema of the DISCO crawler table that dorvefen.util.nif.OrganismLookupUtils reads
-- ("set search_path to 'dv'"; "select name, database, species, catalog_id from nif_0000_08137_1").
-- The DISCO data itself is not shipped; load a few rows made by hand.
CREATE SCHEMA IF NOT EXISTS dv;
CREATE TABLE IF NOT EXISTS dv.nif_0000_08137_1 (
    name       TEXT,
    database   TEXT,
    species    TEXT,
    catalog_id TEXT
);
