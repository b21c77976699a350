package com.seltera.jdbc.greenplumbase;

/**
 * One parameter position of a parameter set: the value sent, or the value received for an OUT
 * parameter.
 */
public class ParameterSlot {

    public int sqlType;
    private BaseValue value;
    private BaseValue outputValue;

    public ParameterSlot(final int sqlType, final BaseValue value) {
        this.sqlType = sqlType;
        this.value = value;
    }

    public BaseValue getValue() {
        return value;
    }

    public BaseValue getOutputValue() {
        return outputValue;
    }

    public void setOutputValue(final BaseValue outputValue) {
        this.outputValue = outputValue;
    }
}
