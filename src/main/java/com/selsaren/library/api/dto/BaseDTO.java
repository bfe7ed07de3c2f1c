package com.selsaren.library.api.dto;

/**
 * Base of the api's replies, read from JSON with Gson.
 */
public class BaseDTO {
}
