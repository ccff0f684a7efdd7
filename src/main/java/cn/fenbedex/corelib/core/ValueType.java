package cn.fenbedex.corelib.core;

public enum ValueType {
    /**
     * Constant order fixes ordinal() and values(). Inserting one shifts every later ordinal.
     */
    BOOLEAN, INTEGER, LONG, STRING, FLOAT;
}
