package com.inet.plugin.ai.api;

import com.inet.annotations.PublicApi;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ai.AIServerPlugin;

import javax.annotation.Nonnull;

/**
 * Must be used to throw to forward any local exception to the AI Response.
 * <p>The Message from within this exception is sent to the AI as tool call error.</p>
 */
@PublicApi
public class AIToolException extends Exception {

   /**
    * Constructs the instance and logs the <code>message</code> as DEBUG.
    * @param message to be sent to the AI as error.
    */
   public AIToolException(@Nonnull String message) {
      super(message);
      // Logging happens in the constructor, so every instance is logged at DEBUG, even one that is
      // never thrown.
      AIServerPlugin.LOGGER.debug(StringFunctions.getUserFriendlyErrorMessage(this));
   }
}
