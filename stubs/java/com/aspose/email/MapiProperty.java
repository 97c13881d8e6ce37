// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * One MAPI property (MS-OXCDATA): a tag (id in the high 16 bits, type in the low 16) and its value
 * as bytes: little-endian for the fixed-size types, UTF-16LE for PtypString, bytes for
 * PtypString8 and PtypBinary; multi-valued strings and binaries as (4-byte length, value) runs.
 */
public class MapiProperty {
    final long tag;
    final byte[] data;

    public MapiProperty(long tag, byte[] data) {
        this.tag = tag & 0xFFFFFFFFL;
        this.data = data;
    }

    int type() { return (int) (tag & 0xFFFF); }

    static MapiProperty ofString(long tag, String s) {
        return new MapiProperty((tag & ~0xFFFFL) | 0x1F, s.getBytes(StandardCharsets.UTF_16LE));
    }

    static MapiProperty ofLong(long tag, long v) {
        return new MapiProperty(tag, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(v).array());
    }

    static MapiProperty ofDate(long tag, java.util.Date d) {
        return ofLong(tag, (d.getTime() + 11644473600000L) * 10000);
    }

    private ByteBuffer le() {
        return ByteBuffer.wrap(java.util.Arrays.copyOf(data, Math.max(8, data.length))).order(ByteOrder.LITTLE_ENDIAN);
    }

    public String getString() {
        switch (type()) {
            case 0x1F: return text(data, true);
            case 0x1E: return text(data, false);
            case 0x101F: case 0x101E: return String.join("; ", getStrings());
            default: return toString();
        }
    }

    private static String text(byte[] b, boolean unicode) {
        String s;
        if (unicode) s = new String(b, StandardCharsets.UTF_16LE);
        else try {
            s = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            s = new String(b, Charset.forName("windows-1252"));
        }
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == 0) end--;
        return s.substring(0, end);
    }

    /** The values of a multi-valued string property. */
    String[] getStrings() {
        List<String> out = new ArrayList<>();
        for (byte[] v : values(data)) out.add(text(v, type() == 0x101F));
        return out.toArray(new String[0]);
    }

    static List<byte[]> values(byte[] packed) {
        List<byte[]> out = new ArrayList<>();
        ByteBuffer b = ByteBuffer.wrap(packed).order(ByteOrder.LITTLE_ENDIAN);
        while (b.remaining() >= 4) {
            byte[] v = new byte[b.getInt()];
            b.get(v);
            out.add(v);
        }
        return out;
    }

    public long getLong() {
        switch (type()) {
            case 0x02: return le().getShort();
            case 0x03: case 0x0A: return le().getInt();
            case 0x0B: return data.length > 0 && data[0] != 0 ? 1 : 0;
            case 0x05: return (long) le().getDouble();
            default: return le().getLong();
        }
    }

    public int getInt32() { return (int) getLong(); }

    double getDouble() { return type() == 0x05 ? le().getDouble() : getLong(); }

    boolean getBoolean() { return getLong() != 0; }

    /** A PtypTime value: 100-nanosecond intervals since 1601-01-01 UTC. */
    java.util.Date getDate() {
        long ft = le().getLong();
        return ft == 0 ? null : new java.util.Date(ft / 10000 - 11644473600000L);
    }

    @Override
    public String toString() {
        switch (type()) {
            case 0x1F: case 0x1E: case 0x101F: case 0x101E: return getString();
            case 0x02: case 0x03: case 0x14: return String.valueOf(getLong());
            case 0x0B: return String.valueOf(getBoolean());
            case 0x05: return String.valueOf(getDouble());
            case 0x40: return String.valueOf(getDate());
            default: return HexFormat.of().formatHex(data);
        }
    }
}
