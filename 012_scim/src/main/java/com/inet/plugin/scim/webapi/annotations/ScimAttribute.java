package com.inet.plugin.scim.webapi.annotations;

import com.inet.annotations.InternalApi;
import com.inet.plugin.scim.webapi.data.base.types.Mutability;
import com.inet.plugin.scim.webapi.data.base.types.Returned;
import com.inet.plugin.scim.webapi.data.base.types.Uniqueness;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to mark a scim attribute with additional information.
 */
@Target( ElementType.FIELD )
@Retention( RetentionPolicy.RUNTIME )
@Documented
@Inherited
@InternalApi
public @interface ScimAttribute
{

  /**
   * This is a description of the scim attribute.
   */
  String description() default "";

  /**
   * Specifies if the scim attribute is a multivalued attribute.
   */
  boolean multiValued() default false;

  /**
   * Specifies if the scim attribute is a required attribute.
   */
  boolean required() default true;

  /**
   * Specifies if the value of the scim attribute is case sensitive.
   */
  boolean caseExact() default true;

  /**
   * The canonical values which constrain the valid values of the scim attribute.
   */
  String canonicalValues() default "";

  /**
   * If the scim attribute is a reference, this will indicate who the attribute relates to.
   */
  String referenceTypes() default "external";

  /**
   * Defaults to readWrite. The id and meta fields in SCIMBasicAttributes override this with
   * readOnly.
   */
  Mutability mutability() default Mutability.readWrite;

  /**
   * Defaults to Returned.Default. The base id and externalId attributes override this with Always.
   */
  Returned returned() default Returned.Default;

  /**
   * A field has no uniqueness constraint unless it declares one here.
   */
  Uniqueness uniqueness() default Uniqueness.none;

}
