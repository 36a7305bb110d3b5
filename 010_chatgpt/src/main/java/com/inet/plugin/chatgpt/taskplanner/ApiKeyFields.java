/*
 * Picks the fields a task planner form shows, based on whether an API key for the completion
 * service is configured. With a non-blank key, the given configuration fields are appended to the
 * target list. Otherwise, a notice label, a notice link and a link to the key's configuration
 * dialog are appended in their place, so the form cannot be filled in until a key exists.
 */
package com.inet.plugin.chatgpt.taskplanner;

import com.inet.config.ConfigurationManager;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.chatgpt.ChatGPTServerPlugin;
import com.inet.plugin.chatgpt.structure.OpenAIStructureProvider;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.LinkField;

import java.util.List;

public class ApiKeyFields
{

  public static void addFieldsWhenConfigured( List<Field> list, List<Field> configurationFiedls ) {
    String apiKey = ConfigurationManager.getInstance().getCurrent().get( OpenAIStructureProvider.openAiKey );
    // A null key and a key of only whitespace both count as missing.
    if (apiKey == null || apiKey.isBlank())
    {
      addApiKeyMissingFields( list );
    }
    else
      list.addAll( configurationFiedls );
  }

  private static void addApiKeyMissingFields(List<Field> fields ) {
    fields.add( new LabelField( "desclabel2", "", ChatGPTServerPlugin.MSG.getMsg( "gptjob.apikeymissing" ) )  );
    fields.add( new LinkField( "desclabel3", "", ChatGPTServerPlugin.MSG.getMsg( "gptjob.apikeymissing2" ), ChatGPTServerPlugin.MSG.getMsg( "gptjob.apikeymissing2" ) ) );
    String link = "configmanager/page/configuration.server/dialog/cowork.gpt";
    // With a known root URL the dialog link is absolute. Without one, "../" is prepended, so the
    // link resolves one level above the current page.
    String rootURL = SessionStore.getRootURL();
    if (rootURL != null)
      link = rootURL + link;
    else
      link = "../" + link;
    fields.add( new LinkField( "desclabelconfiglink", ChatGPTServerPlugin.MSG.getMsg( "gptjob.apikeymissing.hint" ), link,
        ChatGPTServerPlugin.MSG.getMsg( "gptjob.apikeymissing.hint.link" ) ) );
  }

}
