/*
 * A response wrapper with string data for environment data operation results.
 */
package com.telvetia.ds.protocol.impl.response.entity;

public class OpEnvDataResponse extends AbstractResponse<String> {

}
