/*
 * Reads typed request settings from a string map: a maximum content size as a long and a reasoning
 * level as a string. A missing or unparsable entry yields 0 or an empty string.
 */
package com.inet.plugin.ai.structure;

import java.util.Map;

/**
 *
 * Interface to extract request settings out of a configuration map.
 */
public interface AiSettingsUtils
{

  public static long getMaxContentSize( Map<String, String> settings )
  {
    long maxContentSize = 0;
    // For example, "2048" gives 2048, while "abc" or an empty string gives 0.
    String value = settings.get( "maxContentSize" );
    if( value != null && !value.isEmpty() )
    {
      try
      {
        maxContentSize = Long.parseLong( value );
      }
      catch( NumberFormatException e )
      {
        maxContentSize = 0;
      }
    }
    return maxContentSize;
  }

  public static String getReasoningLevel( Map<String, String> settings )
  {
    String reasoningLevel = settings.get( "reasoningLevel" );
    return reasoningLevel == null ? "" : reasoningLevel;
  }

}
