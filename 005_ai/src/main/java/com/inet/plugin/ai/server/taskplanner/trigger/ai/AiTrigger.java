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
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This trigger registers itself as an {@link AITool}, which allows AI to trigger tasks, when they deem necessary
 */
public class AiTrigger implements Trigger
{

  private final GUID uid;

  private String name;

  private String description;

  private List<String> parameterNames;

  private List<String> parameterDescriptions;

  @Nullable // this is only set in activate(). It is only unset in deactivate()
  private TriggerAction activeTrigger;

  @Nullable
  private TriggerAiTool tool;

  public AiTrigger( @Nullable GUID uid, String name, String description, List<String> parameterNames,
                    List<String> parameterDescriptions )
  {
    this.uid = uid;
    this.name = name;
    this.description = description;

    // Null lists become empty ones, so the tool can iterate them without null checks.
    this.parameterNames = parameterNames != null ? parameterNames : Collections.emptyList();
    this.parameterDescriptions = parameterDescriptions != null ? parameterDescriptions : Collections.emptyList();
  }

  @Override
  public void activate( GUID taskID, TriggerAction action )
  {
    activeTrigger = action;

    // The record captures the action at this point. Clearing activeTrigger in deactivate does not
    // reach the registered tool; only unregistering it stops calls to that action.
    tool = new TriggerAiTool( activeTrigger, name, description, parameterNames, parameterDescriptions );
    // register this as AI tool
    // and unregister it in deactivate
    DynamicExtensionManager.getInstance().register( AITool.class, tool );
  }

  @Override
  public void deactivate()
  {
    if( tool != null ) {
      // This unregisters the same instance that activate registered. tool is then cleared, so a
      // second deactivate does nothing here.
      DynamicExtensionManager.getInstance().unregister( AITool.class, tool );
      tool = null;
    }
    activeTrigger = null;
  }

  @Override
  public void clearState()
  {
  }

  /**
   * the ai tool implementation itself
   */
  private record TriggerAiTool(TriggerAction activeTrigger, String name, String description, List<String> parameterNames,
                               List<String> parameterDescriptions) implements AITool
  {

    @Override
    public @Nonnull String getName()
    {
      return name;
    }

    @Override
    public @Nonnull String getDescription()
    {
      return description;
    }

    @Override
    public @Nonnull String getDisplayName( @Nonnull Locale locale )
    {

      // The locale is ignored, so the configured name is shown in every language.
      return name;
    }

    @Override
    public @Nonnull String getDisplayDescription( @Nonnull Locale locale )
    {
      return description;
    }

    @Override
    public @Nonnull List<ParameterDescription> getRequiredParameters()
    {
      // all parameters of the trigger are offered as optional ones
      return Collections.emptyList();
    }

    @Override
    public @Nonnull List<ParameterDescription> getOptionalParameters()
    {
      // all parameters are optional.
      // in the executing call, it is possible to define which ones are actually present
      List<ParameterDescription> result = new ArrayList<>();
      // parameterDescriptions must have at least as many entries as parameterNames, otherwise
      // get(i) throws IndexOutOfBoundsException.
      for( int i = 0; i < parameterNames.size(); i++ ) {
        result.add( new ParameterDescription( parameterNames.get( i ), parameterDescriptions.get( i ),
                                              ParameterType.string ) );
      }
      return result;
    }

    @Override
    public @Nullable Object call( @Nonnull Map<String, Object> parameters ) throws AIToolException
    {
      try {
        Map<String, String> triggerParameters = new HashMap<>();

        // create trigger parameters string->string from string->object
        for( String key : parameterNames ) {
          // Only keys listed in parameterNames are forwarded. Any other key from the caller is
          // ignored, and null values are dropped.
          final Object value = parameters.get( key );
          if( value != null ) {
            triggerParameters.put( key, value.toString() );
          }
        }

        // activeTrigger could be null, so we need to verify
        if( activeTrigger != null ) {
          // When no value is usable, the action receives null instead of an empty map.
          activeTrigger.execute( triggerParameters.isEmpty() ? null : triggerParameters );
          return "Task triggered successfully.";
        } else {
          throw new AIToolException( "Trigger action is not available." );
        }
      } catch( Exception e ) {
        // Every failure, including the missing action above, reaches the caller as an
        // AIToolException with this prefix and the original message.
        throw new AIToolException( "Failed to trigger task: " + e.getMessage() );
      }
    }
  }
}
