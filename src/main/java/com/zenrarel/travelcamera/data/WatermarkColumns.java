/*
 * Columns of the watermark table in declaration order; constants without an argument become TEXT
 * through the no-argument constructor, and index() is the ordinal that cursor2Watermark reads by.
 */
package com.zenrarel.travelcamera.data;

public enum WatermarkColumns implements BaseColumns {
	_id("INTEGER NOT NULL primary key"),
	wid,
	cid,
	leftV("DOUBLE"),
	topV("DOUBLE"),
	leftH("DOUBLE"),
	topH("DOUBLE"),
	height("INTEGER"),
	width("INTEGER"),
	name,
	cover,
	status("INTEGER"),
	json("INTEGER"),
	LocalModifyTime("INTEGER");

	WatermarkColumns() {
		this("TEXT");
	}

	WatermarkColumns(String type) {
		_type = type;
	}

	private String _type;

	@Override
	public int index() {
		return ordinal();
	}

	@Override
	public String type() {
		return _type;
	}

}
