/*
 * Billing modes with their stored integer codes, OnDemand as 0 and Provisioned as 1.
 */
package com.gallenia.modules.common;

public enum DynamoDbBillingMode {
    OnDemand(0),
    Provisioned(1);

    private int _value;

    private DynamoDbBillingMode(int value) {
        this._value = value;
    }

    public int getIntValue() {
        return this._value;
    }

    public static DynamoDbBillingMode fromInt(int type) {
        // Codes other than 0 and 1 fall back to OnDemand; for example, fromInt(7) returns
        // OnDemand.
        DynamoDbBillingMode billingMode = OnDemand;
        switch (type) {
            case 0:
                billingMode = OnDemand;
                break;
            case 1:
                billingMode = Provisioned;
        }

        return billingMode;
    }
}
