package com.example.EmlReader.mapi;

import static org.assertj.core.api.Assertions.assertThat;

import com.example.EmlReader.ServiceTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

/** The read flag behind the unread counts, and a file that is no .msg. */
class MsgRulesTest extends ServiceTestBase {

    /** The mbox unread count reads the read flag that fromMailMessage sets: clear for X-Unread 1 or true only. */
    @Test
    void readFlagFollowsXUnread() throws Exception {
        StringBuilder box = new StringBuilder();
        for (String h : new String[] {"X-Unread: 1\n", "X-Unread: TRUE\n", "X-Unread: 0\n", ""})
            box.append("From a@example.com Mon Jan 15 10:00:00 2024\nFrom: a@example.com\nSubject: S\n").append(h).append("\nBody\n\n");
        Path mbox = Files.writeString(tempDir.resolve("box.mbox"), box);
        assertThat(rest.postForObject("/api/mbox/unread-count", Map.of("mboxPath", mbox.toString()), Map.class)).containsEntry("unreadCount", 2);
    }

    @Test
    void fileThatIsNoCompoundFileIsRefused() throws Exception {
        Path bad = Files.writeString(tempDir.resolve("bad.msg"), "From: a@example.com\n\nnot a compound file\n");
        ResponseEntity<String> answer = rest.postForEntity("/api/msg/preview", Map.of("filePath", bad.toString()), String.class);
        assertThat(answer.getStatusCode().value()).isEqualTo(500);
        assertThat(answer.getBody()).startsWith("Corrupted Mail: Failed to parse MSG file");
    }
}
