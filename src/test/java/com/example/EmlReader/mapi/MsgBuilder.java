/*
 * Builds a compound-file .msg in memory and writes it out on save. The constructor creates the
 * top-level Props, recipient and attachment add numbered storages each with their own Props, and
 * named hands out tags from 0x8000 upward. Each put writes string and binary values to their own
 * streams at once but only buffers the 16-byte property entries. save then writes every buffered
 * property stream and the name-to-id mapping, so all properties must be added before save.
 */
package com.example.EmlReader.mapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * Writes a .msg file with POIFS as MS-OXMSG lays it out: a property stream per storage, strings and
 * binaries in __substg1.0_ streams, recipient and attachment storages, named properties mapped in
 * __nameid_version1.0.
 */
final class MsgBuilder {
    /**
     * Property set GUIDs passed to named; a GUID's place in the GUID stream follows the order in
     * which save first meets it.
     */
    static final String ADDRESS = "{00062004-0000-0000-C000-000000000046}", APPOINTMENT = "{00062002-0000-0000-C000-000000000046}",
            TASK = "{00062003-0000-0000-C000-000000000046}", COMMON = "{00062008-0000-0000-C000-000000000046}",
            NOTE = "{0006200E-0000-0000-C000-000000000046}", LOG = "{0006200A-0000-0000-C000-000000000046}";

    private final POIFSFileSystem fs = new POIFSFileSystem();
    private final List<Props> storages = new ArrayList<>();
    /**
     * Keys of the form guid#lid in order of first use; a key's position is its tag's high word
     * minus 0x8000.
     */
    private final List<String> names = new ArrayList<>();
    final Props top;
    private int recipients, attachments;

    MsgBuilder(String messageClass) throws Exception {
        top = new Props(fs.getRoot(), 32).str(0x001A001F, messageClass);
    }

    /** The tag of a named property (guid, lid) of the given type, mapped on first use. */
    int named(String guid, int lid, int type) {
        String key = guid + "#" + lid;
        if (!names.contains(key)) names.add(key);
        // Example: the first key seen gets 0x8000 and, for type 0x1F, tag 0x8000001F; the next new
        // key gets 0x8001001F, and a repeated key returns its earlier tag.
        return (0x8000 + names.indexOf(key)) << 16 | type;
    }

    Props recipient(int type, String name, String email) throws Exception {
        // Storages are numbered from 0 in eight hex digits, so the first is
        // __recip_version1.0_#00000000.
        DirectoryEntry d = fs.getRoot().createDirectory(String.format("__recip_version1.0_#%08X", recipients++));
        return new Props(d, 8).str(0x3001001F, name).str(0x3003001F, email).i32(0x0C150003, type);
    }

    Props attachment(String name, byte[] data) throws Exception {
        DirectoryEntry d = fs.getRoot().createDirectory(String.format("__attach_version1.0_#%08X", attachments++));
        return new Props(d, 8).i32(0x37050003, 1).str(0x3707001F, name).bin(0x37010102, data);
    }

    Path save(Path file) throws Exception {
        for (Props p : storages) p.dir.createDocument("__properties_version1.0", new ByteArrayInputStream(p.out.toByteArray()));
        List<String> guids = new ArrayList<>();
        ByteBuffer entries = le(names.size() * 8);
        for (int i = 0; i < names.size(); i++) {
            String[] k = names.get(i).split("#");
            if (!guids.contains(k[0])) guids.add(k[0]);
            // Each 8-byte entry holds the lid, then the entry's index in the high half and the
            // GUID's position plus 3, shifted left one bit; the first GUID gives 3 << 1 = 6.
            entries.putInt(Integer.parseInt(k[1])).putInt(i << 16 | (3 + guids.indexOf(k[0])) << 1);
        }
        byte[] g = new byte[guids.size() * 16];
        for (int i = 0; i < guids.size(); i++) new ClassID(guids.get(i)).write(g, i * 16);
        DirectoryEntry n = fs.getRoot().createDirectory("__nameid_version1.0");
        n.createDocument("__substg1.0_00020102", new ByteArrayInputStream(g));
        n.createDocument("__substg1.0_00030102", new ByteArrayInputStream(entries.array()));
        // The string-name stream stays empty because every name mapped here is numeric.
        n.createDocument("__substg1.0_00040102", new ByteArrayInputStream(new byte[0]));
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            fs.writeFilesystem(out);
        }
        return file;
    }

    static ByteBuffer le(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }

    /** FILETIME of an ISO instant. */
    static long time(String iso) { return (Instant.parse(iso).toEpochMilli() + 11644473600000L) * 10000; }

    final class Props {
        final DirectoryEntry dir;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Props(DirectoryEntry dir, int header) {
            this.dir = dir;
            // The header is left all zero: 32 bytes for the top level, 8 for recipient and
            // attachment storages, as the callers pass.
            out.writeBytes(new byte[header]);
            storages.add(this);
        }

        Props put(int tag, byte[] value) throws Exception {
            ByteBuffer e = le(16).putInt(tag).putInt(6);
            int type = tag & 0xFFFF;
            if (type == 0x1E || type == 0x1F || type == 0x102) {
                dir.createDocument(String.format("__substg1.0_%08X", tag), new ByteArrayInputStream(value));
                // Stream-stored types record a size instead of the value, and UTF-16 strings add 2
                // for the terminator, so "Bob" (6 bytes) records 8.
                e.putInt(value.length + (type == 0x1F ? 2 : type == 0x1E ? 1 : 0));
            } else e.put(Arrays.copyOf(value, 8));
            out.writeBytes(e.array());
            return this;
        }

        Props str(int tag, String v) throws Exception { return put(tag, v.getBytes(StandardCharsets.UTF_16LE)); }
        Props bin(int tag, byte[] v) throws Exception { return put(tag, v); }
        Props i32(int tag, int v) throws Exception { return put(tag, le(4).putInt(v).array()); }
        Props time(int tag, String iso) throws Exception { return put(tag, le(8).putLong(MsgBuilder.time(iso)).array()); }
        Props dbl(int tag, double v) throws Exception { return put(tag, le(8).putDouble(v).array()); }
        Props bool(int tag, boolean v) throws Exception { return put(tag, new byte[] {(byte) (v ? 1 : 0)}); }
    }
}
