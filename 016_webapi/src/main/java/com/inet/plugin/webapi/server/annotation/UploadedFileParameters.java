package com.inet.plugin.webapi.server.annotation;

import com.inet.plugin.webapi.api.ApiUploadedFile;

import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Internal helpers for detecting upload-typed parameters in method signatures.
 */
final class UploadedFileParameters {

  /** {@code true} if the parameter is of type {@link ApiUploadedFile}. */
  static boolean isUploadedFile( @Nonnull Parameter p ) {
    // Compares the exact class, so subtypes of ApiUploadedFile and arrays of it are not treated as
    // uploads.
    return p.getType() == ApiUploadedFile.class;
  }

  /** {@code true} if the parameter is a {@code List<ApiUploadedFile>}. */
  static boolean isUploadedFileList( @Nonnull Parameter p ) {
    Type pt = p.getParameterizedType();
    // A raw List reports a plain Class rather than a ParameterizedType, so it is rejected, as are
    // ArrayList and other List subtypes.
    if( p.getType() == List.class && pt instanceof ParameterizedType pType ) {
      Type[] argTypes = pType.getActualTypeArguments();
      // The argument must be exactly ApiUploadedFile; a wildcard such as List<? extends
      // ApiUploadedFile> does not match.
      return argTypes.length == 1 && argTypes[0] == ApiUploadedFile.class;
    }
    return false;
  }

  /** {@code true} if the parameter is either an {@link ApiUploadedFile} or a {@code List<ApiUploadedFile>}. */
  static boolean isUploadedFileParameter( @Nonnull Parameter p ) {
    return isUploadedFile( p ) || isUploadedFileList( p );
  }
}
