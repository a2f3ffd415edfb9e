package com.quaviro.module.bean;

/**
 * 连接状态, 以 ordinal 传给JS端
 */
public enum ConnectType {
    START, FAIL, SUCCESS, DISCONNECT, SEND_FAIL
}
