// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class MapiAttachmentCollection extends java.util.ArrayList<MapiAttachment> {
    public MapiAttachment get_Item(int index) { return get(index); }
}
