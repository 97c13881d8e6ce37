/*
 * Converts mail to MSG through POST /api/msg/convert, which takes every option from a JSON map,
 * validates the input and output paths and the input file type, and then calls MsgService. The
 * input may name a single message inside an MBOX file as "path:index", and then only the part
 * before the colon must exist. License failures, recognised by their message text, map to 403, and
 * all other failures map to 500.
 */
package com.example.EmlReader.controller;

import com.example.EmlReader.Service.MsgService;
import com.example.EmlReader.dto.BackupReport;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/msg")
@CrossOrigin(originPatterns = "${app.cors.origin-patterns}")
public class MsgController {

	@Autowired
	MsgService service;

	@PostMapping("/convert")
	public ResponseEntity<?> convertToMsg(@RequestBody Map<String, Object> payload) {
		try {
			String inputPath = (String) payload.get("inputPath");
			String outputDir = (String) payload.get("outputDir");
			String selectedFolder = (String) payload.get("selectedFolder");
			String startDate = (String) payload.get("startDate");
			String endDate = (String) payload.get("endDate");
			// The flags fall back to true and false only when their key is absent; a key that is
			// present with a null value unboxes to an exception, which the catch reports as a 500.
			// allowedPaths defaults to an empty list, whereas the query-parameter converters get
			// null when no body is sent.
			boolean includeReport = payload.containsKey("includeReport") ? (Boolean) payload.get("includeReport")
					: true;
			boolean isIncludeAttachment = payload.containsKey("isIncludeAttachment")
					? (Boolean) payload.get("isIncludeAttachment")
					: false;
			List<String> allowedPaths = payload.containsKey("allowedPaths") ? (List<String>) payload.get("allowedPaths")
					: List.of();

			// All three are required; the date fields may stay null.
			if (inputPath == null || outputDir == null || selectedFolder == null) {
				return ResponseEntity.badRequest()
						.body(Map.of("success", false, "message", "Missing inputPath, outputDir or selectedFolder"));
			}

			// Trimming before the File objects are built stops leading or trailing spaces from
			// making an existing path look missing.
			inputPath = inputPath.trim();
			outputDir = outputDir.trim();

			java.io.File input = new java.io.File(inputPath);
			java.io.File output = new java.io.File(outputDir);

			// Handle MBOX Item format (e.g. /path/to/file.mbox:123)
			boolean isMboxItem = false;
			// lastIndexOf finds the final colon. "C:\mail\box.mbox:123" gives lastColon 16 with
			// the digit suffix "123", so it is an item. "C:\mail\box.mbox" gives lastColon 1,
			// which fails the check, so it is not.
			int lastColon = inputPath.lastIndexOf(':');
			if (lastColon > 1) { // Avoid index 0 or 1 (drive letter)
				String potentialIndex = inputPath.substring(lastColon + 1);
				if (potentialIndex.matches("\\d+")) {
					isMboxItem = true;
				}
			}

			// For an item, only the file before the colon is checked for existence. input still
			// holds the full "path:index" string, so input.isFile() below is false for it unless a
			// file with that exact name exists.
			if (isMboxItem) {
				String realPath = inputPath.substring(0, lastColon);
				if (!new java.io.File(realPath).exists()) {
					return ResponseEntity.badRequest()
							.body(Map.of("success", false, "message", "Input MBOX file not found"));
				}
			} else if (!input.exists()) {
				return ResponseEntity.badRequest().body(Map.of("success", false, "message", "Input path not found"));
			}

			// The output directory must already exist; it is not created here.
			if (!output.exists() || !output.isDirectory()) {
				return ResponseEntity.badRequest().body(Map.of("success", false, "message", "Invalid output directory"));
			}

			// Only a single input file is type-checked; directories pass through. The extension
			// match ignores case, and a file with none of the listed extensions is still accepted
			// when ExportUtility.isMboxFile recognises it.
			if (input.isFile()) {
				String name = input.getName().toLowerCase();
				if (!name.endsWith(".eml") && !name.endsWith(".emlx") && !name.endsWith(".mbox")
						&& !com.example.EmlReader.utility.ExportUtility.isMboxFile(input)) {
					return ResponseEntity.badRequest()
							.body(Map.of("success", false, "message", "Unsupported file type"));
				}
			}

			BackupReport report = service.convertToMsg(inputPath, outputDir, selectedFolder, startDate, endDate,
					includeReport, isIncludeAttachment, allowedPaths);

			return ResponseEntity
					.ok(Map.of("success", true, "message", "Conversion completed", "report", report));

		} catch (Exception e) {
			e.printStackTrace();
			// The 403 depends on the service's message text containing "License expired" or "not
			// active", so rewording those messages changes the status code. A null message falls
			// through to the 500 below.
			if (e.getMessage() != null
					&& (e.getMessage().contains("License expired") || e.getMessage().contains("not active"))) {
				return ResponseEntity.status(HttpStatus.FORBIDDEN)
						.body(Map.of("success", false, "message", e.getMessage()));
			}
			return ResponseEntity.internalServerError()
					.body(Map.of("success", false, "message", "Conversion failed: " + e.getMessage()));
		}
	}
}
