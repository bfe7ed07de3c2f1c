/*
 * An api reply without fields, so Gson skips every property the reply holds.
 */
package com.selsaren.library.api.dto.beacon;

import com.selsaren.library.api.dto.BaseDTO;

public class RegisterRegionDTO extends BaseDTO {
}
