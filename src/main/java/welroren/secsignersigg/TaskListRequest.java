/*
 * Lists and cancels background work on the web server. GET gathers every unfinished web request
 * that has a task, plus every server thread currently handling a request, into one map, optionally
 * narrowed by a taskname prefix. The HTML view renders that map sorted by key. DELETE takes one
 * path id of the form taskType-hashCode from the listing and finishes the matching requests. Each
 * action needs its own data-process permission on the session.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TaskListRequest extends RestRequest 
{
	@Override
	protected Set<Integer> allowedMethods() {
		return methodsGetDelete;
	}

	@Override
	protected void doGet(RequestContext context, Connection connection) throws SecResultException {
		// GET is served only outside REST-default mode, while DELETE below requires REST-default
		// mode.
		if (isUsingRestDefaults()) {
			throw wrongParameterCount();
		} else {
			result = collectRunningTasks(context, connection);
		}
	}

	@Override
	protected void doPost(RequestContext context, Connection connection) throws SecResultException {
		throw methodNotAllowed();
	}

	@Override
	protected void doDelete(RequestContext context, Connection connection) throws SecResultException {
		if (!isUsingRestDefaults()) {
			throw wrongParameterCount();
		} else {
			// The first path parameter is the id given in the listing's taskid field.
			cancelTask(getPathParam(0), context, connection);
		}
	}

	@Override
	public StringBuilder createHtml() {
		return buildTaskListHtml();
	}

	private final Map<String, Object> collectRunningTasks(RequestContext context, Connection connection) throws SecResultException {
		if (!session.hasDataProcess("welroren.secsignid.rest.v1.Task.getTaskList", context, connection)) {
			throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to get list of running tasks.", 403);
		}

		// Optional prefix filter; null or empty lists all tasks.
		String taskName = getFirstParamValue("taskname");
		Map<String, Object> tasks = new HashMap<String, Object>();
		float progress;
		for (SecSignWebRequest task : getWebServer().getRequests()) {
			// The request serving this listing is skipped, as are finished requests and those
			// without a task.
			if (task == null || task.equals(this) || task.isFinished() || task.getTask() == null) {
				continue;
			}
			// Percent is scaled to a fraction, e.g. 45 becomes 0.45.
			progress = task.getTask().getProgressPercent() / 100f;
			Map<String, Object> task2 = new HashMap<String, Object>();
			// The id joins the task type and the request's hash code; cancelTask splits it on '-'
			// to find the request again.
			String taskId = task.getTaskType() + "-" + task.hashCode();
			task2.put("taskid", taskId);
			task2.put("name", task.getTaskName());
			task2.put("progress", progress);
			task2.put("curnumprocessed", task.getTask().getProgress());
			task2.put("maxnumprocessed", task.getTask().getProgressMax());
			task2.put("curitemprocessed", task.getPluginName());
			// The prefix match is case-sensitive.
			if(StringUtil.isNullOrEmpty(taskName))
				tasks.put(taskId, task2);
			else if(task.getTaskName().startsWith(taskName))
				tasks.put(taskId, task2);
		}

		//Also list the server threads that are currently processing a request
		ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();
		final int tcnt = currentGroup.activeCount();
		// The array is sized from an estimate; unfilled slots stay null and fail the instanceof
		// check below.
		final Thread[] tList = new Thread[tcnt];
		currentGroup.enumerate(tList); //May not catch all threads, since new threads may be started meanwhile.
		
		for(Thread t : tList) {
			if(t instanceof SecAppServerThread) {
				SecAppServerThread ct = (SecAppServerThread)t;
				if(ct.getRequest() == null)
					continue;
				Map<String, Object> ct2 = new HashMap<String, Object>();
				String fullName = ct.getRequest().getRequestName();
				String name = EnvPathUtils.getExtensionOrDefault(fullName, fullName);
				// Thread entries share the taskid SecAppServer and are keyed by thread name, so
				// they carry no taskType-hashCode id for cancelTask.
				ct2.put("taskid", "SecAppServer");
				ct2.put("name", name);
				//The progress of such requests is unknown, so always 50% is shown.
				ct2.put("progress", 0.5f);
				ct2.put("curnumprocessed", 0L);
				ct2.put("maxnumprocessed", 1L);
				ct2.put("curitemprocessed", fullName);
				
				tasks.put(t.getName(), ct2);
			}
		}
		
		return tasks;
	}

	private final void cancelTask(String id, RequestContext context, Connection connection) throws SecResultException {
		if (!session.hasDataProcess("welroren.secsignid.rest.v1.Task.deleteTask", context, connection)) {
			throw new SecResultException("User '" + session.getUserDisplayName() + "' is not allowed to stop a running task.", 403);
		}

		// The id must split into exactly two parts, the type and the hash code.
		String[] params = id.split("-");
		if (params == null || params.length != 2) {
			throw unknownParameter();
		}
		String taskType = params[0];
		//The second part is the request's hash code
		int hashCode = Integer.parseInt(params[1]);
		Logger.logTrace("Cancel processing of task " + id);
		for (SecSignWebRequest task : getWebServer().getRequests()) {
			if (task == null || task.equals(this)) {
				continue;
			}
			if (!task.getTaskType().equals(taskType)) {
				continue;
			}
			// Every request with a matching type and hash code is ended through onRequestFinished;
			// an id matching nothing returns without error.
			if (task.hashCode() == hashCode) {
				task.onRequestFinished();
			}
		}
	}

	private final StringBuilder buildTaskListHtml() {
		StringBuilder html = getPatternText("task");

		// The page pattern is filled from the whole result first; then one escaped list item per
		// task is appended in key order, and finally the list end.
		StringUtil.replaceKeysWithFlag(html, addReplaceValues(new HashMap<String, String>(), result), true);

		List<String> taskList = new ArrayList<String>(result.keySet());
		Collections.sort(taskList);
		StringBuilder taskEntries = getPatternText("pattern/pattern_task_listitem.html");
		for (String taskName : taskList) {
			// Each value is one task's map as built by collectRunningTasks.
			Map<String, Object> task = (Map<String, Object>) result.get(taskName);
			StringBuilder entry = new StringBuilder(taskEntries);

			StringUtil.replaceKeysEscaped(entry, toReplaceValues(task));
			html.append(entry);
		}

		html.append(getPatternText("pattern/pattern_listview_end.html"));
		return html;
	}
}
