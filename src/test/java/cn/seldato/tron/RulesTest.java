/*
 * Checks the parsing that the search screen and the feed reader rely on: OnlineSearchParser
 * splitting '|+|'-joined result strings, plain or in the doubly escaped form a page script
 * returns, Utils.toDate reading RFC 822 dates under the default and a Chinese locale,
 * Utils.capitalize, and the enclosure check of FieldTypeAware.
 */
package cn.seldato.tron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import aga.rssparser.Utils;
import aga.rssparser.model.FieldTypeAware;

import cn.seldato.tron.util.OnlineSearchParser;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;

/**
 * The parsing rules that the search and the feeds rest on.
 */
public class RulesTest {

    @Test
    public void searchParserReadsWrappedAndBareResults() {
        // Six fields in the order title, url, author, type, cite, exportUrl; the string holds no
        // abstract, and the parser still gives that key as an empty string.
        OnlineSearchParser wrapped = new OnlineSearchParser(SearchTest.pageResult("25",
                "Genome editing|+|https://papers.example/a|+|Li Wei|+|Journal Article|+|被引量: 12|+|https://papers.example/a.ris"));
        assertEquals("25", wrapped.getmTotal());
        Map<String, String> item = wrapped.getmItems().get(0);
        assertEquals("Genome editing", item.get("title"));
        assertEquals("https://papers.example/a", item.get("url"));
        assertEquals("Li Wei", item.get("author"));
        assertEquals("被引量: 12", item.get("cite"));
        assertEquals("https://papers.example/a.ris", item.get("exportUrl"));
        assertEquals("", item.get("abstract"));

        // Only three fields and no outer quotes: the missing type, cite and exportUrl come back as
        // empty strings rather than null.
        OnlineSearchParser bare = new OnlineSearchParser("{\"total\":\"1\",\"items\":[\"Base editors|+|https://papers.example/b|+|A. Smith\"]}");
        item = bare.getmItems().get(0);
        assertEquals("A. Smith", item.get("author"));
        assertEquals("", item.get("type"));
        assertEquals("", item.get("cite"));
        assertEquals("", item.get("exportUrl"));

        // As evaluateJavascript hands text back: other than ASCII as unicode escapes, the inner
        // quotes escaped twice.
        OnlineSearchParser escaped = new OnlineSearchParser("\"{\\\"total\\\":\\\"1\\\",\\\"items\\\":[\\\""
                + "\\\\\\\"Base\\\\\\\" editing \\u57fa\\u56e0|+|https://papers.example/b|+|\\u674e\\u660e\\\"]}\"");
        assertEquals("1", escaped.getmTotal());
        // The twice-escaped quotes end as single literal quotes in the title, and the unicode
        // escapes as the characters themselves.
        assertEquals("\"Base\" editing 基因", escaped.getmItems().get(0).get("title"));
        assertEquals("李明", escaped.getmItems().get(0).get("author"));

        // Without a total key, getmTotal gives an empty string, and an empty items array an empty
        // list.
        OnlineSearchParser broken = new OnlineSearchParser("{\"items\":[]}");
        assertEquals("", broken.getmTotal());
        assertTrue(broken.getmItems().isEmpty());
    }

    @Test
    public void rfc822DatesParseAndOtherTextFallsBackToNow() throws Exception {
        // The +0800 offset is honoured: the expected milliseconds count the instant in UTC, eight
        // hours before the local clock time written in the text.
        assertEquals(1733099400000L, Utils.toDate("Mon, 02 Dec 2024 08:30:00 +0800").getTime());
        long now = System.currentTimeMillis();
        // Text that is not a date gives about the current time rather than null or an exception; a
        // minute's margin allows for the delay between the two readings.
        assertTrue(Math.abs(Utils.toDate("yesterday").getTime() - now) < 60_000);

        // On a device set to Chinese, with the class loaded afresh so that its formatter is made then.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        // A null parent keeps the already loaded Utils from being reused, so a second copy is
        // defined; it is called through reflection because its type differs from the Utils the
        // test compiled against.
        try (URLClassLoader fresh = new URLClassLoader(new URL[]{Utils.class.getProtectionDomain().getCodeSource().getLocation()}, null)) {
            Method toDate = fresh.loadClass(Utils.class.getName()).getMethod("toDate", String.class);
            assertEquals(1733099400000L, ((Date) toDate.invoke(null, "Mon, 02 Dec 2024 08:30:00 +0800")).getTime());
        } finally {
            // Restored even when the assertion fails, so later tests run under the original
            // default locale.
            Locale.setDefault(before);
        }
    }

    @Test
    public void capitalizeAndEnclosure() {
        assertEquals("Title", Utils.capitalize("title"));
        assertEquals("", Utils.capitalize(""));
        // Null passes through as null, and the empty string returns empty without an index error.
        assertNull(Utils.capitalize(null));

        // The anonymous subclass adds nothing, so isEnclosure is used exactly as FieldTypeAware
        // supplies it.
        FieldTypeAware fields = new FieldTypeAware() {
        };
        assertTrue(fields.isEnclosure("Enclosure"));
        assertFalse(fields.isEnclosure("link"));
    }
}
