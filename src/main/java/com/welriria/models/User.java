/*
 * Bean for a player's record: display name, photo URL, online flag, last-active time, a map under
 * onesignalId, and a nested ProfileBean. The ProfileBean holds personal fields, one email per
 * provider, and a country with a code plus English and Thai names. The nesting mirrors the stored
 * JSON as profile.country.countryName.en, so readers null-check each level, as ProfileActivity
 * does before showing the English name.
 */
package com.welriria.models;

import java.util.Map;

/**
 * A player's node users/&lt;uid&gt; in the database, also kept as JSON in the preferences.
 * Field names are the database keys, so the database and Gson see the same properties.
 */
public class User {

    private String displayName;
    private String photoURL;
    /**
     * Primitive fields default to false and 0 when a key is missing, so a missing value cannot be
     * told apart from a stored false or 0.
     */
    private boolean online;
    private long lastActiveDate;
    /**
     * Both keys and values are strings; none of the code here reads its entries.
     */
    private Map<String, String> onesignalId;
    /**
     * Null for a record with no profile section; ProfileActivity substitutes an empty ProfileBean.
     */
    private ProfileBean profile;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    public void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public long getLastActiveDate() {
        return lastActiveDate;
    }

    public void setLastActiveDate(long lastActiveDate) {
        this.lastActiveDate = lastActiveDate;
    }

    public Map<String, String> getOnesignalId() {
        return onesignalId;
    }

    public void setOnesignalId(Map<String, String> onesignalId) {
        this.onesignalId = onesignalId;
    }

    public ProfileBean getProfile() {
        return profile;
    }

    public void setProfile(ProfileBean profile) {
        this.profile = profile;
    }

    /**
     * Static, so it can be built on its own, as ProfileActivity does with new User.ProfileBean().
     */
    public static class ProfileBean {

        private String name;
        private String statusMessage;
        private String phone;
        private String sex;
        private String birthday;
        private CountryBean country;
        /**
         * One email per sign-in provider; ProfileActivity shows facebookEmail for "FACEBOOK",
         * googleEmail for "GOOGLE", and playIDEmail for any other login.
         */
        private String facebookEmail;
        private String googleEmail;
        private String playIDEmail;
        /**
         * The underscore name matches PlaypassConstant.KEYNAME_MASTER_ID_IN_FIREBASE, so the
         * property name and that key must change together.
         */
        private String ralvitec_masterID;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getStatusMessage() {
            return statusMessage;
        }

        public void setStatusMessage(String statusMessage) {
            this.statusMessage = statusMessage;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getSex() {
            return sex;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public String getBirthday() {
            return birthday;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public CountryBean getCountry() {
            return country;
        }

        public void setCountry(CountryBean country) {
            this.country = country;
        }

        public String getFacebookEmail() {
            return facebookEmail;
        }

        public void setFacebookEmail(String facebookEmail) {
            this.facebookEmail = facebookEmail;
        }

        public String getGoogleEmail() {
            return googleEmail;
        }

        public void setGoogleEmail(String googleEmail) {
            this.googleEmail = googleEmail;
        }

        public String getPlayIDEmail() {
            return playIDEmail;
        }

        public void setPlayIDEmail(String playIDEmail) {
            this.playIDEmail = playIDEmail;
        }

        public String getRalvitec_masterID() {
            return ralvitec_masterID;
        }

        public void setRalvitec_masterID(String ralvitec_masterID) {
            this.ralvitec_masterID = ralvitec_masterID;
        }

        /**
         * Either the code or the names may be null.
         */
        public static class CountryBean {

            private String countryCode;
            private CountryNameBean countryName;

            public String getCountryCode() {
                return countryCode;
            }

            public void setCountryCode(String countryCode) {
                this.countryCode = countryCode;
            }

            public CountryNameBean getCountryName() {
                return countryName;
            }

            public void setCountryName(CountryNameBean countryName) {
                this.countryName = countryName;
            }

            /**
             * Names in two languages; only en is shown on the profile screen.
             */
            public static class CountryNameBean {

                private String en;
                private String th;

                public String getEn() {
                    return en;
                }

                public void setEn(String en) {
                    this.en = en;
                }

                public String getTh() {
                    return th;
                }

                public void setTh(String th) {
                    this.th = th;
                }
            }
        }
    }
}
