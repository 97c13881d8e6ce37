/*
 * Copies a sticky note's body, subject and colour name, plus a fixed 200 by 200 size, from a
 * MapiMessage into a StickyNotesDto for preview.
 */
package com.example.EmlReader.Service;

import com.aspose.email.MapiMessage;
import com.aspose.email.MapiNote;
import com.example.EmlReader.dto.StickyNotesDto;

import org.springframework.stereotype.Service;

@Service
public class StickyNotePreviewService {

    public void populateStickyNoteData(StickyNotesDto data, MapiMessage msg) {
        try {
            // If the item is not a note or any read fails, the catch sets only the message body;
            // fields set before the failure keep their values.
            MapiNote note = (MapiNote) msg.toMapiMessageItem();
            
            data.setBody(note.getBody());
            data.setSubject(note.getSubject());
            
            int color = note.getColor();
            // Colour codes 0 to 4 map to names, and any other value keeps the Yellow default.
            String colorName = "Yellow";
            switch (color) {
                case 0: colorName = "Blue"; break;
                case 1: colorName = "Green"; break;
                case 2: colorName = "Pink"; break;
                case 3: colorName = "Yellow"; break;
                case 4: colorName = "White"; break;
            }
            data.setColor(colorName);
            
            // Fixed default size
            data.setWidth(200);
            data.setHeight(200);
            
        } catch (Exception e) {
            // Fallback to body only
            data.setBody(msg.getBody());
        }
    }
}
