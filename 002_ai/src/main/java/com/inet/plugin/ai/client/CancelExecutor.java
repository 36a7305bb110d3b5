package com.inet.plugin.ai.client;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ai.CancelableExecutor;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Cancels the running task with given id.
 *
 */
public class CancelExecutor extends ServiceMethod<CancelExecutor.CancelExecutorRequest, Void> {

    /**
     * DataClass.
     */
    @JsonData
    public static class CancelExecutorRequest {
        private String clientId;
    }

    @Override
    public String getMethodName() {
        return "ai.progress.cancel.executor";
    }

    /**
   * {@inheritDoc}
   */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Method that does all the work of canceling the running task.
     *
     * @param request              the HttpServletRequest
     * @param response             the HttpServletResponse
     * @param cancelExecutorRequest the data for the request
     * @return always null
     * @throws IOException if an I/O error occurs
     */
    public Void cancel(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
                              CancelExecutorRequest cancelExecutorRequest) throws IOException {
        var cancelExecutor = CancelableExecutor.getExecuter(cancelExecutorRequest.clientId);
        if (cancelExecutor != null) {
            cancelExecutor.cancelExecution();
        }
        return null;
    }

    @Override
    public Void invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, CancelExecutorRequest arg)
            throws IOException {
        return cancel(request, response, arg);
    }
}
