package com.inet.taskplanner.server.api.template;

import java.util.List;

import com.inet.classloader.I18nMessages;
import com.inet.taskplanner.server.api.TaskDefinition;

/** Stand-in for the host server (not part of the plug-ins): a template with translated title and description and a task definition. */
public class TaskTemplateDefinitionImpl implements TaskTemplateDefinition {

    private final String id;

    private final I18nMessages messages;

    private final String titleKey;

    private final String descriptionKey;

    private final TaskDefinition task;

    private final List<String> fields;

    /**
     * @param fields the keys of the properties the user fills in when creating a task from the template
     */
    public TaskTemplateDefinitionImpl( String id, I18nMessages messages, String titleKey, String descriptionKey, TaskDefinition task, List<String> fields ) {
        this.id = id;
        this.messages = messages;
        this.titleKey = titleKey;
        this.descriptionKey = descriptionKey;
        this.task = task;
        this.fields = fields;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return messages.getMsg( titleKey );
    }

    @Override
    public String getDescription() {
        return messages.getMsg( descriptionKey );
    }

    @Override
    public TaskDefinition getTaskDefinition() {
        return task;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
