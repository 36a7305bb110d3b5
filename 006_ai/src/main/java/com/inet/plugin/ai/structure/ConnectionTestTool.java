/*
 * Provides a tool with no parameters whose only effect, when invoked through call, is to set a
 * flag and return a fixed success text. A caller can then read isConnectionTested to see whether
 * the tool has run at least once on this instance. No shown code resets the flag.
 */
package com.inet.plugin.ai.structure;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Tool used when testing if the AI components and functions correctly
 */
public class ConnectionTestTool implements AITool
{
  private boolean connectionTested;

  @Nonnull
  @Override
  public String getName()
  {
    return "connection_test";
  }

  @Nonnull
  @Override
  public String getDescription()
  {
    return "A tool used to test if the AI can properly use tools";
  }

  @Nonnull
  @Override
  public List<ParameterDescription> getRequiredParameters()
  {
    return List.of();
  }

  @Nonnull
  @Override
  public List<ParameterDescription> getOptionalParameters()
  {
    return List.of();
  }

  public String runTest( @Nonnull Map<String, Object> parameters ) throws AIToolException
  {
    connectionTested = true;
    return "Connection test successful";
  }

  public boolean isConnectionTested()
  {
    return connectionTested;
  }

  @Override
  public Object call( @Nonnull Map parameters ) throws AIToolException
  {
    // The parameter map is handed on unchanged, and runTest ignores it.
    return runTest( parameters );
  }
}
