/*
 * License tier matched from a code, a display name or a constant name; null or unmatched text
 * defaults to DEMO.
 */
package com.example.EmlReader.Model;

public enum LicenseStatus {
    DEMO(1, "Demo"), DEMO_EXPIRED(2, "DemoExpired"), PROFESSIONAL(3, "Professional");

    private final int value;
    /**
     * Display name such as "DemoExpired", distinct from name(), which returns "DEMO_EXPIRED".
     */
    private final String name;

    LicenseStatus(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public static LicenseStatus fromString(String text) {
        if (text == null) {
            return DEMO; // Default to demo
        }

        // Remove quotes if present
        text = text.replace("\"", "").trim();

        // Match by value, display name or enum name
        for (LicenseStatus status : LicenseStatus.values()) {
            // With quotes removed, "2", "DemoExpired" and "demo_expired" all match DEMO_EXPIRED.
            if (String.valueOf(status.value).equals(text) || status.name.equalsIgnoreCase(text)
                    || status.name().equalsIgnoreCase(text)) {
                return status;
            }
        }

        return DEMO; // Default fallback
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
