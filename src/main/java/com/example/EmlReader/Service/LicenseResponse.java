/*
 * Immutable holder pairing a license status with an error message; the constructor accepts null
 * for either.
 */
package com.example.EmlReader.Service;

import com.example.EmlReader.Model.LicenseStatus;

public class LicenseResponse {
    private LicenseStatus status;
    private String error;

    public LicenseResponse(LicenseStatus status, String error) {
        this.status = status;
        this.error = error;
    }

    public LicenseStatus getStatus() { return status; }
    public String getError() { return error; }
}
