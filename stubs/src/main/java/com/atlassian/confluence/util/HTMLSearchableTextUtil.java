// Stand-in for the host's helper that turns stored HTML into searchable plain text.
package com.atlassian.confluence.util;

import org.xml.sax.SAXException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HTMLSearchableTextUtil {
    private static final Pattern MARKUP = Pattern.compile("<!\\[CDATA\\[(.*?)]]>|<!--.*?-->|<[^>]*>", Pattern.DOTALL);
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
    private static final Map<String, String> NAMED = Map.of(
            "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ");

    private HTMLSearchableTextUtil() {
    }

    /** The text of the markup: tags become spaces, CDATA keeps its text, entities are decoded, whitespace is collapsed. */
    public static String stripTags(String html) throws SAXException {
        if (html == null) {
            return "";
        }
        // This stub matches markup with regular expressions and never throws SAXException, whereas
        // the host's method parses the markup and can throw it.
        StringBuilder text = new StringBuilder();
        Matcher markup = MARKUP.matcher(html);
        int last = 0;
        while (markup.find()) {
            text.append(decodeEntities(html.substring(last, markup.start())));
            text.append(' ');
            if (markup.group(1) != null) {
                text.append(markup.group(1)).append(' ');
            }
            last = markup.end();
        }
        text.append(decodeEntities(html.substring(last)));
        return text.toString().replaceAll("\\s+", " ").trim();
    }

    private static String decodeEntities(String text) {
        Matcher entity = ENTITY.matcher(text);
        StringBuilder decoded = new StringBuilder();
        while (entity.find()) {
            String name = entity.group(1);
            String replacement;
            if (name.startsWith("#x") || name.startsWith("#X")) {
                replacement = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            } else if (name.startsWith("#")) {
                replacement = new String(Character.toChars(Integer.parseInt(name.substring(1))));
            } else {
                replacement = NAMED.getOrDefault(name, entity.group());
            }
            entity.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
        }
        entity.appendTail(decoded);
        return decoded.toString();
    }
}
