/*
 * Reply body with one response string, returned by clearCloudUserData.
 */
package com.selsaren.library.api.dto;

public class CommonDTO extends BaseDTO {

    private String response;

    public String getResponse() {
        return response;
    }
}
