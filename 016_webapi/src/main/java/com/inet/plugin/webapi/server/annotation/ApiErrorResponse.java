package com.inet.plugin.webapi.server.annotation;

import com.inet.annotations.JsonData;
import com.inet.plugin.webapi.api.ApiErrorDetail;

import java.util.List;

import javax.annotation.Nonnull;

/** JSON body whose top-level object represents the complete HTTP error. */
@JsonData
record ApiErrorResponse( int status, @Nonnull String code, @Nonnull String message,
                         @Nonnull List<ApiErrorDetail> details ) {

}
