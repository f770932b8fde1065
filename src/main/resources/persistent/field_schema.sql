-- Table written by dorvefen.persistent.FieldDAO (PostgreSQL database qametasearch): the document
-- fields seeded by dorvefen.util.ClickThroughMaintenance.
CREATE TABLE field (
    field_id SERIAL PRIMARY KEY,
    name VARCHAR(50) NOT NULL UNIQUE,
    description VARCHAR(255)
);
