/*
 * The reporter checks only that an entry exists under a table name.
 */
package com.cm.base.infoc.model;

/**
 * kfmt.dat 中的一行: key 为表名, line 为整行
 */
public final class KfmtEntry {
    public String key;
    public String line;
}
