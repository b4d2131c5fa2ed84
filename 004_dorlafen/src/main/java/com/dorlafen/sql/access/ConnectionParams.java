package com.dorlafen.sql.access;

import com.dorlafen.storage.Session;

/**
 * A plain package-level holder. Its fields keep Java defaults, null or 0, until the caller sets
 * them.
 */
class ConnectionParams {
    String              dataSource;
    int                 timeout;
    int                 flags, options;
    int                 locale;
    Session      config;

    int                 maxRows;

    String              schemaName;
    String              catalogName;

    String              userName;
    String              password;
}
