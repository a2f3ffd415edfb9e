package com.quaviro.module.bean;

/**
 * 一项测量值: 名称、值、单位、类型
 */
public class BleValueBean {
    private final String name;
    private String value;
    private final String unit;
    private final String valueType;

    public BleValueBean(String name, String value, String unit, String valueType) {
        this.name = name;
        this.value = value;
        this.unit = unit;
        this.valueType = valueType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }
}
