/*
 * Lombok-generated request body with JSON keys ModuleIndex, ModelName and pricingType, where
 * pricingType is written as PricingType's number.
 */
package com.example.EmlReader.Model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubscriptionRequestModel {
	@JsonProperty("ModuleIndex")
	private int moduleIndex;
    @JsonProperty("ModelName")
	private String modelName;
    @JsonProperty("pricingType")
	private PricingType pricingType;
}
