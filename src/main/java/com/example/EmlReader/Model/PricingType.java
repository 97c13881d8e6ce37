/*
 * Jackson writes each constant as its number through @JsonValue; for example, STORAGE becomes 2.
 */
package com.example.EmlReader.Model;

import com.fasterxml.jackson.annotation.JsonValue;

public enum PricingType {
	FIXED(1), STORAGE(2), ACCOUNT(3), STORAGE_ACCOUNT(4);

	private final int value;

	PricingType(int value) {
		this.value = value;
	}

	@JsonValue
	public int getValue() {
		return value;
	}
}
