/*
 * Route categories: reads, creation, updates, property writes, deletion and actions.
 */
package com.inet.plugin.webapi.server.annotation;

enum RouteKind {
    COLLECTION_GET,
    MODEL_GET,
    PROPERTY_GET,
    CREATE,
    MODEL_UPDATE,
    PROPERTY_SET,
    DELETE,
    ACTION
}
