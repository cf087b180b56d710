/*
 * An error response that takes its code and description from a ResponseCode and may carry string
 * data. The no-argument constructor sets only data, to null.
 */
package com.telvetia.ds.protocol.impl.response.entity;

public class ErrorResponse extends AbstractResponse<String> {

    public ErrorResponse() {
        this.data = null;
    }

    public ErrorResponse(ResponseCode errorResponseCode) {
        this.code = errorResponseCode.code;
        this.desc = errorResponseCode.desc;
        this.data = null;
    }

    public ErrorResponse(ResponseCode errorResponseCode, String data) {
        this.code = errorResponseCode.code;
        this.desc = errorResponseCode.desc;
        this.data = data;
    }

}
