-- The schema of the main database (connection ID secpkidb); its name is secpkidb.Schema.
CREATE SCHEMA secpki;
