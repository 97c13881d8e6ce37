/*
 * Fills a JournalDTO from a MAPI message, taking start, end and a duration in minutes from its
 * journal view, and in every case ends with an enriched HTML body.
 */
package com.example.EmlReader.Service;

import com.example.EmlReader.dto.JournalDTO;

import org.springframework.stereotype.Service;

@Service
public class JournalPreviewService {

    public void populateJournalData(JournalDTO dto, com.aspose.email.MapiMessage msg) {
        try {
            // Journal has specific times
            com.aspose.email.MapiJournal journal = (com.aspose.email.MapiJournal) msg.toMapiMessageItem();
            dto.setStartTime(journal.getStartTime());
            dto.setEndTime(journal.getEndTime());
            if (journal.getStartTime() != null && journal.getEndTime() != null) {
                // Duration is in minutes as a double: a span of 5,400,000 ms gives 90.0. It stays
                // unset if either time is null.
                long diff = journal.getEndTime().getTime() - journal.getStartTime().getTime();
                dto.setDuration(diff / (60.0 * 1000.0));
            }
            dto.setEventType("Journal");
            dto.setDocument(false);
            
            // Capture body as enriched HTML
            dto.setBody(com.example.EmlReader.utility.MapiHtmlUtils.getEnrichedHtmlBody(msg));
        } catch (Exception e) {
            // Reached when the item is not a MapiJournal or any step fails; fields already set are
            // kept and only the body is added.
            dto.setBody(com.example.EmlReader.utility.MapiHtmlUtils.getEnrichedHtmlBody(msg));
        }
    }
}
