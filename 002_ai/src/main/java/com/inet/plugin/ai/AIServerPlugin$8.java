/*
 * Adds two configuration change listeners that write GptEventType log entries when spam filter
 * settings change, one for the prompt key and one for the active key. Each
 * SpamFilterSettingListener gets a key and a callback taking a string, and each callback logs the
 * current user account, that string, a null third argument and the fixed string "spamfilter".
 */
package com.inet.plugin.ai;

import com.inet.config.ConfigurationManager;
import com.inet.plugin.Executable;
import com.inet.plugin.ai.server.logging.GptEventType;
import com.inet.plugin.ai.structure.SpamFilterStructureProvider;
import com.inet.usersandgroups.api.user.UserManager;

class AIServerPlugin$8 extends Executable {

  AIServerPlugin$8( AIServerPlugin plugin ) {
  }

  @SuppressWarnings("Convert2Lambda")
  public void execute() {
    // The user account is looked up when the callback runs, not when the listener is added, so the
    // entry names whoever is current at that moment.
    ConfigurationManager.getInstance().addConfigurationChangeListener(new AIServerPlugin.SpamFilterSettingListener(SpamFilterStructureProvider.spamFilterPrompt.getKey(),
                                                                                                    (s) -> GptEventType.ChangedSpamFilter.log(UserManager.getInstance().getCurrentUserAccount(), s, (String)null, "spamfilter")));
    ConfigurationManager.getInstance().addConfigurationChangeListener(new AIServerPlugin.SpamFilterSettingListener(SpamFilterStructureProvider.spamFilterActive.getKey(),
                                                                                                    (s) -> {
                                                                                                      // Only the exact text "true" counts as activation,
                                                                                                      // because the comparison is case-sensitive against
                                                                                                      // Boolean.TRUE.toString(). "TRUE", null or any other
                                                                                                      // value logs DeactivatedSpamFilter. Calling equals
                                                                                                      // on the constant keeps a null value from throwing.
                                                                                                      if(Boolean.TRUE.toString().equals(s)) {
                                                                                                        GptEventType.ActivatedSpamFilter.log(UserManager.getInstance().getCurrentUserAccount(), s, (String)null, "spamfilter");
                                                                                                      } else {
                                                                                                        GptEventType.DeactivatedSpamFilter.log(UserManager.getInstance().getCurrentUserAccount(), s, (String)null, "spamfilter");
                                                                                                      }
                                                                                                    }));
  }
}
