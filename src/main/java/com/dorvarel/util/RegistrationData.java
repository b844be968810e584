/*
 * Serializable holder for sign-up form fields. Its static helpers save it in preferences together
 * with a timestamp so that a partly filled form can be restored. saveRegistrationData writes the
 * object and the current time together. hasRecentData treats a save as usable for five minutes,
 * and resetSavedRegistrationDataTime writes a zero time, which marks the data stale without
 * removing the object.
 */
package com.dorvarel.util;

import com.elvovia.util.PrefUtility;
import com.dorvarel.Constants;

import java.io.Serializable;

public class RegistrationData implements Serializable, Constants {

    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String octopusCardNumber;
    private String yuuId = null;
    private long bmonth;
    private long bday;
    private String gender;

    public RegistrationData() {

    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getOctopusCardNumber() {
        return octopusCardNumber;
    }

    public String getYuuId() {
        return yuuId;
    }

    public void setYuuId(String yuuId) {
        this.yuuId = yuuId;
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

    public void setOctopusCardNumber(String octopusCardNumber) {
        this.octopusCardNumber = octopusCardNumber;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public static RegistrationData getSavedRegistrationData() {
        return PrefUtility.getObject(RegistrationData.class, "pref.saved.reg.data");
    }

    public static void saveRegistrationData(RegistrationData registrationData) {
        PrefUtility.put("pref.saved.reg.data", registrationData);
        PrefUtility.put("pref.saved.reg.data.time", System.currentTimeMillis());
    }

    public static void clearSavedData() {
        // Goes through saveRegistrationData, so the timestamp is refreshed as well and
        // hasRecentData stays true for the next five minutes.
        saveRegistrationData(null);
    }

    public static void resetSavedRegistrationDataTime() {
        PrefUtility.put("pref.saved.reg.data.time", 0L);
    }

    public static long getSavedRegistrationDataTime() {
        return PrefUtility.getLong("pref.saved.reg.data.time", 0L);
    }

    public static boolean hasRecentData() {
        long m = getSavedRegistrationDataTime();
        long n = System.currentTimeMillis();

        long timeout = 5 * 60 * 1000; // 5 minutes

        // Both checks are needed because a time of 0 means reset or never saved. For example, data
        // saved at 1,000,000 ms and checked at 1,200,000 gives 200,000 < 300,000, so it is recent;
        // checked at 1,400,000 it is not.
        return m > 0 && (n - m < timeout);
    }

    public static boolean hasSavedRegistrationData() {
        return getSavedRegistrationData() != null;
    }
}
