package com.hp.ov.activator.mwfm.engine.module.extend;

/**
 * An order as the validation nodes read it from a process variable: the subscriber's IMSI and
 * MSISDN and the target parameter token that names the ordered services.
 */
public class OrderDescriptor {

    private final String imsi;
    private final String msisdn;
    private final String targetParam;

    public OrderDescriptor(String imsi, String msisdn, String targetParam) {
        this.imsi = imsi;
        this.msisdn = msisdn;
        this.targetParam = targetParam;
    }

    public String getImsi() {
        return imsi;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getTargetParam() {
        return targetParam;
    }
}
