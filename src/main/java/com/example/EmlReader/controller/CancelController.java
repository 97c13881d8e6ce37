/*
 * Exposes GET endpoints over the shared state of CancelService: /cancel raises the cancel flag,
 * and /progress reports success and failure counts with the current folder and output path.
 * /reset-progress clears that state through the service.
 */
package com.example.EmlReader.controller;

import com.example.EmlReader.Service.CancelService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@CrossOrigin(originPatterns = "${app.cors.origin-patterns}")
@RequestMapping("/api")
public class CancelController {

    @Autowired
    CancelService cancelService;

    @GetMapping("/cancel")
    public void cancel(){
        cancelService.cancelBackup(true);
    }

    @GetMapping("/progress")
    public Map<String, Object> getProgress() {
        // Map.of rejects null values, so a missing current folder or output path is reported as an
        // empty string.
        return Map.of(
                "success", cancelService.getSuccessCount(),
                "failed", cancelService.getFailedCount(),
                "currentFolder", cancelService.getCurrentFolder() != null ? cancelService.getCurrentFolder() : "",
                "outputPath", cancelService.getOutputPath() != null ? cancelService.getOutputPath() : ""
        );
    }

    @GetMapping("/reset-progress")
    public void resetProgress() {
        cancelService.resetProgress();
    }
}
