/*
 * Defines the AI trigger type. Its form asks for a tool name, a description and a table of
 * parameters, which the task planner stores as properties, the table as a JSON array of string
 * rows. validate rejects a blank name or description and empty or duplicate parameter names.
 * getSummary and createInstanceFrom read the table through readParameters, which yields the
 * parameter names and descriptions as two lists of equal length for AITrigger.
 */
package com.inet.plugin.ai.server.taskplanner.trigger.ai;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TableField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factory for AITrigger
 */
public class AITriggerFactory extends TriggerFactory<Trigger> {

  /**
   * Creates new instance
   */
  public AITriggerFactory() {
    // Same string as the identifier getInformation returns in its TriggerInfo.
    super("trigger.ai");
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public TriggerInfo getInformation(@Nullable GUID placeToStore) {
    URL icon = getClass().getResource("/com/inet/plugin/ai/server/taskplanner/trigger/ai/ai_trigger_32.png");
    List<Field> fields = new ArrayList<>();
    fields.add(new TextField("name", AIServerPlugin.MSG.getMsg("aitrigger.name")));
    fields.add(new TextField("description", AIServerPlugin.MSG.getMsg("aitrigger.description")));
    
    // Column order matters: readParameters reads index 0 as the name and index 1 as the
    // description.
    fields.add(new TableField("parameters", AIServerPlugin.MSG.getMsg("aitrigger.parameters"), new String[]{
      AIServerPlugin.MSG.getMsg("aitrigger.parameters.column.name"),
      AIServerPlugin.MSG.getMsg("aitrigger.parameters.column.description")
    }));

    return new TriggerInfo("trigger.ai", AIServerPlugin.MSG.getMsg("aitrigger.title"),
                           AIServerPlugin.MSG.getMsg("aitrigger.desc"), icon, "taskplanner.trigger.ai", fields);
  }

  private @Nonnull List<String> getParameterNames(TriggerDefinition definition) {
    return readParameters(definition, 0);
  }

  private @Nonnull List<String> getParameterDescriptions(TriggerDefinition definition) {
    return readParameters(definition, 1);
  }

  /**
   * Rows whose first cell is null or blank are skipped for both indexes, so the name and
   * description lists keep the same length and order. For example, rows [["city"," the city
   * "],["",""],["zip"]] give names ["city","zip"] and descriptions ["the city",""]; a short row
   * yields "" for the missing cell.
   */
  private @Nonnull List<String> readParameters(TriggerDefinition definition, int parameterIndex) {
    String parametersJson = definition.getProperties().get("parameters");
    // A missing table, or one that is only whitespace, means no parameters.
    if (parametersJson == null || parametersJson.trim().isEmpty()) {
      return Collections.emptyList();
    }
    Json json = new Json();
    String[][] parameterArray = json.fromJson(parametersJson, String[][].class);
    // rows are selected by their name so that names and descriptions stay aligned
    return Stream.of(parameterArray)
          .filter(param -> param[0] != null && !param[0].trim().isEmpty())
          .map(param -> param.length > parameterIndex && param[parameterIndex] != null ? param[parameterIndex].trim() : "")
          .collect(Collectors.toList());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate(@Nonnull TriggerDefinition triggerDefinition,
                       GUID placeToStore) throws ValidationException {
    String name = triggerDefinition.getProperties().get("name");
    if(name == null || name.trim().isEmpty()) {
      throw new ValidationException(AIServerPlugin.MSG.getMsg("aitrigger.validation.name.required"));
    }

    String description = triggerDefinition.getProperties().get("description");
    if(description == null || description.trim().isEmpty()) {
      throw new ValidationException(AIServerPlugin.MSG.getMsg("aitrigger.validation.description.required"));
    }

    String parametersJson = triggerDefinition.getProperties().get("parameters");
    if (parametersJson != null && !parametersJson.trim().isEmpty()) {
      Json json = new Json();
      String[][] parameterArray = json.fromJson(parametersJson,
                                                String[][].class);
      // Null names are ignored. The remaining names are checked untrimmed for emptiness and
      // trimmed for uniqueness.
      List<String> parameterNames = Stream.of(parameterArray)
        .map(param -> param[0])
        .filter(Objects::nonNull)
        .collect(Collectors.toList());
      List<String> trimmedNames = parameterNames.stream().map(String::trim).filter(n -> !n.isEmpty()).collect(Collectors.toList());
      // Compares trimmed non-empty names, so "a" and " a " collide. Two empty rows pass here and
      // are caught by the next check.
      if (trimmedNames.size() != trimmedNames.stream().distinct().count()) {
        throw new ValidationException(AIServerPlugin.MSG.getMsg("aitrigger.validation.parameter.names.unique"));
      }
      // Only names that are exactly "" are rejected; a name made of spaces passes and is later
      // skipped by readParameters.
      if (parameterNames.stream().anyMatch(String::isEmpty)) {
        throw new ValidationException(
          AIServerPlugin.MSG.getMsg("aitrigger.validation.parameter.names.notempty"));
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SummaryInfo getSummary(@Nonnull TriggerDefinition triggerDefinition) {
    String name = triggerDefinition.getProperties().getOrDefault("name", "");
    String description = triggerDefinition.getProperties().getOrDefault("description", "");
    // Names city and zip appear as "{city}, {zip}".
    List<String> parameterNames = getParameterNames(triggerDefinition).stream().map(parameterName -> "{" + parameterName + "}").collect(Collectors.toList());

    List<SummaryEntry> entries = new ArrayList<>();
    entries.add(new SummaryEntry(AIServerPlugin.MSG.getMsg("aitrigger.name"), name));
    entries.add(new SummaryEntry(AIServerPlugin.MSG.getMsg("aitrigger.description"), description));
    entries.add(new SummaryEntry(AIServerPlugin.MSG.getMsg("aitrigger.parameters"),
                                 String.join(", ", parameterNames)));

    return new SummaryInfo(entries);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Trigger createInstanceFrom(@Nonnull TriggerDefinition triggerDefinition, @Nullable GUID storedLocation) {
    List<String> parameterNames = getParameterNames(triggerDefinition);
    List<String> parameterDescriptions = getParameterDescriptions(triggerDefinition);

    // storedLocation becomes the trigger's ID, and the name and description are passed as stored,
    // without trimming.
    return new AITrigger(storedLocation, triggerDefinition.getProperties().get("name"),
                         triggerDefinition.getProperties().get("description"), parameterNames,
                         parameterDescriptions);
  }
}
