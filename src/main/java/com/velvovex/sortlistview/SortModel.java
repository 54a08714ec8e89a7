/*
 * Carries one address row: city, area, village, building, unit, two further strings, and the sort
 * letter; every field is null until set.
 */
package com.velvovex.sortlistview;

/**
 * One address of the village list, with the letter it is sorted under.
 */
public class SortModel {
	private String city;
	private String area;
	private String village;
	private String building;
	private String unit;
	/**
	 * Not read by SortAdapter or PinyinComparator.
	 */
	private String bluetooth_name;
	private String card_num;
	/**
	 * Must be set, non-empty, before PinyinComparator or SortAdapter use the model: both read it,
	 * and null throws there.
	 */
	private String sortLetters;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getVillage() {
		return village;
	}

	public void setVillage(String village) {
		this.village = village;
	}

	public String getBuilding() {
		return building;
	}

	public void setBuilding(String building) {
		this.building = building;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getBluetooth_name() {
		return bluetooth_name;
	}

	public void setBluetooth_name(String bluetooth_name) {
		this.bluetooth_name = bluetooth_name;
	}

	public String getCard_num() {
		return card_num;
	}

	public void setCard_num(String card_num) {
		this.card_num = card_num;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
