/*
 * Resolves a configured AI provider entry into a Communicator. Entries are string maps read again
 * from the AIConnectionStore on each lookup, and the first entry serves as the default. A name is
 * matched against an entry's "displayname", then the entry's "key" against an AIProviderType name,
 * and that type builds the communicator from the entry. Each failed step returns null.
 */
package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;
import com.inet.config.ConfigKey;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.structure.AIConnectionStore;
import com.inet.plugin.ai.structure.AIConfigKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@PublicApi
public class AIProviderManager {
  public static final String DEFAULT_PROVIDER = "__DEFAULT__";

  @Nonnull
  public static final ConfigKey AI_PROVIDERS = AIConfigKeys.PROVIDERS_KEY;

  /**
   * @param providerName provider name as used in configuration
   * @return true if default provider is used, false otherwise
   */
  public static boolean isDefaultProvider( @Nullable String providerName ) {
    // A null name returns false, because the constant is the receiver of equals.
    return DEFAULT_PROVIDER.equals( providerName );
  }

  /**
   * @param providerSelection provider name as used in configuration
   * @return {@link Communicator} for the given provider or default {@link Communicator} if provider name is empty or {@link AIProviderManager#DEFAULT_PROVIDER}
   */
  public @Nullable Communicator resolveCommunicator( @Nullable String providerSelection ) {
    // Null, blank (for example "  ") or "__DEFAULT__" selects the first entry. Any other value
    // goes through the display name lookup, so an unknown name yields null, with no fallback to
    // the default.
    return ( providerSelection == null || providerSelection.isBlank() || isDefaultProvider( providerSelection ) ) ? getDefaultCommunicator()
        : getCommunicator( providerSelection );
  }

  public static AIProviderManager getInstance() {
    return AIServerPlugin.AI_MANAGER_INSTANCE;
  }

  private AIConnectionStore structureAccessor;

  public AIProviderManager( AIConnectionStore accessor ) {
    this.structureAccessor = accessor;
  }

  public @Nonnull List<AIProviderType> getAllAIProviders() {
    return structureAccessor.getAllAIProviderProps().stream()
        .map( p -> structureAccessor.getAIProvider( p ) )
        .collect( Collectors.toList() );
  }

  public @Nullable AIProviderType getDefaultAIProvider() {
    ArrayList<HashMap<String, String>> providerProps = structureAccessor.getAllAIProviderProps();
    // With no configured entries there is no default provider, so getDefaultCommunicator returns
    // null as well.
    if( providerProps.isEmpty() ) {
      return null;
    } else {
      return structureAccessor.getAIProvider( providerProps.get( 0 ) );
    }
  }

  public ArrayList<HashMap<String, String>> getAllAIProviderProps() {
    return structureAccessor.getAllAIProviderProps();
  }

  public @Nullable Communicator getDefaultCommunicator() {
    AIProviderType defaultProvider = getDefaultAIProvider();
    if( defaultProvider == null ) {
      return null;
    }
    return defaultProvider.createCommunicator( getAllAIProviderProps().get( 0 ) );
  }

  public @Nullable Communicator getCommunicator( @Nullable String providerName ) {
    if( providerName == null ) {
      return null;
    }

    HashMap<String, String> providerConfig = null;
    for( var aiProviderProperties : getAllAIProviderProps() ) {
      // The match is exact and case-sensitive. When several entries share a display name, the
      // first one in list order wins.
      if( providerName.equals( aiProviderProperties.get( "displayname" ) ) ) {
        providerConfig = aiProviderProperties;
        break;
      }
    }

    if( providerConfig == null ) {
      return null;
    }

    AIProviderType providerType = null;
    for( AIProviderType aiExtension : getAllAIProviders() ) {
      // Candidate types come from getAllAIProviders, one per configured entry. An entry without
      // "key" matches no type, so the method returns null.
      String type = providerConfig.get( "key" );
      if( type != null && type.equals( aiExtension.getName() ) ) {
        providerType = aiExtension;
        break;
      }
    }

    if( providerType == null ) {
      return null;
    }

    return providerType.createCommunicator( providerConfig );
  }

}
