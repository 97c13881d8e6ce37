/*
 * Exposes a POST endpoint that takes a JSON object body, pulls out its "LicenseKey" entry and
 * hands it to the injected Licensing service. The boolean that activateOnlineLicenseKey returns is
 * sent back as the response body.
 */
package com.example.EmlReader.controller;

import com.example.EmlReader.Service.Licensing;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/license")
@CrossOrigin(originPatterns = "${app.cors.origin-patterns}")
public class OnlineLicenseActivation {

    @Autowired
    private Licensing licensing;

    @PostMapping("/activate-key")
    public boolean activateLicenseKey(@RequestBody Map<String, String> body) {
        // The key lookup is case-sensitive, and if the entry is missing, Map.get gives null, which
        // is passed on to the service unchanged.
        String licenseKey = body.get("LicenseKey");
        // Logs only that a key arrived, never its value.
        System.out.println("[CONTROLLER] Received LicenseKey");
        return licensing.activateOnlineLicenseKey(licenseKey);
    }
}
