package com.inet.plugin.ai.coworkbot;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds a conversation list based on cowork's message history.
 */
public class CoWorkConversationBuilder {

  /**
   * Resolved lazily on the first call and then kept for all later calls.
   */
  static CoWorkManager manager = null;


  /**
   * Builds a conversation list based on cowork's message history.
   * @param issueId Issue ID of ticket where the message was sent in.
   * @param message The last message. From this point we will try to recreate the conversation.
   * @return Returns a conversation list as a List<String, String>.
   */
  public static List<List<String>> getConversation(@Nonnull GUID issueId, @Nullable CoWorkMessage message) {
    if(manager == null) {
      manager = CoWorkManager.getInstance();
    }
    List<List<String>> conversation = new ArrayList<>();
    // A message without a parent cannot be a bot answer, so it yields an empty conversation.
    if (message != null && message.getParentId() != null) {
      //'s2' is an analysation of 's'
      // e.g. s=lastMessage above s2=original message asking GPT
      CoWorkMessage s = message;

      // Each pass climbs two levels: the parent s2 is the bot's answer and its parent becomes the
      // next user message. Any broken link discards everything gathered so far.
      while (s != null) {
        GUID s2Id = s.getParentId();
        if (s2Id == null) {
          // Conversation lost its origin point (original message asking GPT)
          return new ArrayList<>();
        }
        CoWorkMessage s2 = manager.getMessage(issueId, s2Id);
        if (s2 == null) {
          return new ArrayList<>();
        }
        GUID sId = s2.getParentId();
        if (sId == null) {
          return new ArrayList<>();
        }
        s = manager.getMessage(issueId, sId);
        if (s == null) {
          return new ArrayList<>();
        }
        // first entry is the user's message, second entry is the bot's answer
        final CoWorkMessage finalS = s;
        final CoWorkMessage finalS2 = s2;
        // Inserted at index 0, so the finished list runs oldest pair first.
        conversation.add(0, new ArrayList<String>() {{
          add(finalS.getText());
          add(finalS2.getText());
        }});
        // At the root, the chain counts only if the root text starts with "/ai " or "/aispecific
        // "; otherwise the result is empty.
        if (s.getParentId() == null) {
          if (s.getText() == null || !(s.getText().startsWith("/ai ") ||
                  s.getText().startsWith("/aispecific "))) {
            conversation = new ArrayList<>();
          }
          return conversation;
        }
      }


    }
    // Reached when message is null or has no parent.
    return new ArrayList<>();
  }

}
