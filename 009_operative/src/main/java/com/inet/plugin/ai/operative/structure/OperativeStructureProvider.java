package com.inet.plugin.ai.operative.structure;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.config.structure.provider.ConfigValidator;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ai.operative.AIOperativeServerPlugin;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration structure for the operative nodes: the {@code category.ai.operative} category with the node list
 * (type {@code ItemListOperativeNode}) and the {@code ai.operative.node.action} dialog for a single node.
 */
public class OperativeStructureProvider extends AbstractStructureProvider {

  public OperativeStructureProvider() {
    super( "com.inet.plugin.ai.operative.structure.i18n.ConfigStructure" );
  }

  @Override
  public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean extended, @Nonnull ConfigStructureSettings settings ) {
    // The category is added to the existing group categorygroup.ai.
  }

  @Override
  public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupId, boolean extended, @Nonnull ConfigStructureSettings settings ) {
    if ("categorygroup.ai".equals( groupId )) {
      categories.add( new ConfigCategory( 425, "category.ai.operative",
          translate( settings, "category.ai.operative" ), "ai-integration.operative" ) );
    }
  }

  @Nullable
  @Override
  public URL getCategoryIcon( @Nonnull String categoryId ) {
    if (categoryId.equals( "category.ai.operative" )) {
      // The icon is resolved next to this class; a missing resource gives null.
      return this.getClass().getResource( "ai_operative_48.svg" );
    }
    return null;
  }

  @Override
  public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryId, boolean extended, @Nonnull ConfigStructureSettings settings ) {
    if ("category.ai.operative".equals( categoryId )) {
      propertyGroups.add( new ConfigPropertyGroup( 100, "group.ai.operative", translate( settings, "group.ai.operative" ) ) );
    }
  }

  @Override
  public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupId, boolean extended, @Nonnull ConfigStructureSettings settings ) {
    if (!"group.ai.operative".equals( propertyGroupId )) {
      return;
    }
    // Positions continue after the properties already present: with 2 present, the intro gets 200
    // and the list gets 210.
    int position = properties.size() * 100;
    properties.add( new ConfigProperty( position, "operative.ui.intro", "Label", translate( settings, "operative.ui.intro" ), null, null, null ) );
    properties.add( createNodeProperty( position + 10, settings ) );
  }

  /**
   * Builds the node list property together with the dialog for adding a node ({@code ai.operative.node.action}).
   */
  private @Nonnull ItemListConfigProperty createNodeProperty( int position, @Nonnull ConfigStructureSettings settings ) {
    ArrayList<HashMap<String, String>> nodes = loadNodes( settings );
    // annotate rows: ensure optional fields exist, mark as saved
    for (HashMap<String, String> node : nodes) {
      node.putIfAbsent( "description", "" );
      node.putIfAbsent( "requestContext", "" );
      // Stored rows carry false, so editing one does not flag its own id; only the dialog's hidden
      // default of true starts the duplicate check.
      node.put( "newlyCreated", "false" );
    }

    String addNodeActionId = "ai.operative.node.action";
    ArrayList<ConfigPropertyGroup> entries = new ArrayList<>();
    entries.add( new ConfigPropertyGroup( 0, addNodeActionId ) );

    ArrayList<ConfigProperty> addDialogProperties = new ArrayList<>();
    // "newlyCreated" value is read in validation so new entries may not override existing ids
    addTo( addDialogProperties, "newlyCreated", "Hidden", "true", settings );
    addTo( addDialogProperties, "id", "SimpleText", "", settings );
    addTo( addDialogProperties, "baseUrl", "SimpleText", "", settings );
    addTo( addDialogProperties, "token", "Password", "", settings );
    addTo( addDialogProperties, "description", "SimpleText", "", settings );
    addTo( addDialogProperties, "requestContext", "MultiLineText", "", settings );

    HashMap<String, ArrayList<ConfigProperty>> properties = new HashMap<>();
    properties.put( addNodeActionId, addDialogProperties );

    ConfigAction addNodeAction = new ConfigAction( addNodeActionId, translate( settings, "operative.nodes.add" ) );
    ConfigCategory addNodeCategory = new ConfigCategory( 0, addNodeActionId, translate( settings, "operative.node.dialog_title" ), "ai-integration.operative" );

    ConfigRowAction rowAction = new ConfigRowAction( addNodeAction, ConfigCondition.TRUE, addNodeCategory, entries, properties, new ArrayList<>() );
    rowAction.setAddMultipleEntriesAllowed( true );

    ItemListConfigProperty property = new ItemListConfigProperty( position, AIOperativeServerPlugin.CONFIG_OPERATIVE_NODES.getKey(),
        "ItemListOperativeNode", nodes, translate( settings, "operative.nodes.add" ), new ConfigRowAction[] { rowAction } );
    property.setManuallySortable( true );
    return property;
  }

  /** The stored nodes as one map per row. */
  private static @Nonnull ArrayList<HashMap<String, String>> loadNodes( @Nonnull ConfigStructureSettings settings ) {
    return parseNodes( settings.getValue( AIOperativeServerPlugin.CONFIG_OPERATIVE_NODES.getKey() ) );
  }

  /** Empty (not an error) for an absent or malformed value. */
  static @Nonnull ArrayList<HashMap<String, String>> parseNodes( final @Nullable String json ) {
    try {
      ArrayList<HashMap<String, String>> nodes = new Json().fromJson( json, new JsonParameterizedType( ArrayList.class, new Type[] { HashMap.class } ), new HashMap<>() );
      // A null parse result becomes an empty list, so callers never receive null.
      return nodes != null ? nodes : new ArrayList<>();
    } catch (Exception e) {
      // Any failure gives an empty list, so the form still renders when the stored value is
      // broken.
      return new ArrayList<>();
    }
  }

  @Override
  public void validate( @Nullable String category, @Nonnull ArrayList<ConfigValidationMsg> result, @Nonnull ArrayList<ConfigConditionAction> conditionActions, @Nonnull ConfigStructureSettings settings ) {
    // Dialog validation looks only at the single node being entered; the whole list is checked on
    // its own.
    if ("ai.operative.node.action".equals( category )) {
      validateNodeFields( result, settings );
      return;
    }
    // Without a category or for category.ai.operative the resulting node list is validated.
    if (category != null && !"category.ai.operative".equals( category )) {
      return;
    }
    validateNodesJson( result, resolveNodesValue( settings ), settings );
  }

  /** Node dialog rules: blank fields and duplicate node ids. */
  private void validateNodeFields( final @Nonnull ArrayList<ConfigValidationMsg> result, final @Nonnull ConfigStructureSettings settings ) {
    ConfigValidator validator = new ConfigValidator( result, settings );
    validator.checkNotEmpty( "id" );
    validator.checkNotEmpty( "baseUrl" );
    validator.checkNotEmpty( "token" );
    // Only a row added through the dialog sends true here.
    boolean newlyCreated = "true".equals( settings.getValue( "newlyCreated" ) );
    // The check runs against the stored list only, so two new rows with the same id pass here and
    // are caught by findNodesError on the full list.
    if (isDuplicateId( settings.getValue( "id" ), newlyCreated,
        settings.getValue( AIOperativeServerPlugin.CONFIG_OPERATIVE_NODES.getKey() ) )) {
      result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "operative.nodes.duplicate_id" ), "id" ) );
    }
  }

  /**
   * A new node may not reuse the id of a stored one. Matching is case-insensitive and trimmed.
   */
  static boolean isDuplicateId( final @Nullable String newId, final boolean newlyCreated, final @Nullable String storedNodesJson ) {
    // Blank ids are left to checkNotEmpty, so they are not reported twice.
    if (!newlyCreated || newId == null || newId.isBlank()) {
      return false;
    }
    // Both sides are trimmed and compared ignoring case, e.g. " Node1" matches a stored "node1".
    String needle = newId.trim();
    return parseNodes( storedNodesJson ).stream()
        .anyMatch( node -> needle.equalsIgnoreCase( node.getOrDefault( "id", "" ).trim() ) );
  }

  /**
   * The node list the user last sees: their unsaved edits win over the stored value.
   */
  private static @Nonnull String resolveNodesValue( final @Nonnull ConfigStructureSettings settings ) {
    String changed = settings.getChangedValue( AIOperativeServerPlugin.CONFIG_OPERATIVE_NODES.getKey() );
    String stored = settings.getValue( AIOperativeServerPlugin.CONFIG_OPERATIVE_NODES.getKey() );
    return pickNodesValue( changed, stored );
  }

  /** The null/blank fallback that keeps a cleared list valid ({@code "[]"}). */
  static @Nonnull String pickNodesValue( final @Nullable String changedValue, final @Nullable String storedValue ) {
    // A blank changed value counts as no change and falls back to the stored value; if both are
    // null or blank, the result is "[]".
    String raw = changedValue != null && !changedValue.isBlank() ? changedValue : storedValue;
    return raw != null && !raw.isBlank() ? raw : "[]";
  }

  /**
   * Rejects a {@code ai.operative.nodes} value that cannot be used: malformed JSON, entries missing required fields and
   * duplicate ids.
   */
  private void validateNodesJson( final @Nonnull ArrayList<ConfigValidationMsg> result, final @Nonnull String json, final @Nonnull ConfigStructureSettings settings ) {
    String key = findNodesError( json );
    if (key != null) {
      result.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, key ), AIOperativeServerPlugin.CONFIG_OPERATIVE_NODES ) );
    }
  }

  /**
   * The resource-bundle key describing why the nodes value is invalid, or {@code null} if it is usable. Entries may be
   * JSON objects or (for ItemList rows) JSON arrays/lists.
   */
  static @Nullable String findNodesError( final @Nonnull String json ) {
    Object parsed;
    try {
      // Parsing to Object accepts any JSON shape, so each wrong shape gets its own message.
      parsed = new Json().fromJson( json, Object.class );
    } catch (RuntimeException e) {
      return "operative.nodes.invalid_json";
    }
    if (!(parsed instanceof List<?> list)) {
      return "operative.nodes.not_array";
    }
    // Lowercasing with Locale.ROOT keeps the comparison independent of the server locale and
    // matches the case-insensitive rule in isDuplicateId.
    Set<String> ids = new LinkedHashSet<>();
    for (Object entry : list) {
      Map<String, String> node = normalizeNode( entry );
      if (node == null) {
        // The first bad entry ends validation, so at most one message is reported.
        return "operative.nodes.row_invalid";
      }
      // normalizeNode always fills id and baseUrl, so these are never null here.
      String id = node.get( "id" ).trim();
      String baseUrl = node.get( "baseUrl" ).trim();
      // The token is not trimmed; only a missing or blank token is rejected.
      String token = node.get( "token" );
      if (id.isEmpty() || baseUrl.isEmpty() || token == null || token.isBlank()) {
        return "operative.nodes.missing_fields";
      }
      // For example, "Node1" and "node1 " collide because ids are trimmed and lowercased.
      if (!ids.add( id.toLowerCase( Locale.ROOT ) )) {
        return "operative.nodes.duplicate_id";
      }
    }
    return null;
  }

  /** Reads one entry as a normalized node map regardless of how the client encoded rows (object vs. ItemList array). */
  static @Nullable Map<String, String> normalizeNode( final @Nonnull Object entry ) {
    // Keys other than the five fields are dropped, and missing ones become empty strings.
    if (entry instanceof Map<?, ?> map) {
      Map<String, String> node = new LinkedHashMap<>();
      node.put( "id", stringOrEmpty( map.get( "id" ) ) );
      node.put( "baseUrl", stringOrEmpty( map.get( "baseUrl" ) ) );
      node.put( "token", stringOrEmpty( map.get( "token" ) ) );
      node.put( "description", stringOrEmpty( map.get( "description" ) ) );
      node.put( "requestContext", stringOrEmpty( map.get( "requestContext" ) ) );
      return node;
    }
    if (entry instanceof List<?> row) {
      return normalizeRow( row );
    }
    // Scalar and null entries are not valid rows.
    return null;
  }

  static @Nonnull String stringOrEmpty( final @Nullable Object value ) {
    // Non-string values such as numbers are kept through toString.
    return value == null ? "" : value.toString();
  }

  /**
   * ItemList rows are arrays in the order id, baseUrl, token, description, requestContext; a row with fewer than three
   * entries is rejected.
   */
  static @Nullable Map<String, String> normalizeRow( final @Nonnull List<?> row ) {
    // Positions 0 to 2 (id, baseUrl, token) must be present; description and requestContext may be
    // absent.
    if (row.size() < 3) {
      return null;
    }
    Map<String, String> node = new LinkedHashMap<>();
    node.put( "id", row.size() > 0 && row.get( 0 ) != null ? row.get( 0 ).toString() : "" );
    node.put( "baseUrl", row.size() > 1 && row.get( 1 ) != null ? row.get( 1 ).toString() : "" );
    node.put( "token", row.size() > 2 && row.get( 2 ) != null ? row.get( 2 ).toString() : "" );
    node.put( "description", row.size() > 3 && row.get( 3 ) != null ? row.get( 3 ).toString() : "" );
    node.put( "requestContext", row.size() > 4 && row.get( 4 ) != null ? row.get( 4 ).toString() : "" );
    return node;
  }

  /**
   * Rewrites the saved value into {@code [{id, baseUrl, token, description, requestContext}, ...]}: ItemList rows arrive
   * as arrays, and invalid entries are dropped. An unparseable value is returned unchanged.
   */
  static @Nonnull String normalizeNodes( final @Nullable String json ) {
    // A null or blank value is saved as an empty list.
    if (json == null || json.isBlank()) {
      return "[]";
    }
    try {
      Object parsed = new Json().fromJson( json, Object.class );
      if (!(parsed instanceof List<?> nodes)) {
        // A value that is not an array is replaced by an empty list and its content is discarded.
        return "[]";
      }
      List<Map<String, String>> out = new ArrayList<>();
      for (Object entry : nodes) {
        Map<String, String> node = normalizeNode( entry );
        // Invalid entries are dropped instead of failing the save.
        if (node != null) {
          out.add( node );
        }
      }
      return new Json().toJson( out );
    } catch (RuntimeException e) {
      return json;
    }
  }

  @Override
  public ConfigStructure.SaveState save( final String key, final String value, final @Nonnull ConfigStructureSettings settings ) {
    if (AIOperativeServerPlugin.CONFIG_OPERATIVE_NODES.getKey().equals( key )) {
      // Saving the normalized form stores rows as objects, the shape parseNodes reads back as
      // maps.
      settings.save( AIOperativeServerPlugin.CONFIG_OPERATIVE_NODES, normalizeNodes( value ) );
      return ConfigStructure.SaveState.SAVE;
    }
    return ConfigStructure.SaveState.NONE;
  }

}
