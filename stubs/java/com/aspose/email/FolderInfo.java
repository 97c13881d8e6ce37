// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class FolderInfo {
    public FolderInfo getSubFolder(String name) { throw new UnsupportedOperationException("TODO"); }
    public FolderInfo addSubFolder(String name) { throw new UnsupportedOperationException("TODO"); }
    public String getContainerClass() { throw new UnsupportedOperationException("TODO"); }
    public void changeContainerClass(String containerClass) { throw new UnsupportedOperationException("TODO"); }
    public void addMessage(MapiMessage message) { throw new UnsupportedOperationException("TODO"); }
    public void addMapiMessageItem(IMapiMessageItem item) { throw new UnsupportedOperationException("TODO"); }
}
