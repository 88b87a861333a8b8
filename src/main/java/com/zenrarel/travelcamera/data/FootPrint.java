package com.zenrarel.travelcamera.data;

import java.util.List;

/**
 * One day of the footprint timeline: the date, the cities and the photos taken that day.
 */
public class FootPrint {
	private String day;
	private String yearMonth;
	private String citys;
	private List<Photo> photos;

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getYearMonth() {
		return yearMonth;
	}

	public void setYearMonth(String yearMonth) {
		this.yearMonth = yearMonth;
	}

	public String getCitys() {
		return citys;
	}

	public void setCitys(String citys) {
		this.citys = citys;
	}

	public List<Photo> getPhotos() {
		return photos;
	}

	public void setPhotos(List<Photo> photos) {
		this.photos = photos;
	}
}
