// Stand-in for the unserved com.aspose.email library: written from this project's calls alone.
package com.aspose.email;

/** An Outlook item (contact, calendar item, task, note, journal entry) made from a MapiMessage. */
public interface IMapiMessageItem {
}
