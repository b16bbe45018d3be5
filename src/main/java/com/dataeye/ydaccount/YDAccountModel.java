/*
 * Plain holder for one account's uid, name, password and phone number. The fields are public and
 * also exposed through getters and setters, with no validation or copying.
 */
package com.dataeye.ydaccount;

public class YDAccountModel {
    public String uid;
    public String accountName;
    public String password;
    public String phoneNumber;

    public YDAccountModel() {
    }

    /**
     * Leaves uid null; use the four-argument form or setUid once it is known.
     */
    public YDAccountModel(String accountName, String password, String phoneNumber) {
        this.accountName = accountName;
        this.password = password;
        this.phoneNumber = phoneNumber;
    }

    public YDAccountModel(String uid, String accountName, String password, String phoneNumber) {
        this.uid = uid;
        this.accountName = accountName;
        this.password = password;
        this.phoneNumber = phoneNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @Override
    public String toString() {
        // Lists all four fields on one line, and a null field prints as "null".
        return "YDAccountModel{" +
                "uid ='" + uid + '\'' +
                "accountName='" + accountName + '\'' +
                ", password='" + password + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                '}';
    }
}
