/*
 * Exports mail messages as .msg files by calling the inherited convert routine with format "msg"
 * and overriding processMailMessage, which writes one MailMessage to a uniquely named file under
 * outputDir and returns its path. Before saving, attachments are cleared when the DTO asks to
 * exclude them, and the read state in the MAPI flags is set from an X-Unread header.
 */
package com.example.EmlReader.Service;

import com.aspose.email.MailMessage;
import com.aspose.email.MapiMessage;
import com.aspose.email.MapiProperty;
import com.example.EmlReader.dto.AttachmentDTO;
import com.example.EmlReader.dto.BackupReport;
import com.example.EmlReader.utility.ExportUtility;
import com.example.EmlReader.utility.PathUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MsgService extends BaseBackupService {

    @Autowired
    private AttachmentService attachmentService;

    public BackupReport convertToMsg(String inputPath, String outputDir, String selectedFolder,
            String startDate, String endDate, boolean includeReport, boolean isIncludeAttachment, List<String> allowedPaths) {
        return convert(inputPath, outputDir, selectedFolder, startDate, endDate, "msg", includeReport, isIncludeAttachment, allowedPaths);
    }

    @Override
    protected String processMailMessage(MailMessage message, String outputDir, String format, AttachmentDTO attachmentDTO) throws Exception {
        String subject = ExportUtility.sanitizeFileName(message.getSubject());
        String msgPath = getUniqueOutputPath(outputDir, subject, ".msg");

        // Attachments are cleared on the passed MailMessage itself before conversion, so none
        // reach the saved file.
        if (attachmentDTO != null && attachmentDTO.isExcludeAttachment()) {
            message.getAttachments().clear();
        }
        
        // Both resources close when the block ends, after save has written the file.
        try (MapiMessage mapi = MapiMessage.fromMailMessage(message);
             OutputStream outStream = new java.io.FileOutputStream(PathUtils.ensureLongPath(msgPath))) {
            
            long currentFlags = mapi.getFlags();
            long newFlags;
            String unreadHeader = message.getHeaders().get_Item("X-Unread");
            // An X-Unread value of exactly "1" clears the bit with value 1, while any other value
            // or no header sets it; e.g. flags 8 stay 8 with "1" and become 9 otherwise.
            if ("1".equals(unreadHeader)) {
                newFlags = currentFlags & ~1;
            } else {
                newFlags = currentFlags | 1;
            }
            
            // The new flags are packed as four little-endian bytes and set as a raw property value
            // on the MapiMessage before save.
            ByteBuffer buffer = ByteBuffer.allocate(4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt((int) newFlags);
            mapi.setProperty(new MapiProperty(235339779L, buffer.array()));
            
            mapi.save(outStream);
        }
        return msgPath;
    }
}
