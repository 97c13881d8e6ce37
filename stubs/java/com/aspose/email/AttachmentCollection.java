// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

import com.aspose.email.system.collections.generic.IGenericEnumerator;
import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The attachments of a message; removing one removes its part from the message's MIME tree. */
public class AttachmentCollection implements Iterable<Attachment> {
    final List<Attachment> list = new ArrayList<>();

    public int size() { return list.size(); }
    public Attachment get_Item(int index) { return list.get(index); }
    public void removeAt(int index) { removeItem(list.get(index)); }

    public void removeItem(Attachment attachment) {
        if (!list.remove(attachment)) return;
        try {
            if (attachment.part instanceof BodyPart) {
                Multipart parent = ((BodyPart) attachment.part).getParent();
                if (parent != null) parent.removeBodyPart((BodyPart) attachment.part);
            }
            attachment.owner.changed = true;
        } catch (jakarta.mail.MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void clear() {
        for (Attachment a : new ArrayList<>(list)) removeItem(a);
    }

    public IGenericEnumerator<Attachment> iterator() {
        Iterator<Attachment> it = list.iterator();
        return new IGenericEnumerator<Attachment>() {
            public boolean hasNext() { return it.hasNext(); }
            public Attachment next() { return it.next(); }
        };
    }
}
