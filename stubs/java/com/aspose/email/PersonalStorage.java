// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

public class PersonalStorage {
    public static PersonalStorage create(String path, int version) { throw new UnsupportedOperationException("TODO"); }
    public MessageStore getStore() { throw new UnsupportedOperationException("TODO"); }
    public FolderInfo getRootFolder() { throw new UnsupportedOperationException("TODO"); }
    public FolderInfo getPredefinedFolder(int folderType) { throw new UnsupportedOperationException("TODO"); }
    public FolderInfo createPredefinedFolder(String name, int folderType) { throw new UnsupportedOperationException("TODO"); }
    public void dispose() { }
}
