/*
 * Exposes a POST /activate endpoint that reads the LicensePath entry from a JSON body and hands it
 * to the Licensing service, returning that service's map as the response.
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
@RequestMapping("/activate")
@CrossOrigin(originPatterns = "${app.cors.origin-patterns}")
public class ActivateLicenseController {
    @Autowired
    private  Licensing licensing;


    // ---------- Activate API ----------
    @PostMapping
    public Map<String, Object> activateLicence(@RequestBody Map<String, String> body) {
        // A body without a LicensePath key gives null, which is logged and passed on to the
        // service unchanged.
        String path = body.get("LicensePath");
        System.out.println("[CONTROLLER] Received LicensePath: " + path);
        return licensing.activateLicense(path);
    }

}
