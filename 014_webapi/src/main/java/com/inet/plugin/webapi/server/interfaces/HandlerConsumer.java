package com.inet.plugin.webapi.server.interfaces;

import com.inet.plugin.webapi.api.WebAPIAccessProvider;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import java.io.IOException;
import java.util.List;

/**
 * Used to dispatch REST requests to their callback methods.
 *
 *
 * @param <INPUT> the type of the INPUT resource which shall be supplied to the callback methods.
 * @param <OUTPUT> the type of the OUTPUT resource which shall be supplied to the callback methods.
 */
@FunctionalInterface
public interface HandlerConsumer<INPUT, OUTPUT, PATH_TOKEN> {

	/**
	 * Executes the given request with its request and response.
	 * @param handler the rest handler which points to the callback method for the sub-path
	 * @param input the request from the caller
	 * @param path the processed path. Each sub-path application needs to make sure to update this parameter.
	 *             For example a sub class receives the path <code>/a/b/c</code> and will be bound on <code>/a</code>
	 *             then the sub class must remove <code>a</code> from the path. The remaining path
	 *             <code>/b/c</code> is then forwarded to the generator of the sub-class. If the sub-class would
	 *             call the generator for <code>/a/b/c</code> then the further dispatch would try to bind the path on
	 *             <code>/a/b</code> which is what we want to prevent.
	 * @param access the access which can be used to get application classes for the current thread.
	 * @throws IOException on a I/O error
	 */
	void accept( RequestHandlerBase<INPUT, OUTPUT> handler, PATH_TOKEN input,
				 List<String> path, WebAPIAccessProvider access ) throws IOException;

}
