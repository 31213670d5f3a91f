/*
 * Tests PopunderFilter against a mocked response whose output stream feeds the `sent` buffer, with
 * each chain lambda standing in for a servlet that writes a page. An HTML page should reach `sent`
 * with the popunder script in front and a content length equal to its byte count. Other content
 * types, or none, should be copied unchanged with no length set. With no usable configuration, the
 * chain should receive the original response itself.
 */
package com.cj.popunder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Test;

public class PopunderFilterTest
{
    private static final String PAGE = "<html><body>page</body></html>";
    private static final String SCRIPT = "\n<script language=\"JavaScript\">\npu=window.open("
        + "'http://localhost/ad','PopunderFilter','width=10'); pu.blur();window.focus();\n</script>\n";

    private HttpServletResponse res;
    private ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private ServletResponse passed;

    @Before
    public void setUp() throws Exception
    {
    res = mock(HttpServletResponse.class);
    // Whatever the filter finally sends lands in `sent`, so tests can compare the bytes and count
    // them.
    when(res.getOutputStream()).thenReturn(new FilterServletOutputStream(sent));
    // Stubbed because CharWrapper.getWriter encodes the servlet's characters with this encoding.
    when(res.getCharacterEncoding()).thenReturn("ISO-8859-1");
    }

    /**
     * A null argument makes getInitParameter return null, which is how the tests simulate a
     * missing parameter.
     */
    private static FilterConfig config(String url, String window)
    {
    FilterConfig config = mock(FilterConfig.class);
    when(config.getInitParameter("url")).thenReturn(url);
    when(config.getInitParameter("window")).thenReturn(window);
    return config;
    }

    private static PopunderFilter started(String url, String window) throws Exception
    {
    PopunderFilter filter = new PopunderFilter();
    filter.init(config(url, window));
    return filter;
    }

    private void run(PopunderFilter filter, FilterChain chain) throws Exception
    {
    // The request is passed as null because no test reads it.
    filter.doFilter(null, res, chain);
    }

    // the chain only records which response it was handed
    private final FilterChain recorder = (req, r) -> passed = r;

    @Test
    public void htmlPageGetsScriptInFront() throws Exception
    {
    run(started("http://localhost/ad", "width=10"), (req, r) -> {
        r.setContentType("text/html");
        r.getWriter().print(PAGE);
    });
    verify(res, atLeastOnce()).setContentType("text/html");
    assertEquals(SCRIPT + PAGE, sent.toString("ISO-8859-1"));
    // The length must match the bytes actually sent, script included.
    verify(res).setContentLength(sent.size());
    }

    @Test
    public void nonAsciiParameterIsCountedInBytes() throws Exception
    {
    when(res.getCharacterEncoding()).thenReturn("UTF-8");
    // The euro sign takes three bytes in UTF-8, so the byte count exceeds the character count by
    // two; a length based on characters would fail here.
    run(started("http://localhost/\u20ac", "width=10"), (req, r) -> {
        r.setContentType("text/html");
        r.getWriter().print(PAGE);
    });
    assertEquals(SCRIPT.replace("/ad", "/\u20ac") + PAGE, sent.toString("UTF-8"));
    verify(res).setContentLength(sent.size());
    }

    @Test
    public void nonHtmlIsCopiedUnchanged() throws Exception
    {
    run(started("http://localhost/ad", "width=10"), (req, r) -> {
        r.setContentType("text/plain");
        r.getOutputStream().write(PAGE.getBytes());
    });
    verify(res, atLeastOnce()).setContentType("text/plain");
    assertEquals(PAGE, sent.toString());
    // Non-HTML output is not rewritten, so no length header is set.
    verify(res, never()).setContentLength(anyInt());
    }

    @Test
    public void noContentTypeIsCopiedUnchanged() throws Exception
    {
    run(started("http://localhost/ad", "width=10"),
        (req, r) -> r.getOutputStream().write(PAGE.getBytes()));
    assertEquals(PAGE, sent.toString());
    verify(res, never()).setContentType(any());
    }

    @Test
    public void missingParameterPassesOriginalResponseAndSaysWhich() throws Exception
    {
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // System.out is redirected so the log messages naming the missing parameter can be checked,
    // and it is restored in the finally block.
    System.setOut(new PrintStream(log, true));
    try
        {
        run(started(null, "width=10"), recorder);
        assertSame(res, passed);
        assertTrue(log.toString().contains("could not get initial parameter url"));
        // Cleared so the second assertSame cannot pass on the response recorded by the first run.
        passed = null;
        run(started("http://localhost/ad", null), recorder);
        assertSame(res, passed);
        assertTrue(log.toString().contains("could not get initial parameter window"));
        }
    finally
        {
        System.setOut(out);
        }
    }

    @Test
    public void noConfigPassesOriginalResponse() throws Exception
    {
    PopunderFilter filter = new PopunderFilter();
    // Before init, the filter must hand the chain the original response.
    run(filter, recorder);
    assertSame(res, passed);
    filter.init(config("http://localhost/ad", "width=10"));
    // After destroy, the filter must again pass the original response through.
    filter.destroy();
    passed = null;
    run(filter, recorder);
    assertSame(res, passed);
    }

    @Test
    public void setFilterConfigAfterInitStoresNothing() throws Exception
    {
    // Another instance is initialised first; the new filter only receives setFilterConfig, never
    // init, and must still pass the original response through.
    started("http://localhost/ad", "width=10");
    PopunderFilter filter = new PopunderFilter();
    filter.setFilterConfig(config("http://localhost/ad", "width=10"));
    run(filter, recorder);
    assertSame(res, passed);
    }
}
