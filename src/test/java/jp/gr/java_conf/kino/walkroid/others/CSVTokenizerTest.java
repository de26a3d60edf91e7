/*
 * Checks how CSVTokenizer splits one line: quotes keep embedded commas, spaces around fields are
 * dropped, and running out of tokens throws NoSuchElementException, as does a closing quote
 * followed by other characters.
 */
package jp.gr.java_conf.kino.walkroid.others;

import org.junit.Test;

import java.util.NoSuchElementException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class CSVTokenizerTest {
    /**
     * Passes only when nextToken throws NoSuchElementException; if a token comes back, the call
     * reaches fail().
     */
    private static void assertNoMoreTokens(CSVTokenizer st) {
        try {
            st.nextToken();
            fail();
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void quotedFieldsKeepTheirCommasAndNothingLeftThrows() {
        CSVTokenizer st = new CSVTokenizer(" \"a,b\" , c,\"d ");
        assertEquals("a,b", st.nextToken());
        assertEquals("c", st.nextToken());
        // An unclosed quote takes the rest.
        assertEquals("d", st.nextToken());
        assertNoMoreTokens(st);
    }

    @Test
    public void aClosingQuoteFollowedByJunkThrows() {
        CSVTokenizer st = new CSVTokenizer("\"3.75\"x,120");
        assertNoMoreTokens(st);
    }
}
