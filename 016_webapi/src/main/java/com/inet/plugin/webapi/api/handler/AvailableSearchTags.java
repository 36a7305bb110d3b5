package com.inet.plugin.webapi.api.handler;

import com.inet.annotations.InternalApi;
import com.inet.plugin.webapi.api.annotation.Description;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This RequestHandler returns the configured SearchTags of the registered IndexSearchEngine:<br>
 * <code>
 * Request: http://localhost:8081/webapi/v1/.search <br>
 * Response:
 * {
 *     "SimpleSearch": "Volltext-Suche"
 * }
 * </code>
 */
@InternalApi
@Description(description = "List available search tags for the current context. These can be used with the main handler to query elements", summary = "List of available search tags.")
public class AvailableSearchTags extends com.inet.plugin.webapi.api.handler.RequestHandlerBase<Void, Map<String, String>>
{
 /**
  * A supplier is kept instead of the engine itself, so every request asks for the engine
  * registered at that moment.
  */
 private Supplier<IndexSearchEngine<?>> engineSupplier;

 /**
  * Init a new Object.
  *
  * @param indexSearchEngine the supplier to use at handle(...), to get the latest version of the <code>IndexSearchEngine</code>.
  */
 public AvailableSearchTags(Supplier<IndexSearchEngine<?>> indexSearchEngine) {
   super(".search");
   engineSupplier = indexSearchEngine;
}

  @Override
  public String getHelpPageKey() {
    return "webapi.core.searchtags";
  }

  @Override
  public Map<String, String> handle(@Nonnull HttpServletRequest pRequest, @Nonnull HttpServletResponse pResponse, @Nullable Void pInput, @Nonnull List<String> pPathTokens, boolean pPreviewModeEnabled) throws IOException {

    IndexSearchEngine<?> indexSearchEngine = engineSupplier.get();
    // A missing engine fails the request with a NullPointerException rather than answering with an
    // empty map.
    Objects.requireNonNull(indexSearchEngine);
    // Collectors.toMap throws IllegalStateException if two tags share a name, and
    // NullPointerException if a display name is null.
    return indexSearchEngine.getTags().stream() //
                            .collect(Collectors.toMap(SearchTag::getTag, SearchTag::getDisplayName));

  }

}
