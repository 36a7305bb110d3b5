package com.inet.editor.parser;

/** Stand-in for the host server (not part of the plug-ins): the HTML parser, here the JDK's. */
public class ParserDelegator extends javax.swing.text.html.parser.ParserDelegator {
}
