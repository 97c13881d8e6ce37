// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/** A folder of the PersonalStorage stand-in: a directory of its ZIP, items numbered 1.msg, 2.msg... */
public class FolderInfo {
    private final PersonalStorage storage;
    /** "" for the root, else the folder's names joined with "/" and ending in "/". */
    final String path;
    private final Map<String, FolderInfo> subFolders = new HashMap<>();
    private String containerClass;
    private int items;

    FolderInfo(PersonalStorage storage, String path) {
        this.storage = storage;
        this.path = path;
        storage.folders.add(this);
    }

    public FolderInfo getSubFolder(String name) { return subFolders.get(name); }

    public FolderInfo addSubFolder(String name) {
        return subFolders.computeIfAbsent(name, n -> {
            FolderInfo folder = new FolderInfo(storage, path + n + "/");
            storage.write(folder.path, new byte[0]);
            return folder;
        });
    }

    public String getContainerClass() { return containerClass; }

    public void changeContainerClass(String containerClass) { this.containerClass = containerClass; }

    public void addMessage(MapiMessage message) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.save(out);
        storage.write(path + (++items) + ".msg", out.toByteArray());
    }

    public void addMapiMessageItem(IMapiMessageItem item) { addMessage(MapiMessage.fromItem(item)); }
}
