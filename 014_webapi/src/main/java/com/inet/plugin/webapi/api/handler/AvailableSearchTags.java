/*
 * Answers a request under the ".search" segment with a map from each tag of an index search engine
 * to its display name. The engine comes from the supplier on every call, so the answer follows
 * whichever engine it yields at that moment. Because the input type is Void, the base class never
 * reads a JSON body for this handler.
 */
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
 * List all available search tags.
 */
@Description(description = "List available search tags for the current context. These can be used with the main handler to query elements", summary = "List of available search tags.")
@InternalApi
public class AvailableSearchTags extends RequestHandlerBase<Void, Map<String, String>>
{

    private Supplier<IndexSearchEngine<?>> engineSupplier;

    /**
     * Main constructor
     *
     * @param engineSupplier the index engine supplier to provide the tags
     */
    public AvailableSearchTags(Supplier<IndexSearchEngine<?>> engineSupplier)
    {
        // The dot is allowed by buildPath's character class, so getName() returns ".search".
        super(".search");
        this.engineSupplier = engineSupplier;
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.core.searchtags";
    }

    @Override
    public Map<String, String> handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nullable Void inputObject,
                                       @Nonnull List<String> pathTokens, boolean previewModeEnabled ) throws IOException
    {
        IndexSearchEngine<?> engine = engineSupplier.get();
        // If the supplier yields no engine, the call fails with a NullPointerException instead of
        // returning an empty map.
        Objects.requireNonNull( engine );
        // Collectors.toMap throws IllegalStateException on a duplicate tag and
        // NullPointerException on a null display name.
        return engine.getTags().stream().collect( Collectors.toMap( SearchTag::getTag, SearchTag::getDisplayName ) );
    }
}
