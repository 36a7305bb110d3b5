/*
 * Turns javadoc into HTML CommentParts by one of two routes: fromDocComment walks a parsed
 * DocCommentTree, and fromText scans a raw string line by line. In the tree route, appendNodes
 * renders each inline node into one StringBuilder and marks blank-line breaks with
 * PARAGRAPH_SENTINEL. wrapParagraphs then turns those marks into p elements. A one-element boolean
 * array passed through appendNodes, appendStartElement and appendEndElement records whether output
 * is inside a pre element, where whitespace is kept. Both routes escape text with escapeHtml and
 * sort @param and @return text into structured fields.
 */
package com.inet.plugin.webapi.api.processor;

import com.sun.source.doctree.AttributeTree;
import com.sun.source.doctree.DocCommentTree;
import com.sun.source.doctree.DocTree;
import com.sun.source.doctree.EndElementTree;
import com.sun.source.doctree.EntityTree;
import com.sun.source.doctree.ErroneousTree;
import com.sun.source.doctree.LinkTree;
import com.sun.source.doctree.LiteralTree;
import com.sun.source.doctree.ParamTree;
import com.sun.source.doctree.ReferenceTree;
import com.sun.source.doctree.ReturnTree;
import com.sun.source.doctree.SeeTree;
import com.sun.source.doctree.StartElementTree;
import com.sun.source.doctree.TextTree;
import com.sun.source.doctree.UnknownInlineTagTree;
import com.sun.source.doctree.ValueTree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Converts a parsed javadoc comment of an annotated element into a {@link CommentParts}
 * with HTML content: paragraph boundaries become {@code <p>} elements, inline links and
 * references become {@code <code data-type="…">}, and block tags ({@code @param} /
 * {@code @return} / {@code @see}) are dispatched.
 */
final class JavadocHtmlConverter {

	/** Marks a paragraph break inside the collected body text. */
	private static final String PARAGRAPH_SENTINEL = "\0P\0";

	static @Nonnull CommentParts fromDocComment( @Nonnull DocCommentTree comment ) {
		// A one-element array lets the element helpers switch the pre state so that later sibling
		// nodes see the change.
		boolean[] inPreTag = {false};
		StringBuilder body = new StringBuilder();
		appendNodes( comment.getFullBody(), body, inPreTag );
		String description = wrapParagraphs( body.toString() );

		Map<String, String> params = new LinkedHashMap<>();
		String returns = "";
		List<String> seeValues = new ArrayList<>();
		for( DocTree tag : comment.getBlockTags() ) {
			switch( tag.getKind() ) {
				case PARAM -> {
					ParamTree paramTag = (ParamTree)tag;
					String name = paramTag.getName().getName().toString();
					params.put( name, toHtmlText( paramTag.getDescription() ) );
				}
				case RETURN -> returns = toHtmlText( ((ReturnTree)tag).getDescription() );
				case SEE -> {
					for( DocTree ref : ((SeeTree)tag).getReference() ) {
						// Only ReferenceTree entries are kept, so a quoted string or plain text
						// given to @see is dropped.
						if( ref instanceof ReferenceTree refTree ) {
							seeValues.add( formatReference( refTree.getSignature() ) );
						}
					}
				}
				default -> {
				}
			}
		}
		// The "See also" paragraph is added after wrapParagraphs has run, so it is not split or
		// wrapped again.
		if( !seeValues.isEmpty() ) {
			description += "<p>See also: " + String.join( ", ", seeValues ) + "</p>";
		}
		return new CommentParts( description, returns, params );
	}

	/**
	 * Parses a raw comment string. The text is treated as plain text (no HTML); paragraphs
	 * split on a blank line, and the block tags {@code @param name text} / {@code @return
	 * text} are dispatched to structured fields.
	 */
	static @Nonnull CommentParts fromText( @Nonnull String raw ) {
		// Blank input yields empty strings and an immutable empty map.
		if( raw.isBlank() ) {
			return new CommentParts( "", "", Map.of() );
		}
		// Removing carriage returns makes CRLF input split on line feeds. Stripping the shared
		// indent matters because body lines are kept untrimmed.
		String normalized = stripCommonIndent( raw.replace( "\r", "" ) );
		List<String> bodyLines = new ArrayList<>();
		Map<String, String> params = new LinkedHashMap<>();
		String returns = "";

		// A null currentTagContent means no tag has started, so lines go to the body. Once any tag
		// opens, every later non-tag line is continuation text and never body text again. The name
		// is "return", "param:" plus the parameter name, or "" for an unknown tag.
		String currentTagName = null;
		StringBuilder currentTagContent = null;

		// A limit of -1 keeps trailing empty lines.
		String[] lines = normalized.split( "\n", -1 );
		for( String line : lines ) {
			String trimmed = line.trim();
			if( trimmed.startsWith( "@" ) ) {
				// close the previous tag before starting the next one
				if( currentTagContent != null ) {
					// An unknown tag, named "", matches neither branch, so its text is discarded.
					String text = escapeHtml( currentTagContent.toString().trim() );
					if( currentTagName.startsWith( "param:" ) ) {
						params.put( currentTagName.substring( "param:".length() ), text );
					} else if( "return".equals( currentTagName ) ) {
						returns = text;
					}
				}
				String rest = trimmed.substring( 1 );
				String tagName = rest;
				String tagArgs = "";
				// Only a space separates the tag name from its arguments. With "@param id the
				// key", rest is "param id the key", tagName is "param" and tagArgs is "id the
				// key". A tab-separated "@param\tid" becomes an unknown tag.
				int firstSpace = rest.indexOf( ' ' );
				if( firstSpace >= 0 ) {
					tagArgs = rest.substring( firstSpace + 1 ).trim();
					tagName = rest.substring( 0, firstSpace );
				}
				if( "return".equals( tagName ) ) {
					currentTagName = "return";
					currentTagContent = new StringBuilder( tagArgs );
				} else if( "param".equals( tagName ) ) {
					// From "id the key", nmEnd is 2, giving paramName "id" and paramDesc "the
					// key". "@param id" with no text gives an empty description.
					int nmEnd = tagArgs.indexOf( ' ' );
					String paramName = nmEnd < 0 ? tagArgs : tagArgs.substring( 0, nmEnd );
					String paramDesc = nmEnd < 0 ? "" : tagArgs.substring( nmEnd + 1 ).trim();
					currentTagName = "param:" + paramName;
					currentTagContent = new StringBuilder( paramDesc );
				} else {
					// Unknown block tag — silently swallow so its body doesn't leak into the description.
					currentTagName = "";
					currentTagContent = new StringBuilder();
				}
			} else if( currentTagContent != null ) {
				// Wrapped tag lines are joined with one space.
				currentTagContent.append( ' ' ).append( trimmed );
			} else {
				bodyLines.add( line );
			}
		}
		// Flushes the last open tag, since no later "@" line will close it.
		if( currentTagContent != null ) {
			if( currentTagName.startsWith( "param:" ) ) {
				String name = currentTagName.substring( "param:".length() );
				params.put( name, escapeHtml( currentTagContent.toString().trim() ) );
			} else if( "return".equals( currentTagName ) ) {
				returns = escapeHtml( currentTagContent.toString().trim() );
			}
		}

		// Body text is escaped by toParagraphs, so markup in the raw string shows as literal text.
		String description = toParagraphs( String.join( "\n", bodyLines ) );
		return new CommentParts( description, returns, params );
	}

	/**
	 * Renders inline nodes in order. Block tags fall through to default and are rendered by the
	 * callers.
	 */
	private static void appendNodes( @Nonnull List<? extends DocTree> nodes, @Nonnull StringBuilder body,
			boolean @Nonnull [] inPreTag ) {
		for( DocTree node : nodes ) {
			switch( node.getKind() ) {
				// The pre flag is read per node, so text after a pre start tag keeps its line
				// breaks.
				case TEXT -> appendText( ((TextTree)node).getBody(), body, inPreTag[0] );
				case ENTITY -> {
					EntityTree entity = (EntityTree)node;
					// Entities are rebuilt as written rather than escaped, so "&nbsp;" stays an
					// entity.
					body.append( '&' ).append( entity.getName() ).append( ';' );
				}
				case CODE -> {
					LiteralTree code = (LiteralTree)node;
					appendCode( code.getBody().getBody(), body, inPreTag[0] );
				}
				case LITERAL -> {
					LiteralTree literal = (LiteralTree)node;
					// Unlike {@code}, {@literal} text is escaped without a code wrapper.
					body.append( escapeHtml( literal.getBody().getBody() ) );
				}
				case LINK, LINK_PLAIN -> appendLink( (LinkTree)node, body );
				case VALUE -> {
					ValueTree value = (ValueTree)node;
					// {@value} shows the referenced name in the same form as a link, not the
					// constant's value.
					body.append( formatReference( value.getReference().getSignature() ) );
				}
				case START_ELEMENT -> appendStartElement( (StartElementTree)node, body, inPreTag );
				case END_ELEMENT -> appendEndElement( (EndElementTree)node, body, inPreTag );
				case REFERENCE -> {
					// Bare reference outside of {@link}/{@linkplain} — keep the signature visible but escape it.
					ReferenceTree refTree = (ReferenceTree)node;
					body.append( escapeHtml( refTree.getSignature() ) );
				}
				case ERRONEOUS -> appendText( ((ErroneousTree)node).getBody(), body, inPreTag[0] );
				// The content of an unknown inline tag is rendered in place, and the tag name is
				// dropped.
				case UNKNOWN_INLINE_TAG -> appendNodes( ((UnknownInlineTagTree)node).getContent(), body, inPreTag );
				default -> {
					// block tags (PARAM, RETURN, …) are dispatched separately
				}
			}
		}
	}

	/**
	 * Outside pre, "a\n  b\n\n c" splits into "a\n  b" and " c". These become "a b", the sentinel,
	 * then " c". The split has no limit, so trailing blank lines add no sentinel.
	 */
	private static void appendText( @Nonnull String text, @Nonnull StringBuilder body, boolean preserveLines ) {
		if( preserveLines ) {
			body.append( escapeHtml( text ) );
			return;
		}
		// A blank line inside the body marks a paragraph break; otherwise collapse runs of
		// whitespace so source-line wraps don't produce lumpy output.
		String[] paragraphs = text.replace( "\r", "" ).split( "\\n[ \\t]*\\n" );
		for( int i = 0; i < paragraphs.length; i++ ) {
			String collapsed = paragraphs[i].replace( '\n', ' ' ).replaceAll( "[ \\t]+", " " );
			if( i > 0 ) {
				body.append( PARAGRAPH_SENTINEL );
			}
			body.append( escapeHtml( collapsed ) );
		}
	}

	private static void appendCode( @Nonnull String text, @Nonnull StringBuilder body, boolean preserveLines ) {
		// Single-line code, and any code already inside pre, gets only a code element. Multi-line
		// code elsewhere is wrapped in pre so that its lines survive.
		if( preserveLines || !text.contains( "\n" ) ) {
			body.append( "<code>" ).append( escapeHtml( text ) ).append( "</code>" );
		} else {
			body.append( "<pre><code>" ).append( escapeHtml( text ) ).append( "</code></pre>" );
		}
	}

	private static void appendLink( @Nonnull LinkTree link, @Nonnull StringBuilder body ) {
		// A label made only of entities or inline tags reduces to empty and falls back to the
		// reference.
		String label = extractPlainText( link.getLabel() ).trim();
		if( label.isEmpty() ) {
			// A missing reference gives an empty signature, which renders as an empty code
			// element.
			body.append( formatReference( link.getReference() == null ? "" : link.getReference().getSignature() ) );
		} else {
			body.append( "<code>" ).append( escapeHtml( label ) ).append( "</code>" );
		}
	}

	/**
	 * "java.util.Map#get(Object)" yields type "java.util.Map", member "get" and display "Map#get",
	 * rendered as <code data-type="java.util.Map">Map#get</code>. "#size()" has an empty type, so
	 * it shows "size" with no data-type attribute.
	 */
	private static @Nonnull String formatReference( @Nonnull String signature ) {
		String type = extractTypePart( signature );
		String member = extractMemberName( signature );
		String simple = extractSimpleName( type );
		String display;
		if( !simple.isEmpty() && !member.isEmpty() ) {
			display = simple + "#" + member;
		} else if( !simple.isEmpty() ) {
			display = simple;
		} else {
			display = member;
		}
		StringBuilder attr = new StringBuilder( "<code" );
		if( !type.isEmpty() ) {
			attr.append( " data-type=\"" ).append( escapeHtml( type ) ).append( '"' );
		}
		attr.append( '>' ).append( escapeHtml( display ) ).append( "</code>" );
		return attr.toString();
	}

	private static void appendStartElement( @Nonnull StartElementTree start, @Nonnull StringBuilder body,
			boolean @Nonnull [] inPreTag ) {
		// The element is rebuilt from the tree with attribute values re-escaped. Value nodes that
		// are not text, entity or erroneous are dropped.
		String name = start.getName().toString();
		body.append( '<' ).append( name );
		for( DocTree attrTree : start.getAttributes() ) {
			AttributeTree attr = (AttributeTree)attrTree;
			body.append( ' ' ).append( attr.getName() );
			if( attr.getValueKind() != AttributeTree.ValueKind.EMPTY ) {
				body.append( "=\"" );
				for( DocTree valueNode : attr.getValue() ) {
					if( valueNode.getKind() == DocTree.Kind.TEXT ) {
						body.append( escapeHtml( ((TextTree)valueNode).getBody() ) );
					} else if( valueNode.getKind() == DocTree.Kind.ENTITY ) {
						body.append( '&' ).append( ((EntityTree)valueNode).getName() ).append( ';' );
					} else if( valueNode.getKind() == DocTree.Kind.ERRONEOUS ) {
						body.append( escapeHtml( ((ErroneousTree)valueNode).getBody() ) );
					}
				}
				body.append( '"' );
			}
		}
		body.append( start.isSelfClosing() ? " />" : ">" );
		// Matching ignores case, so PRE also switches to preserved whitespace.
		if( "pre".equalsIgnoreCase( name ) ) {
			inPreTag[0] = true;
		}
	}

	private static void appendEndElement( @Nonnull EndElementTree end, @Nonnull StringBuilder body,
			boolean @Nonnull [] inPreTag ) {
		String name = end.getName().toString();
		if( "pre".equalsIgnoreCase( name ) ) {
			inPreTag[0] = false;
		}
		body.append( "</" ).append( name ).append( '>' );
	}

	private static @Nonnull String toHtmlText( @Nonnull List<? extends DocTree> nodes ) {
		boolean[] pre = {false};
		StringBuilder in = new StringBuilder();
		appendNodes( nodes, in, pre );
		return in.toString().replace( PARAGRAPH_SENTINEL, " " ).trim();
	}

	/**
	 * Text with no paragraph mark that already contains a block element is returned as is.
	 * Otherwise "Intro", mark, "<ul><li>x</li></ul>" becomes "<p>Intro</p><ul><li>x</li></ul>",
	 * plain text without marks becomes one p, and an empty body gives "".
	 */
	private static @Nonnull String wrapParagraphs( @Nonnull String text ) {
		if( !text.contains( PARAGRAPH_SENTINEL ) && hasBlockTag( text ) ) {
			return text;
		}
		StringBuilder out = new StringBuilder( text.length() );
		for( String raw : text.split( PARAGRAPH_SENTINEL, -1 ) ) {
			String trimmed = raw.trim();
			if( trimmed.isEmpty() ) {
				continue;
			}
			// Segments holding a block element are not wrapped, which avoids a p around a p, list
			// or table.
			if( hasBlockTag( trimmed ) ) {
				out.append( trimmed );
			} else {
				out.append( "<p>" ).append( trimmed ).append( "</p>" );
			}
		}
		return out.toString();
	}

	/**
	 * Tag names are matched as prefixes. Escaped text cannot match because its "<" is already
	 * "&lt;".
	 */
	private static boolean hasBlockTag( @Nonnull String html ) {
		String lower = html.toLowerCase();
		return lower.contains( "<p" ) || lower.contains( "<pre" ) || lower.contains( "<ul" ) || lower.contains(
			"<ol" ) || lower.contains( "<table" ) || lower.contains( "<blockquote" ) || lower.contains( "<dl" ) ||
			lower.contains( "<h1" ) || lower.contains( "<h2" ) || lower.contains( "<h3" ) || lower.contains(
			"<h4" ) || lower.contains( "<h5" ) || lower.contains( "<h6" ) || lower.contains( "<div" ) || lower.contains(
			"<hr" );
	}

	/**
	 * Returns raw label text. appendLink escapes it afterwards.
	 */
	private static @Nonnull String extractPlainText( @Nonnull List<? extends DocTree> nodes ) {
		StringBuilder out = new StringBuilder();
		for( DocTree n : nodes ) {
			switch( n.getKind() ) {
				case TEXT -> out.append( ((TextTree)n).getBody() );
				case CODE, LITERAL -> out.append( ((LiteralTree)n).getBody().getBody() );
				case ERRONEOUS -> out.append( ((ErroneousTree)n).getBody() );
				default -> {
					// drop entities/inline-tags inside label content
				}
			}
		}
		return out.toString();
	}

	/**
	 * Everything before the first '#', or the whole signature when there is none. "#size()" gives
	 * "".
	 */
	private static @Nonnull String extractTypePart( @Nonnull String signature ) {
		int hash = signature.indexOf( '#' );
		return hash < 0 ? signature : signature.substring( 0, hash );
	}

	/**
	 * "Map#get(Object)" gives "get". A signature without '#' has no member.
	 */
	private static @Nonnull String extractMemberName( @Nonnull String signature ) {
		int hash = signature.indexOf( '#' );
		if( hash < 0 ) {
			return "";
		}
		String rest = signature.substring( hash + 1 );
		int paren = rest.indexOf( '(' );
		return paren < 0 ? rest : rest.substring( 0, paren );
	}

	/**
	 * "java.util.List<String>" gives "List". Generics are removed first, so dots inside type
	 * arguments do not affect the last-dot search.
	 */
	private static @Nonnull String extractSimpleName( @Nonnull String typePart ) {
		int lt = typePart.indexOf( '<' );
		String withoutGenerics = lt < 0 ? typePart : typePart.substring( 0, lt );
		int dot = withoutGenerics.lastIndexOf( '.' );
		return dot < 0 ? withoutGenerics : withoutGenerics.substring( dot + 1 );
	}

	/**
	 * Strips the common leading whitespace (spaces and tabs) of the non-blank lines from
	 * every line.
	 */
	private static @Nonnull String stripCommonIndent( @Nonnull String text ) {
		// Stays MAX_VALUE only when every line is blank.
		int minIndent = Integer.MAX_VALUE;
		for( String line : text.split( "\n", -1 ) ) {
			if( line.isBlank() ) {
				continue;
			}
			int indent = 0;
			// A tab and a space each count as one indent column.
			while( indent < line.length() && (line.charAt( indent ) == ' ' || line.charAt( indent ) == '\t') ) {
				indent++;
			}
			minIndent = Math.min( minIndent, indent );
		}
		// All-blank input, or input with an unindented line, is returned unchanged.
		if( minIndent == Integer.MAX_VALUE || minIndent == 0 ) {
			return text;
		}
		final int indent = minIndent;
		StringBuilder out = new StringBuilder( text.length() );
		String[] lines = text.split( "\n", -1 );
		for( int i = 0; i < lines.length; i++ ) {
			String line = lines[i];
			if( i > 0 ) {
				out.append( '\n' );
			}
			// Blank lines shorter than the shared indent become empty.
			out.append( line.length() >= indent ? line.substring( indent ) : "" );
		}
		return out.toString();
	}

	/**
	 * Splits the input on blank lines and wraps each escaped paragraph in {@code <p>...</p>}.
	 */
	private static @Nonnull String toParagraphs( @Nonnull String text ) {
		String trimmed = text.trim();
		if( trimmed.isEmpty() ) {
			return "";
		}
		StringBuilder out = new StringBuilder();
		// Line breaks inside a paragraph become single spaces, but existing runs of spaces are
		// kept.
		for( String paragraph : trimmed.split( "\\n[ \\t]*\\n" ) ) {
			String collapsed = paragraph.replace( '\n', ' ' ).trim();
			if( !collapsed.isEmpty() ) {
				out.append( "<p>" ).append( escapeHtml( collapsed ) ).append( "</p>" );
			}
		}
		return out.toString();
	}

	/**
	 * Covers the five characters that are special in HTML text and in double-quoted attribute
	 * values, which is how formatReference and appendStartElement use it.
	 */
	private static @Nonnull String escapeHtml( @Nonnull String text ) {
		// & is replaced first so the entities made by later replacements are not escaped again:
		// "<" becomes "&lt;", not "&amp;lt;".
		return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" ).replace( "'", "&#39;" );
	}
}
