package com.quaviro.module.bean;

/**
 * 搜索到的设备地址及是否已连接
 */
public class ResultBean {
    private final String mac;
    private final boolean connect;

    public ResultBean(String mac, boolean connect) {
        this.mac = mac;
        this.connect = connect;
    }

    public String getMac() {
        return mac;
    }

    public boolean isConnect() {
        return connect;
    }
}
