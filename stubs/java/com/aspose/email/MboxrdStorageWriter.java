// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Appends messages to an mbox file in the mboxrd form: a "From " line, ">From " quoting, a blank line after each. */
public class MboxrdStorageWriter {
    private final OutputStream out;

    public MboxrdStorageWriter(String path, boolean leaveOpen) {
        try {
            out = new FileOutputStream(path, true);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void writeMessage(MailMessage message) throws Exception {
        ByteArrayOutputStream eml = new ByteArrayOutputStream();
        message.toMimeMessage().writeTo(eml);
        MailAddress from = message.getFrom();
        Date date = message.getDate() != null ? message.getDate() : new Date();
        StringBuilder sb = new StringBuilder("From ")
                .append(from == null ? "MAILER-DAEMON" : from.address.getAddress()).append(' ')
                .append(new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US).format(date)).append('\n');
        for (String line : eml.toString(StandardCharsets.ISO_8859_1).split("\r?\n", -1)) {
            sb.append(line.matches(">*From .*") ? ">" + line : line).append('\n');
        }
        if (!sb.toString().endsWith("\n\n")) sb.append('\n');
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    public void dispose() {
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }
}
