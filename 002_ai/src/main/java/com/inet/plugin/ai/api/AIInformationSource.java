package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;
import com.inet.plugin.NamedExtension;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * <p>
 * Interface for providing external information to the AI.
 * <br>
 * Implement this interface to integrate your own information sources, databases, or APIs that the AI assistant can query when answering user questions.
 * </p>
 * <p>
 * Features:
 * * Keyword-based information retrieval <br>
 * * Maximum result limiting
 * </p>
 */
@PublicApi
public interface AIInformationSource extends NamedExtension{

  @Override
  @Nonnull
  String getExtensionName();

  /**
   * A display name for this source as it may appear on the UI for instance
   * in the list of providers of server context, that was used in the response.
   * 
   * @return Display name
   */
  @Nonnull
  String getDisplayName();

  /**
   * Returns relevant information based on the provided keywords.
   * <br>
   * The information should be relevant to the provided keywords and formatted in a way that's helpful for the AI to understand and use in responses.
   *
   * @param keywords - List of keywords extracted from the user's question
   * @param maxResultsPerSource - Maximum number of results to return
   * @return List of relevant information strings (e.g., database records, documentation excerpts, etc.)
   */
  @Nonnull
  List<@Nonnull String> getContext(@Nonnull List<@Nonnull String> keywords, int maxResultsPerSource );
}
