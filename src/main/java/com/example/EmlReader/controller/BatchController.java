/*
 * Runs one conversion over several input paths into a target format given by a JSON BatchRequest.
 * convertBatch checks the input list, maps the lowercased format to one of the injected services
 * through getServiceForFormat, and calls that service's convertBatch. The call carries the
 * request's folder, date range, report and attachment options and allowed paths. A missing or
 * empty input list or an unknown format gives 400, any exception gives 500 with its message, and
 * success returns the BackupReport.
 */
package com.example.EmlReader.controller;

import com.example.EmlReader.Service.BaseBackupService;
import com.example.EmlReader.Service.CsvService;
import com.example.EmlReader.Service.DocService;
import com.example.EmlReader.Service.DocxService;
import com.example.EmlReader.Service.EML_EMLX_Service;
import com.example.EmlReader.Service.HtmlService;
import com.example.EmlReader.Service.MboxService;
import com.example.EmlReader.Service.MhtService;
import com.example.EmlReader.Service.MsgService;
import com.example.EmlReader.Service.PdfService;
import com.example.EmlReader.dto.BackupReport;
import com.example.EmlReader.dto.BatchRequest;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/batch")
@CrossOrigin(originPatterns = "${app.cors.origin-patterns}")
public class BatchController {

    /**
     * Each injected service handles one output format behind the BaseBackupService type;
     * getServiceForFormat is where one of them is chosen per request.
     */
    @Autowired
    private PdfService pdfService;

    @Autowired
    private DocxService docxService;

    @Autowired
    private DocService docService;

    @Autowired
    private HtmlService htmlService;

    @Autowired
    private CsvService csvService;

    @Autowired
    private MsgService msgService;

    @Autowired
    private MboxService mboxService;

    @Autowired
    private EML_EMLX_Service emlService;

    @Autowired
    private MhtService mhtService;

    @PostMapping("/convert")
    public ResponseEntity<?> convertBatch(@RequestBody BatchRequest request) {
        try {
            // Null and empty input lists are both rejected before any format lookup.
            if (request.getInputPaths() == null || request.getInputPaths().isEmpty()) {
                return ResponseEntity.badRequest()
                        .body(Map.of("success", false, "message", "No input paths provided"));
            }

            // A null format becomes the empty string, which matches no case and yields the
            // "Unsupported format" 400 response. "PDF" is lowercased to "pdf", so the format match
            // ignores case.
            String format = request.getFormat() != null ? request.getFormat().toLowerCase() : "";
            BaseBackupService service = getServiceForFormat(format);

            if (service == null) {
                return ResponseEntity.badRequest()
                        .body(Map.of("success", false, "message", "Unsupported format: " + format));
            }

            // The lowercased format is passed on as well; since "eml" and "emlx" select the same
            // service, this argument is what carries the difference.
            BackupReport report = service.convertBatch(
                    request.getInputPaths(),
                    request.getOutputDir(),
                    request.getSelectedFolder(),
                    request.getStartDate(),
                    request.getEndDate(),
                    format,
                    request.isIncludeReport(),
                    request.isIncludeAttachment(),
                    request.getAllowedPaths());

            return ResponseEntity.ok(Map.of("success", true, "report", report));
        } catch (Exception e) {
            return ResponseEntity.internalServerError()
                    .body(Map.of("success", false, "message", String.valueOf(e.getMessage())));
        }
    }

    /**
     * Returns null for any format not listed, and the caller turns that into a 400. Both "eml" and
     * "emlx" map to emlService.
     */
    private BaseBackupService getServiceForFormat(String format) {
        return switch (format) {
            case "pdf" -> pdfService;
            case "docx" -> docxService;
            case "doc" -> docService;
            case "html" -> htmlService;
            case "csv" -> csvService;
            case "msg" -> msgService;
            case "mbox" -> mboxService;
            case "eml", "emlx" -> emlService;
            case "mht" -> mhtService;
            default -> null;
        };
    }
}
