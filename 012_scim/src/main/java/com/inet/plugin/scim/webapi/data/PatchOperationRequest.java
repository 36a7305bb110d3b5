/*
 * Holds a SCIM PATCH body as a list of operations, each with an operation kind from the
 * three-value enum, an attribute path and a free-form value. Instances come only from
 * de/serialization through the private constructors; callers read them through getOperations and
 * the three getters of each operation.
 */
package com.inet.plugin.scim.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.plugin.scim.webapi.annotations.ScimSchema;
import com.inet.plugin.scim.webapi.data.base.SCIMSchema;

import java.util.List;

/**
 * This class implements the request for the "urn:ietf:params:scim:api:messages:2.0:PatchOp" interface.
 */
@ScimSchema( name = "PatchOp", schema = "urn:ietf:params:scim:api:messages:2.0:PatchOp" )
@JsonData
public class PatchOperationRequest extends SCIMSchema
{

  @ScimAttribute( description = "The list of operations to perform" )
  private List<PatchOperation> Operations;

  @JsonData
  public static class PatchOperation
  {
    @ScimAttribute( description = "The type of operation to perform (e.g., add, remove, replace)" )
    private PatchOperationType op;

    @ScimAttribute( description = "The attribute path to be modified" )
    private String path;

    /**
     * Typed as Object so one field can carry a plain value, a map or a list; per its description
     * it is used for add and replace.
     */
    @ScimAttribute( description = "The new value to apply (used for 'add' and 'replace' operations)" )
    private Object value;

    private PatchOperation()
    {
      //do nothing, only for de/serialization
    }

    public PatchOperationType getOp()
    {
      return op;
    }

    public String getPath()
    {
      return path;
    }

    public Object getValue()
    {
      return value;
    }
  }

  private PatchOperationRequest()
  {
    //only for de/serialization
  }

  /**
   * Only these three operation kinds are modelled; the constant names are lower case, so any
   * mapping of op values by name depends on that spelling.
   */
  public enum PatchOperationType
  {
    add,
    remove,
    replace
  }

  /**
   * Returns the stored list itself, not a copy, and null when no operations were deserialized.
   */
  public List<PatchOperation> getOperations()
  {
    return Operations;
  }

}
