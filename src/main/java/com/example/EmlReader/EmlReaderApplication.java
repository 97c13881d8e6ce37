/*
 * Starts the Spring application and then activates the Aspose.Email and Aspose.Words licenses from
 * a license API on the local machine. The API's port comes from LicensePortService.
 * activateAsposeLicenses fetches the license text over HTTP and reduces a quoted JSON string, a
 * JSON object or Base64 text to raw XML. It then applies that XML to both libraries. Failures
 * never throw out of activation; they come back as false plus text in the caller's StringBuilder.
 * main only logs them, so the application keeps running without a license.
 */
package com.example.EmlReader;

import com.aspose.email.License;
import com.example.EmlReader.Service.LicensePortService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;

@SpringBootApplication
public class EmlReaderApplication {

	private final static Logger logger = LoggerFactory.getLogger(EmlReaderApplication.class);

	public static void main(String[] args) {
		// The context must be running first, because the port service bean and the wrapped console
		// streams both come from it.
		ApplicationContext context = SpringApplication.run(EmlReaderApplication.class, args);
		try {
			LicensePortService licensePortService = context.getBean(LicensePortService.class);
			int licensePort = licensePortService.getPort();
			logger.info("License Port: {}", licensePort);

			// Activate Aspose licenses using the license API on the resolved port
			StringBuilder asposeError = new StringBuilder();
			boolean isAsposeActivated = activateAsposeLicenses(licensePort, asposeError);
			if (isAsposeActivated) {
				logger.info("Aspose Email & Words licenses activated successfully.");
			} else {
				logger.warn("Aspose licenses activation warning: {}", asposeError);
			}
		} catch (Exception exception) {
			// Reached only for errors outside activation, such as a failed bean lookup or port
			// lookup; only the message is logged, not the stack trace.
			logger.error("Activation failed: {}", exception.getMessage());
		}
	}

	/**
	 * Fetches Aspose license from license API and applies to Aspose.Email and Aspose.Words.
	 *
	 * @param licensePort the port on which the license API is running
	 * @param error       StringBuilder to collect error messages
	 * @return true if activation succeeded
	 */
	public static boolean activateAsposeLicenses(int licensePort, StringBuilder error) {
		// Passes through each normalization stage in turn; activation below is reached only once
		// it starts with "<".
		String license = "";
		try {
			// Fetch Aspose License from license API on 127.0.0.1
			HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
			String host = "127.0.0.1";
			// The client allows 5 seconds to connect and the request allows 10 seconds in total.
			HttpRequest request = HttpRequest.newBuilder().uri(URI.create("http://" + host + ":" + licensePort + "/aspose/lic")).header("Accept", "*/*").timeout(Duration.ofSeconds(10)).GET().build();
			HttpResponse<String> response;
			try {
				// Only a ConnectException triggers the retry on "localhost"; timeouts and other
				// I/O errors go straight to the outer catch.
				response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
			} catch (ConnectException ce) {
				// Fallback to "localhost" if 127.0.0.1 fails
				request = HttpRequest.newBuilder().uri(URI.create("http://localhost:" + licensePort + "/aspose/lic")).header("Accept", "*/*").timeout(Duration.ofSeconds(10)).GET().build();
				response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
			}

			System.out.println("License API response code: " + response.statusCode());
			// Any status outside 200–299 fails, and the response body is included in the message.
			if (response.statusCode() < 200 || response.statusCode() >= 300) {
				String msg = "License API returned HTTP " + response.statusCode() + ": " + response.body();
				System.err.println(msg);
				if (error != null) error.append(msg);
				return false;
			}
			license = response.body();

			if (license == null || license.trim().isEmpty()) {
				String msg = "License API returned empty license body.";
				System.err.println(msg);
				if (error != null) error.append(msg);
				return false;
			}

			// Normalize: strip surrounding double-quotes if the API returned JSON string
			license = license.trim();
			// The length check leaves a lone quote or a bare "" unstripped; both then fail the XML
			// check. Escaped \r\n is replaced before \n so that a Windows line break becomes one
			// real break and not a stray backslash-r.
			if (license.startsWith("\"") && license.endsWith("\"") && license.length() > 2) {
				license = license.substring(1, license.length() - 1).replace("\\\"", "\"").replace("\\r\\n", "\r\n").replace("\\n", "\n").trim();
			}

			// Unwrap a JSON object carrying the license in a "license" field
			if (license.startsWith("{") && license.contains("\"license\"")) {
				try {
					// If parsing fails, the text is kept unchanged and still goes through the
					// Base64 and XML checks.
					JsonNode node = new ObjectMapper().readTree(license);
					if (node.has("license")) {
						license = node.get("license").asText().trim();
					}
				} catch (Exception ex) {
					System.out.println("Failed to parse license JSON: {} " + ex.getMessage());
				}
			}


			// Check if it's base64
			if (!license.startsWith("<") && !license.isEmpty()) {
				try {
					// Decoded text replaces the license only if it starts with "<". Input that is
					// not valid Base64 throws, the exception is swallowed, and the text is left
					// unchanged.
					byte[] decoded = Base64.getDecoder().decode(license);
					String decodedStr = new String(decoded, StandardCharsets.UTF_8).trim();
					if (decodedStr.startsWith("<")) {
						license = decodedStr;
					}
				} catch (Exception ignored) {
				}
			}

			if (!license.startsWith("<")) {
				// The message shows at most the first 100 characters of what was received.
				String msg = "Data at root level is not valid XML (preview: " + (license.length() > 100 ? license.substring(0, 100) : license) + ")";
				System.err.println(msg);
				if (error != null) error.append(msg);
				return false;
			}
		} catch (Exception e) {
			// Falls back to the exception's simple class name when it has no message.
			String detail = (e.getMessage() == null || e.getMessage().isEmpty()) ? e.getClass().getSimpleName() : e.getMessage();
			String msg = "Failed to fetch Aspose license (port " + licensePort + "): " + detail;
			System.err.println(msg);
			if (error != null) error.append(msg);
			return false;
		}

		// Apply Aspose license to Aspose.Email and Aspose.Words
		boolean emailSuccess = false;
		boolean wordsSuccess = false;

		// Each product gets its own stream over the same bytes, because reading the license uses
		// up a stream.
		try (InputStream emailStream = new ByteArrayInputStream(license.getBytes(StandardCharsets.UTF_8))) {
			License asposeEmailLicense = new License();
			asposeEmailLicense.setLicense(emailStream);
			System.out.println("Aspose.Email license activated successfully.");
			emailSuccess = true;
		} catch (Exception e) {
			String msg = "Aspose.Email license activation failed: " + e.getMessage();
			System.out.println(msg);
			// Messages here end with "; " so that failures for both products can share the
			// builder.
			if (error != null) error.append(msg).append("; ");
		}

		try (InputStream wordsStream = new ByteArrayInputStream(license.getBytes(StandardCharsets.UTF_8))) {
			com.aspose.words.License asposeWordsLicense = new com.aspose.words.License();
			asposeWordsLicense.setLicense(wordsStream);
			System.out.println("Aspose.Words license activated successfully.");
			wordsSuccess = true;
		} catch (Exception e) {
			String msg = "Aspose.Words license activation failed: " + e.getMessage();
			System.out.println(msg);
			if (error != null) error.append(msg).append("; ");
		}

		// True only if both succeed; for example, Email succeeding and Words failing returns
		// false, with only the Words message in error.
		return emailSuccess && wordsSuccess;
	}

}
