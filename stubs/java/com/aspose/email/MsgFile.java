// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.apache.poi.hpsf.ClassID;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * The Outlook item file of MS-OXMSG, read and written with POIFS: a property stream per storage
 * (16-byte entries after a 32-byte header at the top, 24 in an embedded message, 8 in recipient and
 * attachment storages), variable-size values in __substg1.0_ streams, recipient and attachment
 * storages, and the named-property mapping in __nameid_version1.0 (the GUID, entry and string
 * streams; the hash buckets, which only serve look-ups by name, are not written).
 */
final class MsgFile {
    static final String PS_MAPI = "{00020328-0000-0000-C000-000000000046}";
    static final String PS_PUBLIC_STRINGS = "{00020329-0000-0000-C000-000000000046}";
    private static final String PROPS = "__properties_version1.0", SUB = "__substg1.0_",
            NAMEID = "__nameid_version1.0", RECIP = "__recip_version1.0_#", ATTACH = "__attach_version1.0_#";

    private MsgFile() { }

    static MapiMessage read(InputStream in) throws IOException {
        try (POIFSFileSystem fs = new POIFSFileSystem(in)) {
            return readMessage(fs.getRoot(), readNames(fs.getRoot()), 32);
        }
    }

    static void write(MapiMessage m, OutputStream out) throws IOException {
        try (POIFSFileSystem fs = new POIFSFileSystem()) {
            fs.getRoot().setStorageClsid(new ClassID("{00020D0B-0000-0000-C000-000000000046}"));
            writeMessage(fs.getRoot(), m, true);
            writeNames(fs.getRoot(), m.names);
            fs.writeFilesystem(out);
        }
    }

    private static MapiMessage readMessage(DirectoryEntry dir, Map<Integer, String> names, int header) throws IOException {
        MapiMessage m = new MapiMessage(names);
        readProps(dir, m.props, header);
        Map<String, DirectoryEntry> parts = new TreeMap<>();
        for (Entry e : dir) if (e instanceof DirectoryEntry) parts.put(e.getName(), (DirectoryEntry) e);
        for (Map.Entry<String, DirectoryEntry> e : parts.entrySet()) {
            DirectoryEntry d = e.getValue();
            if (e.getKey().startsWith(RECIP)) {
                MapiRecipient r = new MapiRecipient();
                readProps(d, r.props, 8);
                m.recipients.add(r);
            } else if (e.getKey().startsWith(ATTACH)) {
                MapiAttachment a = new MapiAttachment();
                readProps(d, a.props, 8);
                // An OLE object's storage is not read, and writeMessage creates an object storage
                // only for embedded messages, so loading and saving such a file drops the OLE
                // data, which Aspose.Email keeps on the attachment.
                Entry object = d.hasEntry(SUB + "3701000D") ? d.getEntry(SUB + "3701000D") : null;
                // The object of an embedded message (attach method 5) is a message storage; an OLE object's (6) is not.
                if (object instanceof DirectoryEntry && ((DirectoryEntry) object).hasEntry(PROPS))
                    a.embedded = readMessage((DirectoryEntry) object, names, 24);
                m.attachments.add(a);
            }
        }
        return m;
    }

    private static boolean variable(int type) {
        return type == 0x1E || type == 0x1F || type == 0x102 || type == 0x48 || type == 0x0D || (type & 0x1000) != 0;
    }

    private static boolean multiVariable(int type) { return type == 0x101E || type == 0x101F || type == 0x1102; }

    private static byte[] bytes(DirectoryEntry dir, String name) throws IOException {
        try (DocumentInputStream in = new DocumentInputStream((DocumentEntry) dir.getEntry(name))) {
            return in.readAllBytes();
        }
    }

    private static ByteBuffer le(byte[] b) { return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN); }

    private static void readProps(DirectoryEntry dir, MapiPropertyCollection props, int header) throws IOException {
        ByteBuffer b = le(bytes(dir, PROPS));
        b.position(Math.min(header, b.limit()));
        while (b.remaining() >= 16) {
            long tag = b.getInt() & 0xFFFFFFFFL;
            b.getInt();
            byte[] value = new byte[8];
            b.get(value);
            int type = (int) (tag & 0xFFFF);
            String name = SUB + String.format("%08X", tag);
            if (type == 0x0D) value = new byte[0];
            else if (variable(type)) {
                if (!dir.hasEntry(name)) continue;
                value = bytes(dir, name);
                if (multiVariable(type)) {
                    ByteArrayOutputStream packed = new ByteArrayOutputStream();
                    for (int i = 0; i < value.length / (type == 0x1102 ? 8 : 4); i++) {
                        byte[] v = bytes(dir, name + String.format("-%08X", i));
                        packed.write(le(new byte[4]).putInt(v.length).array());
                        packed.write(v);
                    }
                    value = packed.toByteArray();
                }
            }
            props.add(new MapiProperty(tag, value));
        }
    }

    private static void writeMessage(DirectoryEntry dir, MapiMessage m, boolean top) throws IOException {
        int nr = m.recipients.size(), na = m.attachments.size();
        ByteBuffer h = le(new byte[top ? 32 : 24]);
        h.position(8);
        h.putInt(nr).putInt(na).putInt(nr).putInt(na);
        writeProps(dir, m.props, h.array());
        for (int i = 0; i < nr; i++)
            writeProps(dir.createDirectory(RECIP + String.format("%08X", i)), m.recipients.get(i).props, new byte[8]);
        for (int i = 0; i < na; i++) {
            MapiAttachment a = m.attachments.get(i);
            DirectoryEntry d = dir.createDirectory(ATTACH + String.format("%08X", i));
            if (a.embedded != null) {
                a.props.add(new MapiProperty(0x3701000DL, new byte[0]));
                writeMessage(d.createDirectory(SUB + "3701000D"), a.embedded, false);
            }
            writeProps(d, a.props, new byte[8]);
        }
    }

    private static void writeProps(DirectoryEntry dir, MapiPropertyCollection props, byte[] header) throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(header);
        for (MapiProperty p : props.getValues()) {
            int type = p.type();
            ByteBuffer e = le(new byte[16]).putInt((int) p.tag).putInt(6);
            String name = SUB + String.format("%08X", p.tag);
            if (type == 0x0D) e.putInt(-1);
            else if (multiVariable(type)) {
                List<byte[]> values = MapiProperty.values(p.data);
                ByteBuffer lengths = le(new byte[values.size() * (type == 0x1102 ? 8 : 4)]);
                for (int i = 0; i < values.size(); i++) {
                    lengths.putInt(values.get(i).length);
                    if (type == 0x1102) lengths.putInt(0);
                    dir.createDocument(name + String.format("-%08X", i), new java.io.ByteArrayInputStream(values.get(i)));
                }
                dir.createDocument(name, new java.io.ByteArrayInputStream(lengths.array()));
                e.putInt(lengths.capacity());
            } else if (variable(type)) {
                dir.createDocument(name, new java.io.ByteArrayInputStream(p.data));
                e.putInt(p.data.length + (type == 0x1F ? 2 : type == 0x1E ? 1 : 0));
            } else e.put(Arrays.copyOf(p.data, 8));
            s.write(e.array());
        }
        dir.createDocument(PROPS, new java.io.ByteArrayInputStream(s.toByteArray()));
    }

    /** Named properties by property id: "{guid}#lid" (hex) for numeric names, "{guid}/name" for string names. */
    private static Map<Integer, String> readNames(DirectoryEntry root) throws IOException {
        Map<Integer, String> names = new HashMap<>();
        if (!root.hasEntry(NAMEID)) return names;
        DirectoryEntry d = (DirectoryEntry) root.getEntry(NAMEID);
        byte[] guids = d.hasEntry(SUB + "00020102") ? bytes(d, SUB + "00020102") : new byte[0];
        byte[] strings = d.hasEntry(SUB + "00040102") ? bytes(d, SUB + "00040102") : new byte[0];
        ByteBuffer e = le(bytes(d, SUB + "00030102"));
        while (e.remaining() >= 8) {
            int id = e.getInt(), ik = e.getInt(), gi = (ik >>> 1) & 0x7FFF;
            String guid = gi == 1 ? PS_MAPI : gi == 2 ? PS_PUBLIC_STRINGS : new ClassID(guids, (gi - 3) * 16).toString();
            names.put(0x8000 + (ik >>> 16), (ik & 1) == 0 ? guid + "#" + Integer.toHexString(id)
                    : guid + "/" + new String(strings, id + 4, le(strings).getInt(id), StandardCharsets.UTF_16LE));
        }
        return names;
    }

    private static void writeNames(DirectoryEntry root, Map<Integer, String> names) throws IOException {
        List<String> guids = new ArrayList<>();
        ByteArrayOutputStream entries = new ByteArrayOutputStream(), strings = new ByteArrayOutputStream();
        for (Map.Entry<Integer, String> n : new TreeMap<>(names).entrySet()) {
            String key = n.getValue();
            int cut = key.indexOf('}') + 1;
            String guid = key.substring(0, cut);
            if (!guid.equals(PS_MAPI) && !guid.equals(PS_PUBLIC_STRINGS) && !guids.contains(guid)) guids.add(guid);
            int gi = guid.equals(PS_MAPI) ? 1 : guid.equals(PS_PUBLIC_STRINGS) ? 2 : 3 + guids.indexOf(guid);
            boolean string = key.charAt(cut) == '/';
            int id;
            if (string) {
                id = strings.size();
                byte[] s = key.substring(cut + 1).getBytes(StandardCharsets.UTF_16LE);
                strings.write(le(new byte[4]).putInt(s.length).array());
                strings.write(s);
                strings.write(new byte[(4 - s.length % 4) % 4]);
            } else id = Integer.parseInt(key.substring(cut + 1), 16);
            entries.write(le(new byte[8]).putInt(id).putInt((n.getKey() - 0x8000) << 16 | gi << 1 | (string ? 1 : 0)).array());
        }
        byte[] g = new byte[guids.size() * 16];
        for (int i = 0; i < guids.size(); i++) new ClassID(guids.get(i)).write(g, i * 16);
        DirectoryEntry d = root.createDirectory(NAMEID);
        d.createDocument(SUB + "00020102", new java.io.ByteArrayInputStream(g));
        d.createDocument(SUB + "00030102", new java.io.ByteArrayInputStream(entries.toByteArray()));
        d.createDocument(SUB + "00040102", new java.io.ByteArrayInputStream(strings.toByteArray()));
    }
}
