/*
 * Converts between two-digit province codes and province name strings, and between the datetime
 * text used in saved picture names and epoch milliseconds. The two lookup tables are written
 * separately and must hold the same pairs for a value to survive a round trip, as with 11 to 北京市
 * and back. The datetime helpers use the yyyy-MM-dd_HH-mm-ss-SS pattern that BitmapUtils uses for
 * default file names, in the device's default time zone.
 */
package com.zenrarel.travelcamera.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FootPrintUtils {
	/**
	 * Codes with no case, including 0 and negative values, give an empty string.
	 */
	public static String getProvince(int provinceCode) {
		String province = "";
		switch (provinceCode) {
		case 11:
			province = "北京市";
			break;
		case 12:
			province = "天津市";
			break;
		case 13:
			province = "河北省";
			break;
		case 14:
			province = "山西省";
			break;
		case 15:
			province = "内蒙古自治区";
			break;
		case 21:
			province = "辽宁省";
			break;
		case 22:
			province = "吉林省";
			break;
		case 23:
			province = "黑龙江省";
			break;
		case 31:
			province = "上海市";
			break;
		case 32:
			province = "江苏省";
			break;
		case 33:
			province = "浙江省";
			break;
		case 34:
			province = "安徽省";
			break;
		case 35:
			province = "福建省";
			break;
		case 36:
			province = "江西省";
			break;
		case 37:
			province = "山东省";
			break;
		case 41:
			province = "河南省";
			break;
		case 42:
			province = "湖北省";
			break;
		case 43:
			province = "湖南省";
			break;
		case 44:
			province = "广东省";
			break;
		case 45:
			province = "广西壮族自治区";
			break;
		case 46:
			province = "海南省";
			break;
		case 50:
			province = "重庆市";
			break;
		case 51:
			province = "四川省";
			break;
		case 52:
			province = "贵州省";
			break;
		case 53:
			province = "云南省";
			break;
		case 54:
			province = "西藏自治区";
			break;
		case 61:
			province = "陕西省";
			break;
		case 62:
			province = "甘肃省";
			break;
		case 63:
			province = "青海省";
			break;
		case 64:
			province = "宁夏回族自治区";
			break;
		case 65:
			province = "新疆维吾尔自治区";
			break;
		case 66:
			province = "新疆兵团外经贸局";
			break;
		}
		return province;
	}
	
	/**
	 * Compares by calling equals on each literal, so a null or unknown name gives -1. Because
	 * BitmapUtils appends a code to file names only when it is above 0, -1 leaves a name without a
	 * code.
	 */
	public static int getProvinceCode(String province) {
		int provinceCode = -1;
		if ("北京市".equals(province)) {
			provinceCode = 11;
		} else if ("天津市".equals(province)) {
			provinceCode = 12;
		} else if ("河北省".equals(province)) {
			provinceCode = 13;
		} else if ("山西省".equals(province)) {
			provinceCode = 14;
		} else if ("内蒙古自治区".equals(province)) {
			provinceCode = 15;
		} else if ("辽宁省".equals(province)) {
			provinceCode = 21;
		} else if ("吉林省".equals(province)) {
			provinceCode = 22;
		} else if ("黑龙江省".equals(province)) {
			provinceCode = 23;
		} else if ("上海市".equals(province)) {
			provinceCode = 31;
		} else if ("江苏省".equals(province)) {
			provinceCode = 32;
		} else if ("浙江省".equals(province)) {
			provinceCode = 33;
		} else if ("安徽省".equals(province)) {
			provinceCode = 34;
		} else if ("福建省".equals(province)) {
			provinceCode = 35;
		} else if ("江西省".equals(province)) {
			provinceCode = 36;
		} else if ("山东省".equals(province)) {
			provinceCode = 37;
		} else if ("河南省".equals(province)) {
			provinceCode = 41;
		} else if ("湖北省".equals(province)) {
			provinceCode = 42;
		} else if ("湖南省".equals(province)) {
			provinceCode = 43;
		} else if ("广东省".equals(province)) {
			provinceCode = 44;
		} else if ("广西壮族自治区".equals(province)) {
			provinceCode = 45;
		} else if ("海南省".equals(province)) {
			provinceCode = 46;
		} else if ("重庆市".equals(province)) {
			provinceCode = 50;
		} else if ("四川省".equals(province)) {
			provinceCode = 51;
		} else if ("贵州省".equals(province)) {
			provinceCode = 52;
		} else if ("云南省".equals(province)) {
			provinceCode = 53;
		} else if ("西藏自治区".equals(province)) {
			provinceCode = 54;
		} else if ("陕西省".equals(province)) {
			provinceCode = 61;
		} else if ("甘肃省".equals(province)) {
			provinceCode = 62;
		} else if ("青海省".equals(province)) {
			provinceCode = 63;
		} else if ("宁夏回族自治区".equals(province)) {
			provinceCode = 64;
		} else if ("新疆维吾尔自治区".equals(province)) {
			provinceCode = 65;
		} else if ("新疆兵团外经贸局".equals(province)) {
			provinceCode = 66;
		}
		return provinceCode;
	}
	
	/**
	 * Returns 0 for null, unparsable text or any other failure.
	 */
	public static long datetime2Timestamp(String datetime) {
		long timestamp = 0;
		try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SS");
            // The seconds-only form is 19 characters and the form with -SS is 22 or more, so any
            // string shorter than 20 is parsed as seconds only.
            if (datetime.length() < 20) {
            	sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
            }
        	timestamp = sdf.parse(datetime).getTime();
        } catch (Exception e) {}
		return timestamp;
	}
	
	public static String timestamp2Datetime(String timestamp) {
    	// Takes decimal epoch milliseconds; null or non-numeric text throws NumberFormatException,
    	// which is not caught here, unlike in datetime2Timestamp.
    	return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SS").format(new Date(Long.parseLong(timestamp)));
	}
}
