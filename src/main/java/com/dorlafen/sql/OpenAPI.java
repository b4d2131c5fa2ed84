package com.dorlafen.sql;

/**
 * Base of the drivers' static programming interfaces (such as sql.dbf.OpenAPI, which attaches
 * index files to a table). Those classes offer static methods only and are not instantiated.
 */
public abstract class OpenAPI {

    protected OpenAPI() {
    }
}
