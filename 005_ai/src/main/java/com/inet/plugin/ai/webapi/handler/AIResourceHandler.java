/*
 * Accepts a multipart upload by POST or PUT, picks a provider from the providerId or provider
 * parameter, and streams the file to that provider's communicator, returning the provider name and
 * the resource id the communicator hands back. The checks run in a fixed order: method, provider,
 * communicator, upload support, then the file part, so the multipart body is only parsed once the
 * provider can take an upload.
 */
package com.inet.plugin.ai.webapi.handler;

import com.inet.http.ClientMessageException;
import com.inet.plugin.ai.AIServerPlugin;
import com.inet.plugin.ai.api.Communicator;
import com.inet.plugin.ai.webapi.data.AIResourceResponseData;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Handles multipart uploads for AI resources.
 */
public class AIResourceHandler extends RequestHandler<Void, AIResourceResponseData> {

  /**
   * Creates a new request handler for resource uploads.
   */
  public AIResourceHandler() {
    super( "resources" );
  }

  @Override
  public String getHelpPageKey() {
    return "ai-webapi.resources";
  }

  @Override
  public AIResourceResponseData handle( @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                                        @Nullable Void body, boolean isAdmin ) throws IOException {
    if( !"POST".equalsIgnoreCase( request.getMethod() ) && !"PUT".equalsIgnoreCase( request.getMethod() ) ) {
      response.setStatus( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
      return null;
    }

    // providerId wins when both parameters are non-blank; if both are blank, firstNonBlank yields
    // "" and findProvider falls back to the default provider.
    AIProviderRegistry.ProviderInfo provider = AIProviderRegistry.findProvider( firstNonBlank( request.getParameter( "providerId" ), request.getParameter( "provider" ) ) );
    if( provider == null ) {
      ResponseWriter.notFound( response, "AI provider" );
      return null;
    }

    Communicator communicator = provider.getCommunicator();
    if( communicator == null ) {
      ResponseWriter.notFound( response, "AI provider communicator" );
      return null;
    }
    if( !communicator.isUploadSupported() ) {
      throw new ClientMessageException( AIServerPlugin.MSG.getMsg( "uploadnotsupported" ) );
    }

    Part fileUpload = findUploadPart( request );
    if( fileUpload == null ) {
      throw new ClientMessageException( "Multipart file part \"file\" is required." );
    }

    // The file name falls back from the submitted file name to the name parameter to the part's
    // form field name, and is "" when all are blank.
    String fileName = firstNonBlank( fileUpload.getSubmittedFileName(),
                                     request.getParameter( "name" ),
                                     fileUpload.getName() );
    // Parts without a content type are sent as generic binary data.
    String contentType = firstNonBlank( fileUpload.getContentType(), "application/octet-stream" );

    String resourceId;
    // Try-with-resources closes the part's stream even when uploadResource throws.
    try( InputStream input = fileUpload.getInputStream() ) {
      resourceId = communicator.uploadResource( input, fileName, contentType );
    }

    return new AIResourceResponseData( provider.getName(), resourceId );
  }

  /**
   * Returns the part named "file", or else the first part with a submitted file name.
   */
  private static @Nullable Part findUploadPart( @Nonnull HttpServletRequest request ) throws IOException {
    // A part named "file" is preferred; otherwise the first part with a submitted file name is
    // used, which skips plain form fields.
    try {
      Part part = request.getPart( "file" );
      if( part != null ) {
        return part;
      }
      for( Part candidate : request.getParts() ) {
        if( candidate.getSubmittedFileName() != null ) {
          return candidate;
        }
      }
      return null;
    }
    catch( ServletException ex ) {
      // ServletException is wrapped so the failure fits the IOException contract of handle.
      throw new IOException( "Unable to parse multipart upload.", ex );
    }
  }

  /**
   * Returns the first argument that is non-null and not blank, unchanged and untrimmed, or "" when
   * there is none.
   */
  private static @Nonnull String firstNonBlank( @Nullable String... values ) {
    for( String value : values ) {
      if( value != null && !value.isBlank() ) {
        return value;
      }
    }
    return "";
  }
}
