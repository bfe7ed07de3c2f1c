/*
 * An api reply without fields, so Gson keeps nothing from the reply body.
 */
package com.selsaren.library.api.dto.event;

import com.selsaren.library.api.dto.BaseDTO;

public class ErrorEventDTO extends BaseDTO {
}
