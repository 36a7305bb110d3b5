package com.inet.plugin.ai.server.helpdesk.spamfilter;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Extracts all text from the BODY of an HTML email.
 */
class BodyTextCollector extends HTMLEditorKit.ParserCallback {
  /**
   * Text is collected only between the BODY start and end tags, so head and title text is dropped.
   */
  private boolean inBody;
  final StringBuilder builder;


  BodyTextCollector(SpamFilterTicketListener outer, StringBuilder builder) {
    this.builder = builder;
  }

  @Override
  public void handleStartTag(HTML.Tag t, MutableAttributeSet attributes, int pos) {
    if (t == HTML.Tag.BODY) inBody = true;
  }

  @Override
  public void handleText(char[] data, int pos) {
    // A separator is added between chunks, so text from adjacent elements stays apart.
    if (inBody) {
      if (builder.length() > 0 && !Character.isWhitespace(builder.charAt(builder.length() - 1))) builder.append(' ');
      builder.append(data);
    }
  }

  @Override
  public void handleEndTag(HTML.Tag t, int pos) {
    if (t == HTML.Tag.BODY) inBody = false;
  }
}
