/*
 * Module subscription state parsed like LicenseStatus; null or unmatched text defaults to
 * NOT_SUBSCRIBED.
 */
package com.example.EmlReader.Model;

public enum ModuleStatus {
    ACTIVE(1, "Active"), EXPIRED(2, "Expired"), NOT_SUBSCRIBED(3, "NotSubscribed");

    private final int value;
    /**
     * Display name such as "NotSubscribed", distinct from name(), which returns "NOT_SUBSCRIBED".
     */
    private final String name;

    ModuleStatus(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public static ModuleStatus fromString(String text) {
        if (text == null) {
            return NOT_SUBSCRIBED; // Default to not subscribed
        }

        // Remove quotes if present
        text = text.replace("\"", "").trim();

        // Match by value, display name or enum name
        for (ModuleStatus status : ModuleStatus.values()) {
            if (String.valueOf(status.value).equals(text) || status.name.equalsIgnoreCase(text)
                    || status.name().equalsIgnoreCase(text)) {
                return status;
            }
        }

        // An unrecognised value returns the same result as a real "NotSubscribed", so the two
        // cannot be told apart.
        return NOT_SUBSCRIBED; // Default fallback
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
