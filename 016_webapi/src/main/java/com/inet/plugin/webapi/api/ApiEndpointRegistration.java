package com.inet.plugin.webapi.api;

import com.inet.annotations.InternalApi;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A registration of an API endpoint class.
 *
 * <p>If a permission is present, the endpoint will be available only for users having this permission.
 */
@InternalApi
public class ApiEndpointRegistration {

    private final Class<?> endpointClass;

    /**
     * Null means the endpoint is open to every caller.
     */
    private final Permission permission;

    /**
     * Endpoint without any permission requirement.
     *
     * @param endpointClass the endpoint class.
     */
    public ApiEndpointRegistration(@Nonnull Class<?> endpointClass) {
        this(endpointClass, null);
    }

    /**
     * Creates an endpoint registration.
     *
     * @param endpointClass the endpoint class.
     * @param permission    the permission required to use the endpoint. In most cases use the permission of the plugin
     *                      where the endpoint is located or null if the API does not require any permission.
     */
    public ApiEndpointRegistration(@Nonnull Class<?> endpointClass, @Nullable Permission permission) {
        // A null class fails with a NullPointerException here, at construction, rather than later
        // during use.
        this.endpointClass = Objects.requireNonNull(endpointClass);
        this.permission = permission;
    }

    /**
     * Returns the endpoint class.
     *
     * @return the endpoint class, never null.
     */
    public final @Nonnull Class<?> getEndpointClass() {
        return endpointClass;
    }

    /**
     * Returns the permission required.
     *
     * @return the permission required or null if no permission is required.
     */
    public final @Nullable Permission getPermission() {
        return permission;
    }

    /**
     * Checks if the endpoint is available.
     *
     * @return true if the user has the required permission or no permission is required.
     */
    public boolean isAvailable() {
        // The check is made against the current user on every call; the result is not cached.
        return permission == null || SystemPermissionChecker.checkAccess(permission);
    }
}
