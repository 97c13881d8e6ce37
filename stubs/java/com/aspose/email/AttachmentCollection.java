// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import com.aspose.email.system.collections.generic.IGenericEnumerator;

public class AttachmentCollection implements Iterable<Attachment> {
    public int size() { throw new UnsupportedOperationException("TODO"); }
    public Attachment get_Item(int index) { throw new UnsupportedOperationException("TODO"); }
    public void removeAt(int index) { throw new UnsupportedOperationException("TODO"); }
    public void removeItem(Attachment attachment) { throw new UnsupportedOperationException("TODO"); }
    public void clear() { throw new UnsupportedOperationException("TODO"); }
    public IGenericEnumerator<Attachment> iterator() { throw new UnsupportedOperationException("TODO"); }
}
