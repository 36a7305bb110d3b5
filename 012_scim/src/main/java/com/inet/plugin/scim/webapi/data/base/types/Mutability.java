package com.inet.plugin.scim.webapi.data.base.types;

/**
 * Mutability - A single keyword that indicates mutability of the attribute.
 * A value of "readWrite" indicates that the attribute can be updated and returned in response objects.
 * A value of "readOnly" indicates that the attribute can be returned in response objects but is not handled in the update or create operation.
 * A value of "immutable" indicates that the attribute can be provided in the create operation (including a value of null) but is not handled afterwards.
 * A value of "writeOnly" indicates that the attribute can be updated but is not returned in response objects.
 */
public enum Mutability
{
  /**
   * Constant names are the exact keywords listed above, so renaming a constant changes the name()
   * it reports.
   */
  readOnly,
  readWrite,
  immutable,
  writeOnly
}
