/*
 * A list of subtasks that renders each element as the JSON of a one-entry map holding only its
 * name. The entries are joined by a comma and newline without enclosing brackets, and an empty
 * list yields an empty string.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SubtaskList extends ArrayList<WorkflowSubtask>
{
    public String toJson()
    {
        final StringBuilder json = new StringBuilder();

        for (final Iterator<WorkflowSubtask> iterator = iterator(); iterator.hasNext(); )
        {
            final WorkflowSubtask subtask = iterator.next();
            final Map<String, Object> map = new HashMap<>();

            map.put("name", subtask.getName());

            json.append(Json.toJson(map));

            if (iterator.hasNext())
            {
                json.append(",\n");
            }
        }

        return json.toString();
    }
}
