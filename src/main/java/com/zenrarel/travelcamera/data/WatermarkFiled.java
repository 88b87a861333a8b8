/*
 * Defines table columns, each with its SQL type text; name() comes from Enum, so each column is
 * named exactly as its constant, for example LocalModifyTime.
 */
package com.zenrarel.travelcamera.data;

public enum WatermarkFiled implements Field {

    _id("INTEGER NOT NULL primary key"),
    wid("TEXT"),
    cid("TEXT"),
    left("INTEGER"),
    top("INTEGER"),
    name("TEXT"),
    cover("TEXT"),
    status("INTEGER"),
    json("INTEGER"),
    LocalModifyTime("INTEGER");

    private String type;

    WatermarkFiled() {
        this("TEXT");
    }
    WatermarkFiled(String type) {
        this.type = type;
    }

    @Override
    public int order() {
        // Moving or inserting a constant shifts the order of every later column.
        return ordinal();
    }

    @Override
    public String type() {
        return type;
    }

}
