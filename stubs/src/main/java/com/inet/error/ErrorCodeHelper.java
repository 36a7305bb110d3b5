package com.inet.error;

import com.inet.http.ClientMessageException;
import com.inet.permissions.AccessDeniedException;

import jakarta.servlet.http.HttpServletResponse;

/** Stand-in for the host server (not part of the plug-ins): maps a failure to its HTTP status. */
public class ErrorCodeHelper {

    /**
     * @return 401 for a missing login, 403 for missing rights, 400 for a wrong request, else 500
     */
    public static int getHttpStatusCode( Throwable throwable ) {
        if( throwable instanceof AccessDeniedException denied ) {
            return denied.getErrorCode() == BaseErrorCode.UserLoginRequired ? HttpServletResponse.SC_UNAUTHORIZED : HttpServletResponse.SC_FORBIDDEN;
        }
        if( throwable instanceof ClientMessageException || throwable instanceof IllegalArgumentException ) {
            return HttpServletResponse.SC_BAD_REQUEST;
        }
        return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
    }
}
