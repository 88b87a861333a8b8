/*
 * Describes a column by its name, position and type text, and groups integer codes for field kinds
 * and for a built-in or downloaded status.
 */
package com.zenrarel.travelcamera.data;

public interface Field {

    String name();

    int order();

    String type();

    /**
     * Kind codes run from 0 to 6 without gaps.
     */
    static class Type {

        public static final int ICON = 0;
        public static final int TEXT = 1;
        public static final int LOCATION = 2;
        public static final int DATETIME = 3;
        public static final int DATE = 4;
        public static final int TIME = 5;
        public static final int WEATHER = 6;

    }

    static class Status {

        //系统内置
        public static final int BUILTIN = 0;
        //本地已下载
        public static final int DOWNLOAD = 1;
        //本地未下载
        public static final int UNDOWNLOAD = 2;

    }

}
