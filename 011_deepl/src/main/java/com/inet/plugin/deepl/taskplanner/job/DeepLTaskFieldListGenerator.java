/*
 * Supplies the selectable entries for the job's target language field, built from the language
 * list of the DeepL configuration structure.
 */
package com.inet.plugin.deepl.taskplanner.job;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.plugin.deepl.structure.DeepLConfigStructure;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Provides the list of supported target languages for the job field
 */
public class DeepLTaskFieldListGenerator implements TaskFieldListGenerator
{

  @Override
  public List<DataEntry> getEntriesFor( String fieldType )
  {
    // Only the three-argument variant is supported; this one always throws.
    throw new UnsupportedOperationException( "Use getEntriesFor( String fieldType, String filter ) instead." );
  }

  @Override
  public List<DataEntry> getEntriesFor( String fieldType, String filter, String customValue )
  {
    List<LocalizedKey<String>> languages = DeepLConfigStructure.getLanguages();
    if ( fieldType.equals( "deepljob.targetlang" ) )
    {
      // Each language becomes an entry whose value is its key and whose label is its display name,
      // a dash and the key; filter and customValue are not used.
      return languages.stream()
                      .map( key -> new DataEntry( key.getKey(), key.getDisplayName() + " - " + key.getKey(), "", 0 ) )
                      .collect( Collectors.toList() );
    }
    // Any other field type gets null rather than an empty list.
    return null;
  }

  @Override
  public List<Field> generateFilterableFieldList()
  {
    return null;
  }
}
