-- Tables of the UMLS Metathesaurus (NLM's RRF release, licensed, not shipped) that
-- dorvefen.nlp.tools.UMLSTools and UMLSSemanticTypeDataSource query: concept names (MRCONSO), the
-- English normalized-string index (MRXNS_ENG) and semantic types (MRSTY). Columns as in the RRF
-- files. Works for SQLite (the default umls.jdbc.url) and PostgreSQL.
CREATE TABLE MRCONSO (
  CUI char(8) NOT NULL, LAT char(3) NOT NULL, TS char(1) NOT NULL, LUI varchar(10) NOT NULL,
  STT varchar(3) NOT NULL, SUI varchar(10) NOT NULL, ISPREF char(1) NOT NULL, AUI varchar(9) NOT NULL,
  SAUI varchar(50), SCUI varchar(100), SDUI varchar(100), SAB varchar(40) NOT NULL,
  TTY varchar(40) NOT NULL, CODE varchar(100) NOT NULL, STR text NOT NULL, SRL integer NOT NULL,
  SUPPRESS char(1) NOT NULL, CVF integer
);
CREATE TABLE MRXNS_ENG (
  LAT char(3) NOT NULL, NSTR text NOT NULL, CUI char(8) NOT NULL, LUI varchar(10) NOT NULL,
  SUI varchar(10) NOT NULL
);
CREATE TABLE MRSTY (
  CUI char(8) NOT NULL, TUI char(4) NOT NULL, STN varchar(100) NOT NULL, STY varchar(50) NOT NULL,
  ATUI varchar(11) NOT NULL, CVF integer
);
CREATE INDEX X_MRCONSO_CUI ON MRCONSO(CUI);
CREATE INDEX X_MRCONSO_SUI ON MRCONSO(SUI);
CREATE INDEX X_MRXNS_ENG_NSTR ON MRXNS_ENG(NSTR);
CREATE INDEX X_MRSTY_CUI ON MRSTY(CUI);
