package com.quaviro.module.bean;

/**
 * 传给心电应用的用户信息及设置
 */
public class UserMsgBean {
    public String patientName;
    public String patientID;
    public String patientGender;
    public int patientAge;
    public int birthYear;
    public int birthMonth;
    public int birthDay;
    public String checkDoctor;
    public String auditDoctor;
    public String hospitalInfo;
    public boolean startAD;
    public String dataFormat;
    public String imageFormat;
    public boolean databaseEnable;
    public boolean reAnalysisEnable;
    public boolean autoAnalysisEnable;
    public boolean diagnoseClassifyEnable;
    public boolean exitConfirmation;
    public int ECG_MODE;
    public String BTAddress;
}
