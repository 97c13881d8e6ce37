/*
 * Calls each licensing and progress endpoint while the local licensing service refuses, and checks
 * that each one still answers, mostly with demo results, instead of failing.
 */
package com.example.EmlReader;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

/** The licensing and progress endpoints, answered while the licence stand-in refuses. */
class LicensingEndpointsTest extends ServiceTestBase {

    @Test
    void fullStatusFallsBackToDemoWithTheError() {
        // full-status still answers, with toolStatus Demo and the refused 403 carried somewhere in
        // the body.
        Map<?, ?> body = rest.getForObject("/api/full-status", Map.class);
        assertThat(String.valueOf(body.get("toolStatus"))).isEqualToIgnoringCase("Demo");
        assertThat(body.toString()).contains("403");
    }

    @Test
    void toolStatusIsDemo() {
        assertThat(rest.getForObject("/api/tool-status", String.class)).containsIgnoringCase("Demo");
    }

    @Test
    void verifyLicenseIsDemo() {
        assertThat(rest.getForObject("/api/verify-license", String.class)).contains("DEMO");
    }

    @Test
    void machineIdIsAnswered() {
        ResponseEntity<String> response = rest.getForEntity("/api/machine-id", String.class);
        assertThat(response.getStatusCode().is2xxSuccessful()).isTrue();
        assertThat(response.getBody()).isNotBlank();
    }

    @Test
    void licensingCheckPassesInDemo() {
        // The item check still succeeds in demo mode, so conversions can go on under the cap.
        assertThat(rest.getForObject("/api/licensing-check?itemEmail=a@b.c", String.class)).contains("SUCCESS");
    }

    @Test
    void activateFails() {
        // A licence file path that does not exist must end in FAILED, not an error.
        Map<?, ?> body = rest.postForObject("/activate", Map.of("LicensePath", "/nowhere.lic"), Map.class);
        assertThat(body.get("status")).isEqualTo("FAILED");
    }

    @Test
    void activateKeyIsRefused() {
        assertThat(rest.postForObject("/api/license/activate-key", Map.of("LicenseKey", "ABC"), String.class)).contains("false");
    }

    @Test
    void subscriptionRequestIsEmpty() {
        // The subscription request yields no body while the licensing service refuses.
        ResponseEntity<String> response = rest.postForEntity("/generate/subscription", Map.of(), String.class);
        assertThat(response.getBody()).isNullOrEmpty();
    }

    @Test
    void progressCancelAndReset() {
        // Only checks that each call answers 2xx; the progress values themselves are not
        // inspected.
        assertThat(rest.getForEntity("/api/progress", String.class).getStatusCode().is2xxSuccessful()).isTrue();
        assertThat(rest.getForEntity("/api/cancel", String.class).getStatusCode().is2xxSuccessful()).isTrue();
        assertThat(rest.getForEntity("/api/reset-progress", String.class).getStatusCode().is2xxSuccessful()).isTrue();
    }
}
