package com.inet.plugin.scim.webapi.data.base.types;

import java.lang.reflect.Field;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * This enum represents the different used types for the attributes
 * The one about 'complex' should be used only when nesting is needed
 */
public enum AttributeType
{
 String,
 Boolean,
 /**
  * This could be Float and/or double
  */
 Decimal,
 Integer,
 DateTime,
 Reference, // used for $ref fields
 /**
  * The complex type represents more abstracted types which have been created with own reflections.
  * Therefore this field is more a fallback basic situation
  */
 Complex;

 /**
  * This method extracts the AttributeType from a given field.
  *
  * @param field which contains the necessary information about all Metadata.
  * @return the matching AttributeType
  */
 public static AttributeType fromField( @Nonnull Field field )
 {
   // Checked first, so a field named $ref maps to Reference whatever its declared type is.
   if( "$ref".equals( field.getName() ) )
   {
     return Reference;
   }
   Class<?> clazz = field.getType();
   // isAssignableFrom is true when the field type is a supertype of the given class. An Object
   // field therefore also yields String, so the order of these checks decides such fields.
   if( clazz.isAssignableFrom( String.class ) )
   {
     return AttributeType.String;
   }
   if( clazz.isAssignableFrom( Float.class ) || clazz.isAssignableFrom( Double.class ) )
   {
     return AttributeType.Decimal;
   }
   if( clazz.isAssignableFrom( Integer.class ) )
   {
     return AttributeType.Integer;
   }
   if( clazz.isAssignableFrom( Boolean.class ) )
   {
     return AttributeType.Boolean;
   }
   if( clazz.isAssignableFrom( Date.class ) )
   {
     return AttributeType.DateTime;
   }
   // Primitive fields also end here, since int.class is not assignable from Integer.class.
   return AttributeType.Complex; // Fallback, could not determine type
  }

  /**
   * Returns the value of this enum constant, exactly as declared in its enum declaration, in lower case
   */
  @Nonnull
  @Override
  public String toString()
  {
    // DateTime becomes "datetime".
    return super.toString().toLowerCase();
  }
}
