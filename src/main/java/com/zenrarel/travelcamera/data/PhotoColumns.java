/*
 * Columns of the photos table in declaration order; each constant carries its SQL type, and
 * index() is the ordinal, so reordering constants shifts every position Photo reads.
 */
package com.zenrarel.travelcamera.data;

public enum PhotoColumns implements BaseColumns {
	_id("INTEGER NOT NULL primary key"),
	photo_id("TEXT UNIQUE"),
	filename("TEXT"),
	path("TEXT"),
	time("TEXT"),
	time_year("TEXT"),
	time_month("TEXT"),
	time_day("TEXT"),
	address("TEXT"),
	url("TEXT"),
	width("INTEGER"),
	height("INTEGER"),
	is_upload("INTEGER DEFAULT 0"),
	
	LocalModifyTime("INTEGER");

	PhotoColumns(String type) {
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
