package com.quaviro.module.bean;

/**
 * JS端设置的一个设备
 */
public class ReceiveDevListBean {
    public String devName;
    public String devType;
    public String mac;
}
