package com.inet.plugin.scim.webapi.data.base.types;

import javax.annotation.Nonnull;

/**
 * Returned - Whether the attribute is returned in a response
 * A value of 'always' indicates that the attribute is always returned.
 * A value of 'never' indicates that the attribute is never returned.
 * A value of 'default' indicates that the attribute is returned when specified in the 'attributes' parameter of the request.
 */

public enum Returned
{

  Always,
  Never,
  Default,
  Request; // To indicate that it has been explicitly requested

  @Nonnull
  @Override
  public String toString()
  {
    // Lower-cases the constant name, so Default becomes "default" and matches the keywords listed
    // above.
    return super.toString().toLowerCase();
  }

  /**
   * Compares case-insensitively against toString. A null or unknown string matches nothing and
   * ends in an IllegalArgumentException.
   */
  public static Returned fromString( String str )
  {
    for( Returned item : Returned.values() )
    {
      if( item.toString().equalsIgnoreCase( str ) )
      {
        return item;
      }
    }
    throw new IllegalArgumentException( "No enum constant " + Returned.class.getCanonicalName() + "." + str );
  }
}
