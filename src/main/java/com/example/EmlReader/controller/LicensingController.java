/*
 * Reports licensing state from the Licensing service and the machine identifier from
 * MachineIdUtils through read-only GET endpoints under /api. full-status combines tool status,
 * error, module status, a count-limit flag and the machine id into one map. The other endpoints
 * each return a single plain-text value.
 */
package com.example.EmlReader.controller;

import com.example.EmlReader.Model.LicenseStatus;
import com.example.EmlReader.Model.ModuleStatus;
import com.example.EmlReader.Service.LicenseResponse;
import com.example.EmlReader.Service.Licensing;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
@CrossOrigin(originPatterns = "${app.cors.origin-patterns}")
public class LicensingController {

    /**
     * Injected through the constructor, so the controller cannot be built without it.
     */
    private final Licensing licensingService;

    public LicensingController(Licensing licensingService) {
        this.licensingService = licensingService;
    }

    /**
     * toolStatus, error and machineId are put on every call; error may be null, which HashMap
     * accepts. Module status is added only when there is no error and the tool is not DEMO, and
     * hasCountLimit only when there is no error. countLimit is called here with an empty string,
     * while licensing-check passes the caller's email.
     */
    @GetMapping("/full-status")
    public Map<String, Object> getFullStatus() {
        Map<String, Object> result = new HashMap<>();
        LicenseResponse response = licensingService.tool_status();
        LicenseStatus toolStatus = response.getStatus();
        String error = response.getError();
        result.put("toolStatus", toolStatus.getName());
        result.put("error", error);

        if (error == null || error.isEmpty()) {
            if (toolStatus != LicenseStatus.DEMO) {
                result.put("moduleStatus", licensingService.module_status().getName());
            }
            result.put("hasCountLimit", licensingService.countLimit(""));
        }
        result.put("machineId", com.example.EmlReader.utility.MachineIdUtils.getMachineId());
        return result;
    }

    @GetMapping("/tool-status")
    public String getToolStatus() {
        return licensingService.tool_status().getStatus().getName();
    }

    /**
     * Returns the same tool status name as /tool-status; module status is not consulted.
     */
    @GetMapping("/combined-status")
    public String getCombinedStatus() {
        return licensingService.tool_status().getStatus().getName();
    }

    /**
     * The checks run in this order, so a PROFESSIONAL tool or an ACTIVE module gives ACTIVATED
     * even when the tool is DEMO or DEMO_EXPIRED. A status that matches none of the cases becomes
     * NOT_SUBSCRIBED.
     */
    @GetMapping("/verify-license")
    public String verifyLicense() {
        LicenseStatus ts = licensingService.tool_status().getStatus();
        ModuleStatus ms = licensingService.module_status();
        if (ts == LicenseStatus.PROFESSIONAL || ms == ModuleStatus.ACTIVE)
            return "ACTIVATED";
        if (ts == LicenseStatus.DEMO)
            return "DEMO";
        if (ts == LicenseStatus.DEMO_EXPIRED)
            return "DEMO_EXPIRED";
        return "NOT_SUBSCRIBED";
    }

    @GetMapping("/machine-id")
    public String getMachineId() {
        return com.example.EmlReader.utility.MachineIdUtils.getMachineId();
    }

    /**
     * Returns the enum constant name of countLimit's result, obtained with name().
     */
    @GetMapping("/licensing-check")
    public String getCountLimit(@RequestParam String itemEmail) {
        return licensingService.countLimit(itemEmail).name();
    }
}
