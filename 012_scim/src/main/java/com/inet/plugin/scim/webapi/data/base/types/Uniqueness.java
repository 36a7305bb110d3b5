package com.inet.plugin.scim.webapi.data.base.types;

/**
 * Uniqueness - A single keyword value that specifies how service providers SHOULD enforce uniqueness of attribute values.
 * A value of "none" indicates that the values are not required to be unique.
 * A value of "server" indicates that the value must be unique within the context of the current SCIM endpoint.
 * A value of "global" indicates that the value must be unique within the context of all existing SCIM endpoints.
 */
public enum Uniqueness
{

  /**
   * These names are already lower case, so unlike Returned and AttributeType no toString override
   * is needed.
   */
  none,
  server,
  global
}
