package com.quaviro.module.bean;

/**
 * 已设置的设备: 地址、类型、连接状态
 */
public class BleConnectBean {
    private String address;
    private String typeName;
    private boolean connect;
    private boolean getResult;
    private int connectStatus = ConnectType.DISCONNECT.ordinal();

    public BleConnectBean(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public boolean isConnect() {
        return connect;
    }

    public void setConnect(boolean connect) {
        this.connect = connect;
    }

    public boolean isGetResult() {
        return getResult;
    }

    public void setGetResult(boolean getResult) {
        this.getResult = getResult;
    }

    public int getConnectStatus() {
        return connectStatus;
    }

    public void setConnectStatus(int connectStatus) {
        this.connectStatus = connectStatus;
    }
}
