package com.inet.plugin.ai.webapi.handler;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.plugin.ai.api.AIProviderType;
import com.inet.plugin.ai.api.Communicator;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds provider entries from AIProviderManager. Every lookup rebuilds the list from the current
 * configuration.
 */
final class AIProviderRegistry {

  /**
   * Metadata about one configured provider.
   *
   * @param name         display name
   * @param props        provider properties
   * @param type         resolved provider type
   * @param communicator resolved communicator
   * @param isDefault    whether this is the default provider
   */
  record ProviderInfo( @Nonnull String name, @Nonnull HashMap<String, String> props, @Nullable AIProviderType type,
                       @Nullable Communicator communicator, boolean isDefault ) {

    public @Nonnull String getName() {
      return name;
    }

    public @Nonnull HashMap<String, String> getProps() {
      return props;
    }

    public @Nullable AIProviderType getType() {
      return type;
    }

    public @Nullable Communicator getCommunicator() {
      return communicator;
    }

    public boolean isDefault() {
      return isDefault;
    }
  }

  /**
   * Lists all configured providers; the first one is the default provider.
   */
  static @Nonnull List<ProviderInfo> listProviders() {
    AIProviderManager manager = AIProviderManager.getInstance();
    ArrayList<HashMap<String, String>> raw = manager.getAllAIProviderProps();
    List<ProviderInfo> providers = new ArrayList<>();
    // Index 0 is the default provider. Its communicator comes from getDefaultCommunicator, not
    // from a lookup by name.
    for( int i = 0; i < raw.size(); i++ ) {
      HashMap<String, String> props = raw.get( i );
      // A missing displayname gives "", which only a decoded empty request name could match.
      String name = getDisplayName( props );
      AIProviderType type = resolveProviderType( props.get( "key" ) );
      Communicator communicator = i == 0 ? manager.getDefaultCommunicator() : manager.getCommunicator( name );
      providers.add( new ProviderInfo( name, props, type, communicator, i == 0 ) );
    }
    return providers;
  }

  /**
   * Returns the default provider, if any.
   */
  static @Nullable ProviderInfo getDefaultProvider() {
    List<ProviderInfo> providers = listProviders();
    return providers.isEmpty() ? null : providers.get( 0 );
  }

  /**
   * Resolves a provider by name, or returns the default provider when no name is supplied.
   */
  static @Nullable ProviderInfo findProvider( @Nullable String requestedName ) {
    // A null or blank name selects the default. The result is null when no provider is configured.
    if( requestedName == null || requestedName.isBlank() ) {
      return getDefaultProvider();
    }

    // The name is URL-decoded before matching, so "My%20AI" finds "My AI". The first match wins,
    // so later providers with an equal name cannot be reached.
    String candidateName = decodeName( requestedName );
    for( ProviderInfo provider : listProviders() ) {
      if( matchesProviderName( provider.getName(), candidateName ) ) {
        return provider;
      }
    }
    return null;
  }

  /**
   * Matches provider names case-insensitively, also with spaces of the actual name replaced by dashes.
   */
  static boolean matchesProviderName( @Nonnull String actualName, @Nonnull String candidateName ) {
    if( actualName.equalsIgnoreCase( candidateName ) ) {
      return true;
    }

    // Only the actual name is normalized. "Open AI" matches "open-ai", but "Open-AI" does not
    // match "open ai".
    String normalizedName = actualName.trim().replace( ' ', '-' );
    return normalizedName.equalsIgnoreCase( candidateName );
  }

  /**
   * Resolves the provider type from its config key.
   */
  private static @Nullable AIProviderType resolveProviderType( @Nullable String key ) {
    if( key == null || key.isBlank() ) {
      return null;
    }
    // An unknown key or a lookup failure gives a null type instead of failing the whole listing.
    try {
      return ServerPluginManager.getInstance().getSingleInstanceByName( AIProviderType.class, key, false );
    }
    catch( RuntimeException ex ) {
      return null;
    }
  }

  private static @Nonnull String getDisplayName( @Nonnull Map<String, String> props ) {
    return Objects.toString( props.get( "displayname" ), "" );
  }

  private static @Nonnull String decodeName( @Nonnull String value ) {
    return URLDecoder.decode( value, StandardCharsets.UTF_8 );
  }
}
