-- Stand-in for a piece of Greenplum's catalog, for tests and tries on a PostgreSQL server.
-- Greenplum's pg_attrdef has the column adsrc (a column default as text), which PostgreSQL 12
-- dropped. This view gives the current database a public.pg_attrdef with adsrc, and public is put
-- before pg_catalog in the database's search_path, so that the driver's extended-metadata query
-- (which names pg_attrdef without a schema) finds it.
CREATE OR REPLACE VIEW public.pg_attrdef AS
    SELECT d.*, pg_catalog.pg_get_expr(d.adbin, d.adrelid) AS adsrc FROM pg_catalog.pg_attrdef d;
DO $$ BEGIN
    EXECUTE format('ALTER DATABASE %I SET search_path = public, pg_catalog', current_database());
END $$;
SET search_path = public, pg_catalog;
