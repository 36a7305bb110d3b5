package com.inet.editor;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

import com.inet.editor.parser.ParserDelegator;

/** Stand-in for the host server (not part of the plug-ins): converts HTML to plain text. */
public class HtmlConverter {

    /** @return the text of the HTML, block elements and line breaks as line breaks */
    public static String html2text( String html ) {
        StringBuilder text = new StringBuilder();
        try {
            new ParserDelegator().parse( new StringReader( html ), new HTMLEditorKit.ParserCallback() {
                @Override
                public void handleText( char[] data, int pos ) {
                    text.append( data );
                }

                @Override
                public void handleSimpleTag( HTML.Tag tag, MutableAttributeSet attributes, int pos ) {
                    if( tag == HTML.Tag.BR ) {
                        text.append( '\n' );
                    }
                }

                @Override
                public void handleEndTag( HTML.Tag tag, int pos ) {
                    if( tag.isBlock() && text.length() > 0 && text.charAt( text.length() - 1 ) != '\n' ) {
                        text.append( '\n' );
                    }
                }
            }, true );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
        return text.toString().trim();
    }
}
