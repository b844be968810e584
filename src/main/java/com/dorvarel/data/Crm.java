/*
 * Holds a member's profile and loyalty counters as plain fields with getters and setters, plus
 * three boolean helpers that read string flags. Unlike Android and Brand there is no JSON
 * constructor, only a no-arg one, so every field starts at its Java default (0, 0.0 or null) until
 * a setter fills it. Most field names start with a capital letter, and their setters assign them
 * without this.
 */
package com.dorvarel.data;

import android.text.TextUtils;

import com.elvovia.base.data.Data;

public class Crm extends Data {

    /**
     * Setters can assign these capitalized fields without this because each parameter differs from
     * its field in first-letter case; renaming a parameter to the field's exact name would make
     * the assignment hit the parameter and leave the field unchanged.
     */
    private int NoOfRecruitedMembers;

    private int PersonalCap;

    private int BirthDay;

    private String CardNo2;

    /**
     * These longs are separate from the int BirthDay and BirthMonth fields; nothing in this class
     * keeps the two pairs in step, so setting one pair leaves the other unchanged.
     */
    private long bmonth, bday;

    private String ReferralCode;

    private  int EveryXMembers;

    private int RecruitmentReminder;

    private String  FacebookID;

    private int Salutation;

    private String UserName;

    private int BirthMonth;

    private int Status;

    private int Region;

    private int Tier;

    private String FullNameOther;

    private String Email;

    private String FullName;

    private String PreferredLanguage;

    private String Gender;

    private String ReceiptType;

    private String MobilePhone;

    private String FamilyName;

    private String GivenName;

    private String MemberNo;

    /**
     * LotteryBase and LotteryTarget are doubles while LotteryBalance and RewardCount are ints, so
     * any arithmetic mixing them widens the int to double.
     */
    private double LotteryBase;

    private double LotteryTarget;

    private int LotteryBalance;

    private int RewardCount;

    private String CardNo1;
    private String qrcodeUrl;

    private String qrcodeUrl2;

    private String qrcode2;

    /**
     * Raw flag string; getNotRecPromoMesg returns it unchanged, while isNotRecPromoMesg turns it
     * into a boolean.
     */
    private String NotRecPromoMesg;

    /**
     * Raw flag string; getWithPassword returns it unchanged, while isWithPassword turns it into a
     * boolean.
     */
    private String WithPassword;


    /**
     * No setter is declared for this field, so nothing in this class assigns it and getFBNickname
     * on a new Crm returns null.
     */
    private String FBNickname;


    public Crm() {

    }


    public int getNoOfRecruitedMembers() {
        return NoOfRecruitedMembers;
    }

    public void setNoOfRecruitedMembers(int noOfRecruitedMembers) {
        NoOfRecruitedMembers = noOfRecruitedMembers;
    }

    public int getPersonalCap() {
        return PersonalCap;
    }

    public void setPersonalCap(int personalCap) {
        PersonalCap = personalCap;
    }

    public int getBirthDay() {
        return BirthDay;
    }

    public void setBirthDay(int birthDay) {
        BirthDay = birthDay;
    }

    public String getCardNo2() {
        return CardNo2;
    }

    public void setCardNo2(String cardNo2) {
        CardNo2 = cardNo2;
    }

    public long getBmonth() {
        return bmonth;
    }

    public void setBmonth(long bmonth) {
        this.bmonth = bmonth;
    }

    public long getBday() {
        return bday;
    }

    public void setBday(long bday) {
        this.bday = bday;
    }

    public String getReferralCode() {
        return ReferralCode;
    }

    public void setReferralCode(String referralCode) {
        ReferralCode = referralCode;
    }

    public int getEveryXMembers() {
        return EveryXMembers;
    }

    public void setEveryXMembers(int everyXMembers) {
        EveryXMembers = everyXMembers;
    }

    public int getRecruitmentReminder() {
        return RecruitmentReminder;
    }

    public void setRecruitmentReminder(int recruitmentReminder) {
        RecruitmentReminder = recruitmentReminder;
    }

    public String getFacebookID() {
        return FacebookID;
    }

    public void setFacebookID(String facebookID) {
        FacebookID = facebookID;
    }

    public int getSalutation() {
        return Salutation;
    }

    public void setSalutation(int salutation) {
        Salutation = salutation;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public int getBirthMonth() {
        return BirthMonth;
    }

    public void setBirthMonth(int birthMonth) {
        BirthMonth = birthMonth;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public int getRegion() {
        return Region;
    }

    public void setRegion(int region) {
        Region = region;
    }

    public int getTier() {
        return Tier;
    }

    public void setTier(int tier) {
        Tier = tier;
    }

    public String getFullNameOther() {
        return FullNameOther;
    }

    public void setFullNameOther(String fullNameOther) {
        FullNameOther = fullNameOther;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getFullName() {
        return FullName;
    }

    public void setFullName(String fullName) {
        FullName = fullName;
    }

    public String getPreferredLanguage() {
        return PreferredLanguage;
    }

    public void setPreferredLanguage(String preferredLanguage) {
        PreferredLanguage = preferredLanguage;
    }

    public String getGender() {
        return Gender;
    }

    public void setGender(String gender) {
        Gender = gender;
    }

    public String getReceiptType() {
        return ReceiptType;
    }

    public void setReceiptType(String receiptType) {
        ReceiptType = receiptType;
    }

    public String getMobilePhone() {
        return MobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        MobilePhone = mobilePhone;
    }



    public String getQrcodeUrl() {
        return qrcodeUrl;
    }

    public void setQrcodeUrl(String qrcodeUrl) {
        this.qrcodeUrl = qrcodeUrl;
    }

    public String getQrcodeUrl2() {
        return qrcodeUrl2;
    }

    public void setQrcodeUrl2(String qrcodeUrl2) {
        this.qrcodeUrl2 = qrcodeUrl2;
    }

    public String getQrcode2() {
        return qrcode2;
    }

    public void setQrcode2(String qrcode2) {
        this.qrcode2 = qrcode2;
    }

    public String getFamilyName() {
        return FamilyName;
    }

    public void setFamilyName(String familyName) {
        FamilyName = familyName;
    }

    public String getGivenName() {
        return GivenName;
    }

    public void setGivenName(String givenName) {
        GivenName = givenName;
    }

    public String getMemberNo() {
        return MemberNo;
    }

    public void setMemberNo(String memberNo) {
        MemberNo = memberNo;
    }

    public double getLotteryBase() {
        return LotteryBase;
    }

    public void setLotteryBase(double lotteryBase) {
        LotteryBase = lotteryBase;
    }

    public double getLotteryTarget() {
        return LotteryTarget;
    }

    public void setLotteryTarget(double lotteryTarget) {
        LotteryTarget = lotteryTarget;
    }

    public int getLotteryBalance() {
        return LotteryBalance;
    }

    public void setLotteryBalance(int lotteryBalance) {
        LotteryBalance = lotteryBalance;
    }

    public int getRewardCount() {
        return RewardCount;
    }

    public void setRewardCount(int rewardCount) {
        RewardCount = rewardCount;
    }

    public String getCardNo1() {
        return CardNo1;
    }

    public void setCardNo1(String cardNo1) {
        CardNo1 = cardNo1;
    }

    public String getNotRecPromoMesg() {
        return NotRecPromoMesg;
    }

    public void setNotRecPromoMesg(String notRecPromoMesg) {
        NotRecPromoMesg = notRecPromoMesg;
    }

    /**
     * True only when the stored string is exactly "N"; "n", "Y", "" and null all give false, and
     * calling equals on the literal avoids a NullPointerException.
     */
    public boolean isNotRecPromoMesg() {
        return "N".equals(this.NotRecPromoMesg);
    }

    public String getWithPassword() {
        return WithPassword;
    }

    public void setWithPassword(String withPassword) {
        WithPassword = withPassword;
    }

    public String getFBNickname() {
        return FBNickname;
    }

    /**
     * True only for an exact, case-sensitive "Y"; null, "y" or any other value gives false.
     */
    public boolean isWithPassword() {
        return "Y".equals(this.WithPassword);
    }
    /**
     * TextUtils.isEmpty treats null and "" alike, so either counts as not connected, while a value
     * of only spaces counts as connected.
     */
    public boolean isConnectedFb(){
        return !TextUtils.isEmpty(FacebookID);
    }
}
