package com.example.EmlReader.utility;

import com.aspose.email.MapiAttachment;
import com.aspose.email.MapiMessage;
import com.aspose.email.MapiProperty;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapiHtmlUtils {

    /**
     * Returns HTML with inline images embedded as data URIs. A null message gives "". A message
     * with no HTML gives its plain-text body, escaped and wrapped.
     */
    public static String getEnrichedHtmlBody(MapiMessage msg) {
        if (msg == null) return "";
        
        // 1. Get raw HTML
        String html = msg.getBodyHtml();
        
        // 2. Handle empty HTML fallback to escaped plain text
        if (html == null || html.trim().isEmpty()) {
            String body = msg.getBody();
            if (body == null) body = "";
            return "<div style=\"white-space: pre-wrap; font-family: sans-serif;\">" +
                   body.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") +
                   "</div>";
        }

        // 3. Process attachments to replace CID, Content-ID, and Attachment Names
        for (int i = 0; i < msg.getAttachments().size(); i++) {
            MapiAttachment att = msg.getAttachments().get_Item(i);
            
            // Check if this attachment is inline
            boolean isInline = false;
            
            // 1. Check Flags (0x3714)
            MapiProperty flagsProp = att.getProperties().get_Item(0x37140003L);
            if (flagsProp != null && (flagsProp.getLong() & 4L) != 0) {
                isInline = true;
            }
            
            // 2. Check Content-ID (0x3712)
            MapiProperty cidProp = att.getProperties().get_Item(0x3712001FL);
            if (cidProp == null) {
                // The second tag is used only when the first is missing.
                cidProp = att.getProperties().get_Item(0x3712001EL);
            }
            String cid = null;
            if (cidProp != null) {
                cid = cidProp.getString();
            }
            
            if (cid != null && !cid.trim().isEmpty()) {
                isInline = true;
            }
            
            // 3. Check Attach Method (0x3705) for OLE objects
            MapiProperty methodProp = att.getProperties().get_Item(0x37050003L);
            boolean isOle = (methodProp != null && methodProp.getLong() == 6L);
            
            // Any OLE object is treated as inline
            if (isOle) {
                isInline = true;
            }
            
            // An attachment counts as inline if any one of the three checks above matched.
            if (isInline) {
                byte[] bytes = null;
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    att.save(baos);
                    bytes = baos.toByteArray();
                } catch (Exception e) {
                }

                // Get Mime Type
                String mimeTag = att.getMimeTag();
                // The MIME type is resolved in order: declared tag, then magic bytes, then file
                // extension. Each later step runs only if the type still isn't an image.
                if (mimeTag == null || !mimeTag.toLowerCase().startsWith("image/")) {
                    // Try to detect from bytes
                    String detected = detectMimeType(bytes);
                    if (detected != null) {
                        mimeTag = detected;
                    }
                }
                
                // If still not an image, fallback to extension
                if (mimeTag == null || !mimeTag.toLowerCase().startsWith("image/")) {
                    String name = att.getLongFileName();
                    if (name == null) name = att.getDisplayName();
                    if (name != null) {
                        String testName = name.toLowerCase();
                        if (testName.endsWith(".png")) mimeTag = "image/png";
                        else if (testName.endsWith(".jpg") || testName.endsWith(".jpeg")) mimeTag = "image/jpeg";
                        else if (testName.endsWith(".gif")) mimeTag = "image/gif";
                        else if (testName.endsWith(".bmp")) mimeTag = "image/bmp";
                    }
                }

                // ONLY embed if it's an image
                if (mimeTag != null && mimeTag.toLowerCase().startsWith("image/") && bytes != null) {
                    String base64 = Base64.getEncoder().encodeToString(bytes);
                    String dataUri = "data:" + mimeTag + ";base64," + base64;
                    
                    // OLE markers are consumed one per attachment, in attachment order. The n-th
                    // OLE image fills the n-th marker left in the HTML.
                    if (isOle) {
                        // For OLE objects marked by objattph://, replace the first marker found
                        html = html.replaceFirst(Pattern.quote("objattph://"), 
                                        Matcher.quoteReplacement(dataUri));
                    } else if (cid != null && !cid.isEmpty()) {
                        html = html.replace("cid:" + cid, dataUri);
                        // Both the plain and angle-bracketed reference forms are replaced.
                        html = html.replace("cid:<" + cid + ">", dataUri);
                    } else {
                        String name = att.getLongFileName();
                        if (name == null) name = att.getDisplayName();
                        if (name != null && !name.trim().isEmpty()) {
                            // Every occurrence of the name anywhere in the HTML is replaced, not
                            // only in src attributes.
                            html = html.replace(name, dataUri);
                        }
                    }
                } else {
                    // Non-image inline attachment OR failed OLE.
                    if (isOle) {
                        // Remove the marker so it doesn't stay broken
                        html = html.replaceFirst(Pattern.quote("objattph://"), "");
                    }
                }
            }
        }
        
        return html;
    }

    /**
     * Detects MIME type from byte array signature (magic bytes).
     */
    private static String detectMimeType(byte[] bytes) {
        // At least 4 bytes are required, even for the 2- and 3-byte signatures below.
        if (bytes == null || bytes.length < 4) return null;
        
        // PNG: 89 50 4E 47
        if (bytes[0] == (byte) 0x89 && bytes[1] == (byte) 0x50 && bytes[2] == (byte) 0x4E && bytes[3] == (byte) 0x47) {
            return "image/png";
        }
        // JPEG: FF D8 FF
        if (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8 && bytes[2] == (byte) 0xFF) {
            return "image/jpeg";
        }
        // GIF: 47 49 46 38
        if (bytes[0] == (byte) 0x47 && bytes[1] == (byte) 0x49 && bytes[2] == (byte) 0x46 && bytes[3] == (byte) 0x38) {
            return "image/gif";
        }
        // BMP: 42 4D
        if (bytes[0] == (byte) 0x42 && bytes[1] == (byte) 0x4D) {
            return "image/bmp";
        }
        
        return null; // Not an image or unknown
    }
}
