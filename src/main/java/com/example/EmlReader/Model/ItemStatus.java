/*
 * Status with numeric codes 1–3; fromStringOrInt maps loose text, such as "\"2\"" to EXIST or
 * "true" to SUCCESS, and returns FAILED for anything else.
 */
package com.example.EmlReader.Model;

public enum ItemStatus {
	SUCCESS(1),
	EXIST(2),
	FAILED(3);

	private final int value;

	ItemStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static ItemStatus fromStringOrInt(String strValue) {
		if (strValue == null || strValue.trim().isEmpty()) {
			return FAILED;
		}

		strValue = strValue.trim().replaceAll("\"", "");

		// Try parsing as integer
		try {
			int intValue = Integer.parseInt(strValue);
			// A number with no matching code, such as 5, returns FAILED without trying name
			// matching.
			for (ItemStatus status : values()) {
				if (status.value == intValue) {
					return status;
				}
			}
		} catch (NumberFormatException e) {
			// Not a number, try as string
			for (ItemStatus status : values()) {
				if (status.name().equalsIgnoreCase(strValue)) {
					return status;
				}
			}
			if ("true".equalsIgnoreCase(strValue)) {
				return SUCCESS;
			}
		}

		return FAILED; // Default to failed for unknown values
	}
}
