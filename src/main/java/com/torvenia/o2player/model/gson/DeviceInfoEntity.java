package com.torvenia.o2player.model.gson;

public class DeviceInfoEntity {

    /**
     * The field names keep an upper-case MAC and a lower-case i in iPAddress. These exact
     * spellings show in the accessors getMACAddress and getiPAddress, and field-based
     * serialization would use them as keys.
     */
    private String MACAddress;
    private String serialNumber;
    private String hardwareVersion;
    private String protocolVersion;
    /**
     * Display, firmware, system, software, hardware and protocol versions are separate strings;
     * none is compared with or derived from another here.
     */
    private String displaySoftwareVersion;
    private String iPAddress;
    private String firmwareVersion;
    private String systemVersion;
    private String copyrightInfo;
    private String softwareVersion;
    private String extraInfo;

    public void setMACAddress(String MACAddress) {
        this.MACAddress = MACAddress;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setDisplaySoftwareVersion(String displaySoftwareVersion) {
        this.displaySoftwareVersion = displaySoftwareVersion;
    }

    /**
     * The setter keeps the lower-case i of the field, so it is named setiPAddress and not
     * setIPAddress.
     */
    public void setiPAddress(String iPAddress) {
        this.iPAddress = iPAddress;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public void setCopyrightInfo(String copyrightInfo) {
        this.copyrightInfo = copyrightInfo;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getMACAddress() {
        return MACAddress;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public String getDisplaySoftwareVersion() {
        return displaySoftwareVersion;
    }

    public String getiPAddress() {
        return iPAddress;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public String getCopyrightInfo() {
        return copyrightInfo;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getExtraInfo() {
        return extraInfo;
    }
}
