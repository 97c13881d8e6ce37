// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/** An attachment of a message: its properties, and the message it holds when it embeds one. */
public class MapiAttachment {
    final MapiPropertyCollection props = new MapiPropertyCollection();
    MapiMessage embedded;

    public String getLongFileName() {
        String n = props.str(0x3707001FL);
        return n != null ? n : props.str(0x3704001FL);
    }
    public String getDisplayName() { return props.str(0x3001001FL); }
    public MapiPropertyCollection getProperties() { return props; }
    public String getMimeTag() { return props.str(0x370E001FL); }

    /** The attached bytes: PidTagAttachDataBinary, or an embedded message as a .msg file. */
    byte[] data() {
        if (embedded != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            embedded.save(out);
            return out.toByteArray();
        }
        MapiProperty p = props.get_Item(0x37010102L);
        return p == null ? new byte[0] : p.data;
    }

    public void save(String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            save(out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void save(OutputStream stream) {
        try {
            stream.write(data());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
