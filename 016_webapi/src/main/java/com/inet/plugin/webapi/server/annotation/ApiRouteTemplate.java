package com.inet.plugin.webapi.server.annotation;

import com.inet.annotations.InternalApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Immutable template for one annotation WebAPI endpoint route.
 */
@InternalApi
public final class ApiRouteTemplate {

    private final List<ApiRouteSegment> segmentList;

    ApiRouteTemplate(@Nonnull List<ApiRouteSegment> segments) {
        // The defensive immutable copy keeps the template immutable. List.copyOf rejects null
        // elements.
        this.segmentList = List.copyOf(segments);
    }

    /**
     * Appends a route to this route template.
     *
     * @param other route to append
     * @return combined route
     */
    public @Nonnull ApiRouteTemplate append(@Nonnull ApiRouteTemplate other) {
        List<ApiRouteSegment> combined = new ArrayList<>(segmentList.size() + other.segmentList.size());
        combined.addAll(segmentList);
        combined.addAll(other.segmentList);
        return new ApiRouteTemplate(combined);
    }

    /**
     * Appends a dynamic route variable.
     *
     * @param variableName variable name
     * @return route including the variable
     */
    public @Nonnull ApiRouteTemplate appendVariable(@Nonnull String variableName) {
        return append(new ApiRouteTemplate(List.of(new ApiRouteSegment(null, variableName))));
    }

    /**
     * Matches one concrete request path against this route.
     *
     * @param pathSegments request path segments
     * @return route variables or null, if the path does not match
     */
    public @Nullable Map<String, String> match(@Nonnull List<String> pathSegments) {
        // Lengths must match exactly. There are no optional or catch-all segments.
        if (pathSegments.size() != segmentList.size()) {
            return null;
        }

        Map<String, String> variables = new LinkedHashMap<>();
        for (int i = 0; i < segmentList.size(); i++) {
            ApiRouteSegment routeSegment = segmentList.get(i);
            String requestSegment = pathSegments.get(i);
            // A variable captures the raw request segment without normalization. A repeated
            // variable name keeps the later value.
            if (routeSegment.isVariable()) {
                variables.put(routeSegment.getVariableName(), requestSegment);
                continue;
            }
            // Static text and request segment are both normalized before comparing.
            if (!ApiPathNormalizer.normalizeKey(routeSegment.getStaticText()).equals(ApiPathNormalizer.normalizeKey(requestSegment))) {
                return null;
            }
        }
        return Collections.unmodifiableMap(variables);
    }

    /**
     * @param prefix route that should be checked
     * @return true, if all segments of prefix match the beginning of this route
     */
    public boolean startsWith(@Nonnull ApiRouteTemplate prefix) {
        if (prefix.segmentList.size() > segmentList.size()) {
            return false;
        }
        for (int i = 0; i < prefix.segmentList.size(); i++) {
            // Comparing canonical forms ignores variable names, so "/a/{id}" starts with "/a/{x}".
            if (!segmentList.get(i).canonical().equals(prefix.segmentList.get(i).canonical())) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return unmodifiable route segments
     */
    public @Nonnull List<ApiRouteSegment> segments() {
        return segmentList;
    }

    /**
     * @return number of route segments
     */
    public int size() {
        return segmentList.size();
    }

    /**
     * @return canonical representation independent of variable names
     */
    public @Nonnull String canonical() {
        // For a static segment "users" followed by a variable "id", this gives "/users/{}". An
        // empty template gives "/".
        StringJoiner joiner = new StringJoiner("/", "/", "");
        segmentList.forEach(segment -> joiner.add(segment.canonical()));
        return joiner.toString();
    }

    /**
     * @return display representation of this route including variable names
     */
    public @Nonnull String display() {
        StringJoiner joiner = new StringJoiner("/", "/", "");
        segmentList.forEach(segment -> joiner.add(segment.isVariable()
                ? '{' + segment.getVariableName() + '}'
                : segment.getStaticText()));
        return joiner.toString();
    }

    /**
     * @return static context segment
     */
    public @Nonnull String context() {
        // Routes are keyed by their first segment, so a leading variable or empty route is
        // rejected here.
        if (segmentList.isEmpty() || segmentList.get(0).isVariable()) {
            throw new IllegalStateException("An endpoint route must begin with a static context segment.");
        }
        return segmentList.get(0).getStaticText();
    }

    record ApiRouteSegment(@Nullable String staticText, @Nullable String variableName) {

        ApiRouteSegment {
            // Exactly one of the two must be non-null. Both null or both set throws.
            if ((staticText == null) == (variableName == null)) {
                throw new IllegalArgumentException("A route segment must be either static or variable.");
            }
        }

        boolean isVariable() {
            return variableName != null;
        }

        @Nonnull String canonical() {
            // A static segment whose normalized form is null throws here instead of yielding
            // "null".
            return isVariable() ? "{}" : Objects.requireNonNull(ApiPathNormalizer.normalizeKey(staticText));
        }

        public @Nullable String getStaticText() {
            return staticText;
        }

        public @Nullable String getVariableName() {
            return variableName;
        }
    }
}
