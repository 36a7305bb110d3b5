package com.inet.plugin.ai.server.taskplanner.trigger.ai;

import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;
import com.inet.taskplanner.server.api.trigger.Trigger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Trigger for the AI plugin.
 */
public class AITrigger implements Trigger {

  private final GUID triggerId;
  
  /**
   * action and tool are set only between activate and deactivate.
   */
  @Nullable
  private TriggerAction action;
  
  @Nullable
  private TriggerTool tool;
  
  private String toolName;
  private String toolDescription;
  private List<String> parameterNames;
  private List<String> parameterDescriptions;

  /**
   * Create a new instance.
   * 
   * @param triggerId the ID of the trigger
   * @param toolName the name of the tool
   * @param toolDescription the description of the tool
   * @param parameterNames the list of parameter names
   * @param parameterDescriptions the list of parameter descriptions
   */
  public AITrigger(@Nullable GUID triggerId, String toolName, String toolDescription, List<String> parameterNames, List<String> parameterDescriptions) {
    this.triggerId = triggerId;
    this.toolName = toolName;
    this.toolDescription = toolDescription;
    // Null lists become empty, so TriggerTool always receives non-null lists.
    this.parameterNames = parameterNames != null ? parameterNames : Collections.emptyList();
    this.parameterDescriptions =
            parameterDescriptions != null ? parameterDescriptions : Collections.emptyList();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void clearState() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void activate(GUID taskID, TriggerAction action) {
    this.action = action;
    // Each activation registers a new tool as an AITool extension, which makes it one of the tools
    // AIQueryJob collects for its requests.
    tool = new TriggerTool(this.action, toolName, toolDescription, parameterNames, parameterDescriptions);
    DynamicExtensionManager.getInstance().register( AITool.class, tool );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deactivate() {
    if (tool != null) {
      // Unregisters the same instance that activate registered.
      DynamicExtensionManager.getInstance().unregister( AITool.class, tool );
      tool = null;
    }
    this.action = null;
  }

  /**
   * The tool that will be used to trigger the action.
   */
  private static class TriggerTool implements AITool {
  
    private final Trigger.TriggerAction action;
  
    private final String name;
  
    private final String description;
  
    private final List<String> parameterNames;
  
    private final List<String> parameterDescriptions;
  
    /**
     * Create a new instance.
     * 
     * @param action the action to be triggered
     * @param name the name of the tool
     * @param description the description of the tool
     * @param parameterNames the list of parameter names
     * @param parameterDescriptions the list of parameter descriptions
     */
    public TriggerTool(Trigger.TriggerAction action,
                       @Nonnull String name,
                       @Nonnull String description,
                       @Nonnull List<String> parameterNames,
                       @Nonnull List<String> parameterDescriptions) {
      this.action = action;
      this.name = name;
      this.description = description;
      this.parameterNames = parameterNames;
      this.parameterDescriptions = parameterDescriptions;
    }
  
    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getName() {
      return name;
    }
  
    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getDescription() {
      return description;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull List<ParameterDescription> getRequiredParameters() {
      // Every parameter is optional, so the model may omit any of them.
      return Collections.emptyList();
    }
    
    @Override
    public @Nonnull List<ParameterDescription> getOptionalParameters() {
      List<ParameterDescription> parameterDescriptions = new ArrayList<>();
      // Both lists are indexed in step, so descriptions must have at least as many entries as
      // names.
      for (int i = 0; i < this.parameterNames.size(); i++) {
        parameterDescriptions.add(new ParameterDescription(this.parameterNames.get(i), this.parameterDescriptions.get(i), ParameterType.string));
      }
      return parameterDescriptions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable Object call(@Nonnull Map<String, Object> parameters) throws AIToolException {
      try {
        Map<String, String> triggerParameters = new HashMap<>();
        // Only declared names are passed on. Unknown keys and null values are dropped, and the
        // remaining values are converted to strings.
        for (String paramName : this.parameterNames) {
          Object value = parameters.get(paramName);
          if (value != null) {
            triggerParameters.put(paramName, value.toString());
          }
        }
        if (this.action == null) {
          throw new AIToolException("Trigger action is not available.");
        }
        // When no declared parameter has a value, the action receives null instead of an empty
        // map.
        this.action.execute(triggerParameters.isEmpty() ? null : triggerParameters);
        return "Task triggered successfully.";
      } catch(Exception e) {
        throw new AIToolException("Failed to trigger task: " + e.getMessage());
      }
    }
  }
}
