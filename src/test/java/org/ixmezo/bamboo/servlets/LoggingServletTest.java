/*
 * Checks that the log page escapes HTML, that it answers 401 to anonymous requests, and that
 * LoggingServlet's static log holds at most 1000 lines while keeping the newest.
 */
package org.ixmezo.bamboo.servlets;

import org.ixmezo.bamboo.TestHost;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LoggingServletTest {
    @Test
    void pageShowsEscapedLinesAndLogIsCapped() throws Exception {
        TestHost t = new TestHost();
        try {
            LoggingServlet.warn("<b>");
            String page = t.send("user", "/plugins/servlet/templates/log", null).body();
            assertTrue(page.contains("&lt;b&gt;<br/>") && !page.contains("<b>"), page);
            assertEquals(401, t.send(null, "/plugins/servlet/templates/log", null).statusCode());
        } finally {
            t.stop();
        }
        // The log is static, so it keeps filling after the host has stopped; 1500 lines overflow
        // the cap.
        for (int i = 0; i < 1500; i++) {
            LoggingServlet.warn("line " + i);
        }
        assertTrue(LoggingServlet.getLog().size() <= 1000);
        assertTrue(LoggingServlet.getLog().stream().anyMatch(l -> l.endsWith(" line 1499")));
    }
}
