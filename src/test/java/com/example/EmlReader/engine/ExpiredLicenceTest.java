/*
 * Forces the licence service to report a conversion limit of -1 and checks that /api/msg/convert
 * answers 403 with the expired-licence message and writes nothing. The spy keeps the real
 * Licensing bean in place and replaces only getConversionLimit.
 */
package com.example.EmlReader.engine;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.doReturn;

import com.example.EmlReader.Service.Licensing;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

/** With the conversion limit at -1 (an expired licence) no conversion runs. */
class ExpiredLicenceTest extends EngineTestBase {

    @MockitoSpyBean
    private Licensing licensing;

    @Test
    void msgConvertIsForbidden() throws Exception {
        // doReturn stubs the spy without running the real getConversionLimit, which
        // when(...).thenReturn would call once while setting up the stub.
        doReturn(-1).when(licensing).getConversionLimit();
        Path eml = write(tempDir.resolve("a.eml"), eml("Blocked"));
        Path out = Files.createDirectories(tempDir.resolve("out"));
        ResponseEntity<Map> answer = rest.postForEntity("/api/msg/convert",
                Map.of("inputPath", eml.toString(), "outputDir", out.toString(), "selectedFolder", "Inbox"), Map.class);
        assertThat(answer.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(answer.getBody().get("message")).isEqualTo("License expired or not active. Conversion is not allowed.");
        // An empty output folder shows the request was refused before any file was written.
        assertThat(out).isEmptyDirectory();
    }
}
