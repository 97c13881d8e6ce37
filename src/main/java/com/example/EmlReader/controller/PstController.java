/*
 * Handles POST /api/pst/convert by reading conversion options from a PstRequest and running either
 * split or single PST conversion in PstService. The choice depends on the requested split size. A
 * successful run returns its BackupReport inside a map with a success flag. Any exception becomes
 * a 500 response with success false and the exception message.
 */
package com.example.EmlReader.controller;

import com.example.EmlReader.Service.PstService;
import com.example.EmlReader.dto.BackupReport;
import com.example.EmlReader.dto.PstRequest;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/pst")
@CrossOrigin(originPatterns = "${app.cors.origin-patterns}")
public class PstController {

    @Autowired
    private PstService pstService;

    @PostMapping("/convert")
    public ResponseEntity<?> convert(@RequestBody PstRequest request) {
        try {
            BackupReport report;

            // A positive size selects split output; zero or a negative value selects a single
            // file, so a splitSize of 0 goes to convertToSinglePst.
            int splitSize = request.getSplitPst();
            if (splitSize > 0) {
                // The last argument is the negation of isIncludeAttachment, so the service
                // receives an exclude flag: a request with includeAttachment true passes false.
                report = pstService.convertToSplitPst(
                        request.getInputPaths(),
                        request.getOutputDir(),
                        request.getSelectedFolder(),
                        request.getSplitPst(),
                        request.getStartDate(),
                        request.getEndDate(),
                        request.isIncludeReport(),
                        !request.isIncludeAttachment()
                );
            } else {
                // Same arguments as the split call, without the split size.
                report = pstService.convertToSinglePst(
                        request.getInputPaths(),
                        request.getOutputDir(),
                        request.getSelectedFolder(),
                        request.getStartDate(),
                        request.getEndDate(),
                        request.isIncludeReport(),
                        !request.isIncludeAttachment()
                );
            }

            // Map.of rejects null values, so a null report would throw here and end up in the 500
            // branch below.
            return ResponseEntity.ok(Map.of(
                    "success", true,
                    "report", report
            ));

        } catch (Exception e) {
            e.printStackTrace();
            // String.valueOf turns a null message into the text "null", because Map.of would throw
            // on a null value.
            return ResponseEntity.internalServerError().body(
                    Map.of(
                            "success", false,
                            "message", String.valueOf(e.getMessage())
                    )
            );
        }
    }

}
