// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
// Its output is NOT an Outlook PST: it is a ZIP whose entries mirror the folder tree, each item the
// .msg that MapiMessage.save writes, and a last entry store.txt with the store's display name and
// each folder's container class. Items are written as they are added, so the file grows with them.
package com.aspose.email;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PersonalStorage {
    private static final Map<Integer, String> PREDEFINED_CLASSES = Map.of(
            4, "IPF.Appointment", 5, "IPF.Contact", 7, "IPF.Journal", 8, "IPF.StickyNote", 9, "IPF.Task");
    final List<FolderInfo> folders = new ArrayList<>();
    private final ZipOutputStream zip;
    private final MessageStore store = new MessageStore();
    private final FolderInfo root = new FolderInfo(this, "");
    private final Map<Integer, FolderInfo> predefined = new HashMap<>();

    private PersonalStorage(String path) throws IOException {
        zip = new ZipOutputStream(new FileOutputStream(path));
    }

    public static PersonalStorage create(String path, int version) {
        try {
            return new PersonalStorage(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public MessageStore getStore() { return store; }

    public FolderInfo getRootFolder() { return root; }

    public FolderInfo getPredefinedFolder(int folderType) { return predefined.get(folderType); }

    public FolderInfo createPredefinedFolder(String name, int folderType) {
        FolderInfo folder = root.addSubFolder(name);
        folder.changeContainerClass(PREDEFINED_CLASSES.get(folderType));
        predefined.put(folderType, folder);
        return folder;
    }

    /** Writes one whole entry to the file at once. */
    void write(String name, byte[] data) {
        try {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(data);
            zip.closeEntry();
            zip.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void dispose() {
        StringBuilder text = new StringBuilder("display name\t" + store.displayName + "\n");
        for (FolderInfo f : folders) {
            text.append(f.path.isEmpty() ? "/" : f.path).append('\t').append(f.getContainerClass()).append('\n');
        }
        write("store.txt", text.toString().getBytes(StandardCharsets.UTF_8));
        try {
            zip.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
