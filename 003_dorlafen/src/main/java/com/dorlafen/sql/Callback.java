/*
 * One-method hook that is handed a WorkQueue to act on.
 */
package com.dorlafen.sql;

public interface Callback {

    void handle(WorkQueue wq);

}
