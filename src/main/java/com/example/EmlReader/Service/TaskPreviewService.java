/*
 * Fills a TaskPreviewDTO from a MapiMessage that holds a task: status, due and completed dates,
 * percent complete, priority, recurrence and an enriched HTML body. Numeric codes become display
 * strings, and optional values that cannot be read are left null or unset instead of failing the
 * preview.
 */
package com.example.EmlReader.Service;

import com.aspose.email.MapiCalendarRecurrencePattern;
import com.aspose.email.MapiMessage;
import com.aspose.email.MapiProperty;
import com.aspose.email.MapiTask;
import com.example.EmlReader.dto.TaskPreviewDTO;
import com.example.EmlReader.utility.MapiHtmlUtils;

import java.lang.reflect.Method;
import java.util.function.Function;

import org.springframework.stereotype.Service;

@Service
public class TaskPreviewService {

    public void populateTaskData(TaskPreviewDTO data, MapiMessage msg) {
        // The cast throws if the message does not hold a task; nothing here catches it, so the
        // caller sees the error.
        MapiTask task = (MapiTask) msg.toMapiMessageItem();
        
        // Status
        int status = task.getStatus();
        // Codes 0, 1 and 2 map to their names; every other code is shown as Waiting.
        String statusStr = (status == 0) ? "Not Started" : 
                          (status == 1) ? "In Progress" : 
                          (status == 2) ? "Completed" : "Waiting";
        data.setTaskStatus(statusStr);
        
        // Dates (Detecting sentinel values for "None")
        Function<Object, String> formatDate = d -> {
            if (d == null) return null;
            String s = d.toString();
            // Treat sentinel years 0001, 1601 and 4501 as no date
            if (s.contains("0001") || s.contains("1601") || s.contains("4501")) {
                return null;
            }
            return s;
        };

        data.setTaskDueDate(formatDate.apply(task.getDueDate()));
        try {
            // getDateCompleted is looked up by reflection; if the method is missing or the call
            // fails, the completed date is null.
            Method m = task.getClass().getMethod("getDateCompleted");
            Object completed = m.invoke(task);
            data.setTaskCompletedDate(formatDate.apply(completed));
        } catch (Exception ignore) {
            data.setTaskCompletedDate(null);
        }
        // The value is shown with a percent sign appended.
        data.setTaskPercentComplete(task.getPercentComplete() + "%");
        
        // Priority (importance property overrides the task priority when present)
        int priority = task.getPriority();
        try {
            // If reading the property fails, the task priority stays. Values 2 and 0 become High
            // and Low, and anything else, including 1, is Normal.
            MapiProperty impProp = msg.getProperties().get_Item(0x00170003L);
            if (impProp != null) priority = impProp.getInt32();
        } catch (Exception ignore) {}

        String priorityStr = (priority == 2) ? "High" : 
                            (priority == 0) ? "Low" : "Normal";
        data.setPriority(priorityStr);
        
        // Recurrence
        MapiCalendarRecurrencePattern recurrence = task.getRecurrence();
        if (recurrence != null) {
            try {
                // Pattern types 0 to 3 map to Day, Week, Month and Year, and others to Custom;
                // type 1 with period 2 reads "Week recurrence, Interval = 2". Any error leaves
                // both recurrence fields unset.
                int type = recurrence.getPatternType();
                String recurType = (type == 0) ? "Day" : 
                                   (type == 1) ? "Week" : 
                                   (type == 2) ? "Month" : 
                                   (type == 3) ? "Year" : "Custom";
                long interval = recurrence.getPeriod();
                
                data.setRecurrenceType(recurType);
                data.setRecurrencePattern(recurType + " recurrence, Interval = " + interval);
            } catch (Exception ignore) {}
        }
        
        data.setBody(MapiHtmlUtils.getEnrichedHtmlBody(msg));
    }
}
