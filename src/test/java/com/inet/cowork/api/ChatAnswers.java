package com.inet.cowork.api;

import java.util.List;

import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;

/** Test helper: the bots' answers in the chat, once they replaced their placeholder. */
public class ChatAnswers {

    /** @return the first answer to the message that is no longer "thinking", or null if none came within 5 seconds */
    public static CoWorkMessage answer( GUID channel, GUID message ) throws InterruptedException {
        for( int i = 0; i < 100; i++ ) {
            List<CoWorkMessage> answers = CoWorkManager.getInstance().getMessages( channel ).stream().filter( m -> message.equals( m.getParentId() ) ).toList();
            if( !answers.isEmpty() && !"thinking".equals( answers.get( 0 ).getText() ) ) {
                return answers.get( 0 );
            }
            Thread.sleep( 50 );
        }
        return null;
    }

    /** Posts a message in a new channel and waits for the answer's text. */
    public static String chat( GUID user, String text ) throws InterruptedException {
        GUID channel = CoWorkManager.getInstance().createChannel( "test" );
        CoWorkMessage answer = answer( channel, CoWorkManager.getInstance().addMessage( user, channel, null, null, text, null ).getId() );
        return answer == null ? null : answer.getText();
    }
}
