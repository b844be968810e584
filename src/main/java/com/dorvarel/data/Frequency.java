/*
 * Holds one program record as plain fields, each with a getter and setter. The transform override
 * turns the ProgModeTiers JSON array into a list of Integers and passes every other array field to
 * the inherited conversion. Three predicates read raw status codes from FavStatus, ProgMode and
 * FlagStatus. Each compares by exact string match, so a null or unexpected value gives false.
 */
package com.dorvarel.data;

import com.elvovia.base.data.Data;
import com.androidquery.util.AQUtility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Frequency extends Data implements Cloneable{
	protected String ProgMode;
	/**
	 * Filled from a JSON array by transform below; stays null until set.
	 */
	protected List<Integer> ProgModeTiers;
	protected String ExpiredTagImg;
	protected String FavStatus;
	protected String BannerImg;
	protected double Progress;
	protected double ProgModeMax;
	protected String BottomLineColour;
	protected String SoonExpireTagImg;
	protected String TnC;
	protected String Title;
	protected int RewardCount;
	protected String EndDate;
	protected String Rules;
	protected String FreqProgGUID;
	protected String NewTagImg;
	protected String Brand;
	protected String StartDate;
	protected String Subtitle;
	protected String FlagStatus;
	protected String ProgName;
	
	
	/**
	 * Converts a JSON array value for the named field. For ProgModeTiers each element is read with
	 * getInt. An element that cannot be read as an int is logged and skipped, so [5, "a", 10]
	 * gives [5, 10] and the list can be shorter than the array. A fractional number such as 2.7 is
	 * truncated to 2.
	 */
	protected Object transform(String name, JSONArray v) {
		if ("ProgModeTiers".equals(name)) {
			List<Integer> list = new ArrayList<Integer>();
			for (int i = 0; i < v.length(); i++) {
				try {
					list.add(v.getInt(i));
				} catch (Exception e) {
					AQUtility.debug(e);
				}
			}
			return list;
		}else{
			// Every other array-valued field uses the inherited conversion unchanged.
			return super.transform(name, v);
		}
	}

	public String getProgMode() {
		return ProgMode;
	}

	public void setProgMode(String progMode) {
		ProgMode = progMode;
	}

	public List<Integer> getProgModeTiers() {
		return ProgModeTiers;
	}

	public void setProgModeTiers(List<Integer> progModeTiers) {
		ProgModeTiers = progModeTiers;
	}

	

	public double getProgress() {
		return Progress;
	}

	public void setProgress(double progress) {
		Progress = progress;
	}

	public String getFlagStatus() {
		return FlagStatus;
	}

	public void setFlagStatus(String flagStatus) {
		FlagStatus = flagStatus;
	}

	public double getProgModeMax() {
		return ProgModeMax;
	}

	public void setProgModeMax(double progModeMax) {
		ProgModeMax = progModeMax;
	}

	public String getSoonExpireTagImg() {
		return SoonExpireTagImg;
	}

	public void setSoonExpireTagImg(String soonExpireTagImg) {
		SoonExpireTagImg = soonExpireTagImg;
	}

	public String getTnC() {
		return TnC;
	}

	public void setTnC(String tnC) {
		TnC = tnC;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getBannerImg() {
		return BannerImg;
	}

	public void setBannerImg(String bannerImg) {
		BannerImg = bannerImg;
	}

	public int getRewardCount() {
		return RewardCount;
	}

	public void setRewardCount(int rewardCount) {
		RewardCount = rewardCount;
	}

	public String getEndDate() {
		return EndDate;
	}

	public void setEndDate(String endDate) {
		EndDate = endDate;
	}

	public String getRules() {
		return Rules;
	}

	public void setRules(String rules) {
		Rules = rules;
	}

	public String getFreqProgGUID() {
		return FreqProgGUID;
	}

	public void setFreqProgGUID(String freqProgGUID) {
		FreqProgGUID = freqProgGUID;
	}

	public String getExpiredTagImg() {
		return ExpiredTagImg;
	}

	public void setExpiredTagImg(String expiredTagImg) {
		ExpiredTagImg = expiredTagImg;
	}

	public String getBrand() {
		return Brand;
	}

	public void setBrand(String brand) {
		Brand = brand;
	}

	public String getStartDate() {
		return StartDate;
	}

	public void setStartDate(String startDate) {
		StartDate = startDate;
	}

	public String getSubtitle() {
		return Subtitle;
	}

	public void setSubtitle(String subtitle) {
		Subtitle = subtitle;
	}

	public String getFavStatus() {
		return FavStatus;
	}

	public void setFavStatus(String favStatus) {
		FavStatus = favStatus;
	}

	public String getNewTagImg() {
		return NewTagImg;
	}

	public void setNewTagImg(String newTagImg) {
		NewTagImg = newTagImg;
	}

	public String getBottomLineColour() {
		return BottomLineColour;
	}

	public void setBottomLineColour(String bottomLineColour) {
		BottomLineColour = bottomLineColour;
	}
	

	public String getProgName() {
		return ProgName;
	}

	public void setProgName(String progName) {
		ProgName = progName;
	}

	/**
	 * True only for the exact code "Y"; null, a lowercase "y" or any other value is not a
	 * favourite.
	 */
	public boolean isFavorite(){
		return "Y".equals(FavStatus);
	}
	
	/**
	 * Program modes "03" and "04" count as stamp programs; any other mode, including null, does
	 * not.
	 */
	public boolean isStamp(){
		return "03".equals(ProgMode) || "04".equals(ProgMode);
	}
	
	/**
	 * Only a FlagStatus of exactly "X" marks the program as expired; EndDate is not consulted.
	 */
	public boolean isExpired(){
		return "X".equals(FlagStatus);
	}
}
