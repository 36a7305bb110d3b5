/*
 * Identifies one registrable provider kind by key and display name.
 */
package com.inet.plugin.ai.structure;

public interface ProviderType {
    String getKey();
    String getDisplayName();
}
