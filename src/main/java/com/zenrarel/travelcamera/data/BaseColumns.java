/*
 * Contract each column enum implements so a table can read a column's name, SQL type and position;
 * enums satisfy name() with their built-in name().
 */
package com.zenrarel.travelcamera.data;

public interface BaseColumns {
    public String name();

    public String type();

    public int index();

    /**
     * Codes stored in the watermark status column; queryNetworkWatermark selects rows above
     * BUILTIN.
     */
    public static class Status {
        public static final int BUILTIN = 0;
        public static final int DOWNLOAD = 1;
        public static final int UNDOWNLOAD = 2;
    }

    /**
     * Item kinds set by parseItemsJson; the items list is sorted by these numbers, so ICON comes
     * first.
     */
    public static class Type {
        public static final int ICON = 0;
        public static final int TEXT = 1;
        public static final int LOCATION = 2;
        public static final int DATETIME = 3;
        public static final int DATE = 4;
        public static final int TIME = 5;
        public static final int WEATHER = 6;
    }
}
