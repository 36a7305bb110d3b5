package com.inet.plugin.ai.structure;

import java.util.Map;

/**
 *
 * Interface to extract request settings out of a configuration map.
 */
public interface AiSettingsUtils
{

  /**
   * Returns 0 for a missing, empty or non-numeric value. For example, "4096" gives 4096 and "4k"
   * gives 0. Negative numbers pass through unchanged.
   */
  public static long getMaxContentSize( Map<String, String> convene )
  {
    long maxContentSize = 0;
    String obj = convene.get( "maxContentSize" );
    if( obj != null && !obj.isEmpty() )
    {
      try
      {
        maxContentSize = Long.parseLong( obj );
      }
      catch( NumberFormatException e )
      {
        maxContentSize = 0;
      }
    }
    return maxContentSize;
  }

  /**
   * Never returns null; a missing entry gives "".
   */
  public static String getReasoningLevel( Map<String, String> convene )
  {
    String reasoningLevel = convene.get( "reasoningLevel" );
    return reasoningLevel == null ? "" : reasoningLevel;
  }

}
