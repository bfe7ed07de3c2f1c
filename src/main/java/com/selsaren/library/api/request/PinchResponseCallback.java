/*
 * No-op implementation of both callbacks; subclasses override only what they need.
 */
package com.selsaren.library.api.request;

public class PinchResponseCallback implements IPinchResponseCallback {

    @Override
    public void onSuccess(String response) {
    }
    @Override
    public void onFailure(String error) {
    }
}
