/*
 * Gathers, for one named property route template, how its value is read and written: at most one
 * getter source, either a method or a field, and at most one setter source. Registering a second
 * source on the same side throws IllegalArgumentException naming the template, so a duplicate is
 * reported as soon as routes are assembled.
 */
package com.inet.plugin.webapi.server.annotation;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class PropertyRoute {

    private final String name;

    private final ApiRouteTemplate template;

    private Method getterMethod;

    private Field getterField;

    private Method setterMethod;

    private Field setterField;

    PropertyRoute(@Nonnull String name, @Nonnull ApiRouteTemplate template) {
        this.name = name;
        this.template = template;
    }

    void setGetterMethod(@Nonnull Method method) {
        requireNoGetter();
        getterMethod = method;
    }

    void setGetterField(@Nonnull Field field) {
        requireNoGetter();
        getterField = field;
    }

    void setSetterMethod(@Nonnull Method method) {
        requireNoSetter();
        setterMethod = method;
    }

    void setSetterField(@Nonnull Field field) {
        requireNoSetter();
        setterField = field;
    }

    @Nonnull String getName() {
        return name;
    }

    @Nonnull ApiRouteTemplate getTemplate() {
        return template;
    }

    boolean hasGetter() {
        return getterMethod != null || getterField != null;
    }

    boolean hasSetter() {
        return setterMethod != null || setterField != null;
    }

    boolean hasPathVariable() {
        return template.segments().stream().anyMatch(ApiRouteTemplate.ApiRouteSegment::isVariable);
    }

    @Nullable Method getGetterMethod() {
        return getterMethod;
    }

    @Nullable Field getGetterField() {
        return getterField;
    }

    @Nullable Method getSetterMethod() {
        return setterMethod;
    }

    @Nullable Field getSetterField() {
        return setterField;
    }

    /**
     * The getter method's generic return type takes precedence over the getter field's type; the
     * result is null when there is no getter.
     */
    @Nullable Type getValueType() {
        if (getterMethod != null) {
            return getterMethod.getGenericReturnType();
        }
        return getterField == null ? null : getterField.getGenericType();
    }

    /**
     * Only a setter field supplies this type; with a setter method or no setter the result is
     * null.
     */
    @Nullable Type getSetterValueType() {
        return setterField == null ? null : setterField.getGenericType();
    }

    private void requireNoGetter() {
        if (hasGetter()) {
            throw new IllegalArgumentException("Duplicate getter for property route '" + template.display() + "'.");
        }
    }

    private void requireNoSetter() {
        if (hasSetter()) {
            throw new IllegalArgumentException("Duplicate setter for property route '" + template.display() + "'.");
        }
    }
}
