/*
 * Builds the meta attribute of a SCIM resource: the resource type name, created and last-modified
 * timestamps formatted as UTC strings, a version and a location URL. The location is derived from
 * the current HTTP request held by SessionStore and an endpoint that is forced under /api/scim/v2,
 * and addLocationId then appends the resource id. Both timestamp setters share one static
 * SimpleDateFormat and synchronize on it, since that formatter keeps mutable state. The location
 * must be set, by the constructor or updateLocation, before addLocationId is called.
 */
package com.inet.plugin.scim.webapi.data.base;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.scim.webapi.annotations.ScimAttribute;
import com.inet.plugin.scim.webapi.annotations.ScimSchema;
import com.inet.plugin.scim.webapi.data.base.types.Mutability;
import com.inet.shared.servlet.ProxyHttpServletRequest;

import jakarta.servlet.http.HttpServletRequest;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class represents the "meta" attribute for new created objects.
 */
@JsonData
public class SCIMMeta
{

  /**
   * Format of the DateTime attributes, in UTC.
   */
  private static transient SimpleDateFormat DATE_FORMATER = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );

  /**
   * Sets UTC once for the shared formatter; without it the JVM default zone would be used while
   * the pattern prints a literal Z.
   */
  static
  {
    DATE_FORMATER.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
  }

  @ScimAttribute( description = "The resource type name", mutability = Mutability.readOnly, caseExact = true )
  private String resourceType;

  @JsonExcludeNull
  @ScimAttribute( description = "The DateTime when the resource was created", required = false )
  private String created;

  @JsonExcludeNull
  @ScimAttribute( description = "The DateTime when the resource was last modified", required = false )
  private String lastModified;

  @JsonExcludeNull
  @ScimAttribute( description = "The URL location to access this resource", required = false )
  private String location;

  /**
   * The version of the resource.
   */
  @JsonExcludeNull
  @ScimAttribute( description = "The version of the resource" )
  private String version;

  private SCIMMeta()
  {
    //for de/serialization
  }

  /**
   * Use this constructor if created a new resource.
   *
   * @param schema The scim base schema which contains the resource type.
   */
  public SCIMMeta( ScimSchema schema )
  {
    // The resource type is the name attribute of the given ScimSchema annotation.
    this.resourceType = schema.name();
    // Computed at construction time, so the request current at that moment decides whether the
    // location is absolute or relative.
    this.location = getResourceLocation( SessionStore.getHttpServletRequest(), schema.endpoint() );
  }

  public void setCreated( Date created )
  {
    // Locks the shared formatter because concurrent format calls on one SimpleDateFormat can
    // corrupt its output.
    synchronized( DATE_FORMATER )
    {
      this.created = DATE_FORMATER.format( created );
    }
  }

  public void setLastModified( long lastModified )
  {
    synchronized( DATE_FORMATER )
    {
      // Converts epoch milliseconds first; for example 0 gives "1970-01-01T00:00:00Z".
      this.lastModified = DATE_FORMATER.format( Date.from( Instant.ofEpochMilli( lastModified ) ) );
    }
  }

  public void setVersion( String version )
  {
    this.version = version;
  }

  public void updateLocation( String endpoint )
  {
    // Replaces the whole location, dropping any id appended earlier.
    this.location = getResourceLocation( SessionStore.getHttpServletRequest(), endpoint );
  }

  public void addLocationId( String id )
  {
    // Appends without checks: "./api/scim/v2/Users" with id "42" becomes "./api/scim/v2/Users/42",
    // a second call adds another segment, and a null location yields "null/42".
    this.location = this.location + "/" + id;
  }

  public String getLocation()
  {
    return location;
  }

  /**
   * Normalises the endpoint, then prefixes the server address. Trace: "Users" becomes "/Users",
   * then "/api/scim/v2/Users"; with no request the result is "./api/scim/v2/Users", otherwise host
   * and port plus context path plus that path. An empty endpoint ends as "/api/scim/v2/".
   */
  private static String getResourceLocation( @Nullable HttpServletRequest request, @Nonnull String endpoint )
  {
    if ( !endpoint.startsWith( "/" ) )
    {
      endpoint = "/" + endpoint;
    }
    if ( !endpoint.startsWith( "/api/scim/v2" ) )
    {
      endpoint = "/api/scim/v2" + endpoint;
    }
    if ( request == null )
    {
      return "." + endpoint;
    }
    return ProxyHttpServletRequest.getHttpServerPort( request ) + ProxyHttpServletRequest.getContextPath( request )
           + endpoint;
  }
}
