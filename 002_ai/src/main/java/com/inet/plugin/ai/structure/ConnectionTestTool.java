/*
 * An AI tool without parameters that records whether the AI actually called it. call delegates to
 * runTest, which sets a flag and returns a fixed success message, and isTestSuccessful reports
 * that flag afterwards.
 */
package com.inet.plugin.ai.structure;

import com.inet.plugin.ai.api.AITool;
import com.inet.plugin.ai.api.AIToolException;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class ConnectionTestTool implements AITool
{
  /**
   * Starts false and is only ever set to true, so one instance reports whether at least one call
   * happened.
   */
  private boolean connectionTested;

  @Override
  public @Nonnull String getName()
  {
    return "connection_test";
  }

  @Override
  public @Nonnull String getDescription()
  {
    return "A tool used to test if the AI can properly use tools";
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getRequiredParameters()
  {
    return List.of();
  }

  @Override
  public @Nonnull List<@Nonnull ParameterDescription> getOptionalParameters()
  {
    return List.of();
  }

  public String runTest(@Nonnull Map<String, Object> aiToolContext) throws AIToolException
  {
    this.connectionTested = true;
    return "Connection test successful";
  }

  public boolean isTestSuccessful()
  {
    return this.connectionTested;
  }

  @Override
  public Object call(@Nonnull Map aiToolContext) throws AIToolException
  {
    return runTest(aiToolContext);
  }
}
