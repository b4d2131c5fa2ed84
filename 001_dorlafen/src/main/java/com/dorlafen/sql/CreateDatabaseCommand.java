/*
 * Represents a CREATE DATABASE request: the constructor records the IF NOT EXISTS flag, the
 * database name and options and sets command type 8, and describeRows puts its own four-field
 * description row ahead of whatever the base request adds.
 */
package com.dorlafen.sql;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.util.OptionSet;

class CreateDatabaseCommand extends BaseRequest {
    protected Boolean ifNotExists;
    protected String databaseName;
    protected OptionSet options;

    /**
     * 创建一个数据库语句<br>
     *
     * @param ifNotExists  是否存在
     * @param databaseName 数据库名称
     * @param options      语句附带的选项
     */
    protected CreateDatabaseCommand(Boolean ifNotExists, String databaseName, OptionSet options) {
        this.commandType = 8;
        this.ifNotExists = ifNotExists;
        this.databaseName = databaseName;
        this.options = options;
    }

    protected void describeRows(ObjectArrayList descriptor) {
        descriptor.addRow(new Object[]{"CREATE DATABASE", "DATABASE", databaseName, objectName});
        super.describeRows(descriptor);
    }
}
