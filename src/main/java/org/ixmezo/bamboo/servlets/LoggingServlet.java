/*
 * Keeps a bounded in-memory list of recent log messages, shared by the whole plugin through static
 * methods, writes each message to SLF4J as well, and serves the kept list as an HTML page to
 * signed-in users. Messages are HTML-escaped and time-stamped when stored, and each call appends a
 * <br/> entry so the page shows one block per call.
 */
package org.ixmezo.bamboo.servlets;

import java.io.IOException;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingServlet extends HttpServlet {

    protected static final Logger jlog = LoggerFactory
            .getLogger(LoggingServlet.class);

    /**
     * Shared by every caller and by doGet; the concurrent queue lets requests add and read without
     * extra locking.
     */
    private static Queue<String> log = new ConcurrentLinkedQueue<String>();

    /**
     * Read once when the class loads, so later changes to the logger level do not affect whether
     * debug messages are kept.
     */
    private static boolean debug = LoggerFactory.getLogger(LoggingServlet.class).isDebugEnabled();

    private static final int LOGLIMIT = 1000;
    public static Queue<String> getLog() {
        if (log == null) {
            log = new ConcurrentLinkedQueue<String>();
        }
        // Trimming happens on access rather than on add: at 1000 entries the oldest is dropped,
        // leaving 999, and the caller's add brings it back to 1000. Because every add in this
        // class goes through getLog first, entries added this way hold the queue near that limit.
        if (log.size() >= LOGLIMIT) {
            while (log.size() >= LOGLIMIT) {
                log.remove();
            }
        }
        return log;
    }

    public static void setLog(Queue<String> log) {
        LoggingServlet.log = log;
    }

    private static String escapeHtml(final String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    public static void debug(final String s) {
        if (debug) {
            getLog().add(new Date(System.currentTimeMillis()).toString() + " " + escapeHtml(s));
            getLog().add("<br/>");
        }

        jlog.debug(s);
    }

    public static void warn(final String s) {
        getLog().add(new Date(System.currentTimeMillis()).toString() + " " + escapeHtml(s));
        getLog().add("<br/>");
        jlog.warn(s);
    }

    public static void clear() {
        getLog().clear();
    }

    public static void error(final String s, final Exception e) {
        getLog().add(new Date(System.currentTimeMillis()).toString() + " " + escapeHtml(s));
        // An exception without a message stores the text null after the timestamp.
        getLog().add(new Date(System.currentTimeMillis()).toString() + " " + escapeHtml(e.getMessage()));
        getLog().add("<br/>");
        jlog.error(s, e);

    }

    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, ServletException {
        doGet(request, response);
    }

    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, ServletException {
        // Requests without a container-authenticated user get 401 rather than a login redirect.
        if (request.getRemoteUser() == null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        response.setContentType("text/html;charset=utf-8");
        final StringBuffer s = new StringBuffer();

        // Entries were escaped when stored, so they are written as is, oldest first; reading the
        // field directly means no trimming happens here.
        for (String aux : log) {
            s.append(aux);
        }
        response.getWriter().append(s);

    }

}
