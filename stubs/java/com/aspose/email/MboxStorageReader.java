// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads an mbox file: each message starts at a line beginning "From "; a file whose first line is
 * not one holds no messages. One ">" is taken off ">From " lines (mboxrd quoting). Lines are read
 * as ISO-8859-1 so every byte comes back unchanged.
 */
public class MboxStorageReader implements AutoCloseable {
    private final String path;
    private final BufferedReader in;
    private String next;

    private MboxStorageReader(String path) throws IOException {
        this.path = path;
        in = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.ISO_8859_1));
        next = in.readLine();
        if (next != null && !next.startsWith("From ")) next = null;
    }

    public static MboxStorageReader createReader(String path, MboxLoadOptions options) throws IOException {
        return new MboxStorageReader(path);
    }

    /** The next message, or null at the end. */
    public MailMessage readNextMessage() throws Exception {
        if (next == null) return null;
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null && !line.startsWith("From ")) {
            sb.append(line.matches(">+From .*") ? line.substring(1) : line).append('\n');
        }
        next = line;
        // The blank line that ends each message belongs to the mbox, not to the message.
        if (sb.length() > 1 && sb.charAt(sb.length() - 2) == '\n') sb.setLength(sb.length() - 1);
        return new MailMessage(MailMessage.parse(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.ISO_8859_1))));
    }

    /** The number of messages in the file. */
    public int getTotalItemsCount() {
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.ISO_8859_1))) {
            int count = 0;
            String line = r.readLine();
            if (line == null || !line.startsWith("From ")) return 0;
            for (; line != null; line = r.readLine()) if (line.startsWith("From ")) count++;
            return count;
        } catch (IOException e) {
            return 0;
        }
    }

    public void dispose() {
        try {
            in.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() { dispose(); }
}
