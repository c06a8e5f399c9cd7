package com.torvenia.o2player.model.gson;

import java.io.Serializable;

/**
 * The region settings sent with SET_REGION and filled from GET_REGION: country code (region),
 * language, the country's display name and, for MP01 devices, province, city and district.
 * Serializable so it can travel in an Intent.
 */
public class LocationBean implements Serializable {
    /**
     * Gson fills these from keys of the same names, and a key the reply lacks leaves its field
     * null, as province, city and district are outside MP01. All fields are Strings, so the bean
     * stays Serializable only while new fields are serializable too.
     */
    private String district;
    private String region;
    private String lang;
    private String province;
    private String city;
    private String countryName;

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }
}
