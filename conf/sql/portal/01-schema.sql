-- The schema of the portal database (connection ID portaldb); its name is portaldb.Schema.
CREATE SCHEMA portal;
