/*
 * An api reply without fields: whatever the body holds, Gson keeps none of it.
 */
package com.selsaren.library.api.dto.campaign;

import com.selsaren.library.api.dto.BaseDTO;

public class CampaignStatusDTO extends BaseDTO {
}
