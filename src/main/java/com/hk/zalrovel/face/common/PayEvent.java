package com.hk.zalrovel.face.common;

/**
 * Pay result posted on EventBus by the WeChat pay entry screen. errcode is the SDK's errCode: 0
 * success, -1 error, -2 cancelled by the user.
 */
public class PayEvent {

    private Integer errcode;

    public PayEvent(Integer errcode) {
        this.errcode = errcode;
    }

    public Integer getErrcode() {
        return errcode;
    }
}
