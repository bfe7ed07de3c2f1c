/*
 * Reports a request's outcome as either a response string or an error string.
 */
package com.selsaren.library.api.request;

public interface IPinchResponseCallback {
    void onSuccess(String response);
    void onFailure(String error);
}
