/*
 * Records field-level change points for projects, persons and tasks, plus task comments, in two
 * in-memory maps. Both maps are loaded from and written to files in the app's private files
 * directory with Java object serialization. getInstance stores the context in a static field
 * before the constructor reads it, so the first instance has to come through getInstance. Each
 * history method builds one point per field, keyed by that point's guid. Task methods then rewrite
 * the whole history file, while project and person methods only change the map until the next
 * rewrite.
 */
package data;

import android.content.Context;
import android.util.Log;

import cylaro.CMComment;
import cylaro.CMHistoryPoint;
import cylaro.CMPerson;
import cylaro.CMProject;
import cylaro.CMTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class CMHistory {

    /**
     * Single shared instance, built on the first getInstance call and reused afterwards.
     */
    private static volatile CMHistory localInstance = null;
    private final String RESOURCE_PERSON = "person";
    private final String RESOURCE_PROJECT = "project";
    private final String RESOURCE_TASK = "todo";
    private final String ACTION_CREATE = "create";
    private final String ACTION_UPDATE = "update";
    private final String FIELD_GUID = "uid";
    private final String FIELD_NAME = "name";
    private final String FIELD_STATUS = "status";
    private final String FIELD_PERSONNAME = "personname";
    private final String FIELD_PROJECTNAME = "projectname";
    private final String FIELD_DEADLINE = "deadline";
    private final String FIELD_DONE = "done";
    private HashMap<String, CMHistoryPoint> historyMap;
    private HashMap<String, CMComment> commentMap;
    /**
     * Static so the constructor can read it. getInstance replaces it on every call, but only the
     * first call's value reaches the file paths.
     */
    private static Context context;
    private File historyFile;
    private File commentFile;

    public HashMap<String, CMHistoryPoint> getHistoryMap() {
        return historyMap;
    }

    public CMHistory() {
        // Both files live under getFilesDir, so they persist across restarts and belong to the
        // app's private data.
        historyFile = new File(context.getFilesDir(), "history.dc");
        commentFile = new File(context.getFilesDir(), "comment.dc");
        initHistoryMap();
        initCommentMap();
    }

    public static CMHistory getInstance(Context rcontext) {
        context = rcontext;
        // Builds the instance only when none exists yet; later calls get the same object whatever
        // context they pass.
        if (localInstance == null) {
            synchronized (CMHistory.class) {
                localInstance = new CMHistory();
            }
        }
        return localInstance;
    }

    private void initCommentMap() {
        commentMap = new HashMap<String, CMComment>();
        try {
            // A missing file, as on first start, raises FileNotFoundException, an IOException, so
            // the map stays empty and only a stack trace is printed.
            FileInputStream fileIn = new FileInputStream(commentFile.getAbsolutePath());
            ObjectInputStream in = new ObjectInputStream(fileIn);
            // Replaces the empty map with the stored one; only the HashMap type is checked at
            // runtime, not its key and value types.
            commentMap = (HashMap<String, CMComment>) in.readObject();
            in.close();
            fileIn.close();
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        }
    }

    private void initHistoryMap() {
        historyMap = new HashMap<String, CMHistoryPoint>();
        try {
            FileInputStream fileIn = new FileInputStream(historyFile.getAbsolutePath());
            ObjectInputStream in = new ObjectInputStream(fileIn);
            historyMap = (HashMap<String, CMHistoryPoint>) in.readObject();
            in.close();
            fileIn.close();
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        }
    }

    /**
     * Writes the whole map over the old file each time, so cost grows with the number of points.
     * Failures are printed and otherwise ignored, which leaves memory and disk out of step.
     */
    public void rewriteHistoryFile() {
        try {
            FileOutputStream fileOut =
                    new FileOutputStream(historyFile.getAbsolutePath());
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(historyMap);
            out.close();
            fileOut.close();
        } catch (Exception i) {
            i.printStackTrace();
        }
    }

    public void rewriteCommentFile() {
        try {
            FileOutputStream fileOut =
                    new FileOutputStream(commentFile.getAbsolutePath());
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(commentMap);
            out.close();
            fileOut.close();
        } catch (Exception i) {
            i.printStackTrace();
        }
    }

    /**
     * Clears history in memory and on disk; the comment map and its file are kept.
     */
    public void deleteLocal() {
        historyMap = new HashMap<String, CMHistoryPoint>();
        rewriteHistoryFile();
    }

    /**
     * Adds a uid point and a name point, each with an empty old value and a null person name; the
     * file is not written here.
     */
    public void createProjectHistory(CMProject project) {
        CMHistoryPoint uid = new CMHistoryPoint(RESOURCE_PROJECT, FIELD_GUID, ACTION_CREATE,
                "", project.getGuid(), project.getGuid(), null);
        historyMap.put(uid.getGuid(), uid);
        CMHistoryPoint name = new CMHistoryPoint(RESOURCE_PROJECT, FIELD_NAME, ACTION_CREATE,
                "", project.getText(), project.getGuid(), null);
        historyMap.put(name.getGuid(), name);
    }

    /**
     * Adds a name update point only when the new name differs from the project's current text, so
     * it must run before the project is renamed. projectName must not be null.
     */
    public void updateProjectHistory(CMProject project, String projectName) {
        if (!projectName.equals(project.getText())) {
            CMHistoryPoint name = new CMHistoryPoint(RESOURCE_PROJECT, FIELD_NAME, ACTION_UPDATE,
                    project.getText(), projectName, project.getGuid(), null);
            historyMap.put(name.getGuid(), name);
        }
    }

    /**
     * Adds the same two points as for a project, labelled as a person, again without writing the
     * file.
     */
    public void createPersonHistory(CMPerson person) {
        CMHistoryPoint uid = new CMHistoryPoint(RESOURCE_PERSON, FIELD_GUID, ACTION_CREATE,
                "", person.getGuid(), person.getGuid(), null);
        historyMap.put(uid.getGuid(), uid);
        CMHistoryPoint name = new CMHistoryPoint(RESOURCE_PERSON, FIELD_NAME, ACTION_CREATE,
                "", person.getText(), person.getGuid(), null);
        historyMap.put(name.getGuid(), name);
    }

    /**
     * Same rule as for projects: compare before renaming, and add nothing when the names are
     * equal.
     */
    public void updatePersonHistory(CMPerson person, String personName) {
        if (!personName.equals(person.getText())) {
            CMHistoryPoint name = new CMHistoryPoint(RESOURCE_PERSON, FIELD_NAME, ACTION_UPDATE,
                    person.getText(), personName, person.getGuid(), null);
            historyMap.put(name.getGuid(), name);
        }
    }

    public HashMap<String, CMComment> getCommentMap() {
        return commentMap;
    }

    /**
     * Adds uid, name and status points for a new task. When bossTask is false it also adds person
     * name, project name, deadline and done points. It then rewrites the history file once.
     */
    public void createTaskHistory( CMTask todo, String personName, String projectName, boolean bossTask) {
        Log.d("history appending", "add "+todo.getText());
        CMHistoryPoint uid = new CMHistoryPoint(RESOURCE_TASK, FIELD_GUID, ACTION_CREATE,
                "", todo.getGuid(), todo.getGuid(),todo.getStatus()>0?personName:null);
        historyMap.put(uid.getGuid(), uid);
        CMHistoryPoint name = new CMHistoryPoint(RESOURCE_TASK, FIELD_NAME, ACTION_CREATE,
                "", todo.getText(), todo.getGuid(),todo.getStatus()>0?personName:null);
        historyMap.put(name.getGuid(), name);
        CMHistoryPoint status = new CMHistoryPoint(RESOURCE_TASK, FIELD_STATUS, ACTION_CREATE,
                "", "" + todo.getStatus(), todo.getGuid(),todo.getStatus()>0?personName:null);
        historyMap.put(status.getGuid(), status);
        if (!bossTask) {
            CMHistoryPoint personNamePoint = new CMHistoryPoint(RESOURCE_TASK, FIELD_PERSONNAME, ACTION_CREATE,
                    "", personName, todo.getGuid(),todo.getStatus()>0?personName:null);
            historyMap.put(personNamePoint.getGuid(), personNamePoint);
            CMHistoryPoint projectNamePoint = new CMHistoryPoint(RESOURCE_TASK, FIELD_PROJECTNAME, ACTION_CREATE,
                    "", projectName, todo.getGuid(),todo.getStatus()>0?personName:null);
            historyMap.put(projectNamePoint.getGuid(), projectNamePoint);
            // The deadline is stored as whole seconds: 1500000000123 ms becomes "1500000000", and
            // the unset value -1 becomes "0" because integer division rounds toward zero.
            String dateString = "" + todo.getDeadlineDate()/1000;
            CMHistoryPoint deadline = new CMHistoryPoint(RESOURCE_TASK, FIELD_DEADLINE, ACTION_CREATE,
                    "", dateString, todo.getGuid(),todo.getStatus()>0?personName:null);
            historyMap.put(deadline.getGuid(), deadline);
            CMHistoryPoint done = new CMHistoryPoint(RESOURCE_TASK, FIELD_DONE, ACTION_CREATE,
                    "", todo.getDoneDate() == -1 ? "0" : "1", todo.getGuid(),todo.getStatus()>0? personName:null);
            historyMap.put(done.getGuid(), done);
        }
        rewriteHistoryFile();
    }

    /**
     * Compares the task as it is now with the new values passed in, so it must be called before
     * the task object is updated. Each differing field yields one update point holding the old and
     * new text. The file is rewritten even when nothing differed.
     */
    public void changeTaskHistory ( CMTask todo, String oldPersonName, String personName, String oldProject, String projectName, String text, long doneDate, int status, long deadlineDate, boolean bossTask){
        Log.d("history appending", "change "+todo.getText());
        if (!todo.getText().equals(text)) {
            CMHistoryPoint name = new CMHistoryPoint(RESOURCE_TASK, FIELD_NAME, ACTION_UPDATE,
                    todo.getText(), text, todo.getGuid(),status>0?personName:null);
            historyMap.put(name.getGuid(), name);
        }
        if (todo.getStatus() != status) {
            CMHistoryPoint statusPoint = new CMHistoryPoint(RESOURCE_TASK, FIELD_STATUS, ACTION_UPDATE,
                    ""+todo.getStatus(), ""+status, todo.getGuid(),status>0?personName:null);
            historyMap.put(statusPoint.getGuid(), statusPoint);
        }
        if (!bossTask) {
            // oldPersonName and oldProject are dereferenced, so they must not be null when
            // bossTask is false.
            if (!oldPersonName.equals(personName)) {
                CMHistoryPoint personNamePoint = new CMHistoryPoint(RESOURCE_TASK, FIELD_PERSONNAME, ACTION_UPDATE,
                        oldPersonName, personName, todo.getGuid(),status>0?personName:null);
                historyMap.put(personNamePoint.getGuid(), personNamePoint);
            }
            if (!oldProject.equals(projectName)) {
                CMHistoryPoint projectNamePoint = new CMHistoryPoint(RESOURCE_TASK, FIELD_PROJECTNAME, ACTION_UPDATE,
                        oldProject, projectName, todo.getGuid(),status>0?personName:null);
                historyMap.put(projectNamePoint.getGuid(), projectNamePoint);
            }
            if (todo.getDeadlineDate() != deadlineDate) {
                CMHistoryPoint deadline = new CMHistoryPoint(RESOURCE_TASK, FIELD_DEADLINE, ACTION_UPDATE,
                        ""+todo.getDeadlineDate()/1000, ""+deadlineDate/1000, todo.getGuid(),status>0?personName:null);
                historyMap.put(deadline.getGuid(), deadline);
            }
            if (todo.getDoneDate() != doneDate) {
                CMHistoryPoint done = new CMHistoryPoint(RESOURCE_TASK, FIELD_DONE, ACTION_UPDATE,
                        todo.getDoneDate() == -1 ? "0" : "1", doneDate == -1 ? "0" : "1", todo.getGuid(),status>0?personName:null);
                historyMap.put(done.getGuid(), done);
            }
        }
        rewriteHistoryFile();
    }

    /**
     * Stores the comment under its guid, replacing any comment with the same guid, and rewrites
     * the whole comment file.
     */
    public void addCommentToTaskHistory(CMComment newComment) {

        commentMap.put(newComment.getGuid(), newComment);
        rewriteCommentFile();
    }
}
