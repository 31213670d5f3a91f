/*
 * Puts a script at the start of HTML responses that opens a second window, named PopunderFilter,
 * then returns focus to the page. The url and window init parameters supply the open() address and
 * feature string. doFilter runs the rest of the chain into a CharWrapper, then writes the script
 * and the captured bytes to the real response. Without a config, requests pass through untouched.
 */
package com.cj.popunder;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class PopunderFilter
    implements Filter
{
    private static final String VERSION = "ver. 1.3";
    private static final String CPR = "(c) Examplesoft info@vendor.example ";
    private static final String URL = "url";
    private static final String WINDOW = "window";
    private static final String SCRIPT_START =
    "\n<script language=\"JavaScript\">\npu=window.open('";
    private static final String SCRIPT_MID =
    "','PopunderFilter','";
    private static final String SCRIPT_END =
    "'); pu.blur();window.focus();\n</script>\n";

    private FilterConfig config;
    /**
     * Static, so it is shared by every instance: once init() or setFilterConfig has run on any
     * instance, setFilterConfig on any other instance no longer stores a config.
     */
    private static boolean no_init = true;

    public PopunderFilter()
    {}

    public void init(FilterConfig config) throws ServletException
    {
    this.config = config;
        no_init = false;
    System.out.println("Popunder filter "+CPR+VERSION);
    }

    public void destroy()
    {
    config = null;
    }

    public FilterConfig getFilterConfig()
    {
    return config;
    }

    public void setFilterConfig(String name)
    {}

    // only the first configuration is taken when init() was not called
    public void setFilterConfig(FilterConfig config)
    {
    if (no_init)
        {
        no_init = false;
        this.config = config;
        System.out.println("Popunder filter "+CPR+VERSION);
        }
    }


    public void doFilter (ServletRequest req,
                          ServletResponse res,
                          FilterChain      chain)
    throws java.io.IOException, ServletException
    {
    // With no config, as before init() or after destroy(), the request is only passed on.
    if (config == null)
        {
            chain.doFilter(req,res);
        }
        else
        {
        String url = config.getInitParameter(URL);
        String window = config.getInitParameter(WINDOW);
        // A missing init parameter is logged on every request, and the chain writes the response
        // directly.
        if (url == null)
            {
            System.out.println("Popunder filter: could not get initial parameter "+
                URL);
            chain.doFilter(req,res);
            }
        else
        if (window == null)
            {
            System.out.println("Popunder filter: could not get initial parameter "+
                WINDOW);
            chain.doFilter(req,res);
            }
        else
               {
            CharWrapper wrapper = new CharWrapper((HttpServletResponse)res);
            // The chain writes into the wrapper instead of the client, so the page can be prefixed
            // once it is complete.
            chain.doFilter(req,wrapper);
            String cont_type = wrapper.getContentType();
            // if contentType is not supplied
            // we cannot know if the output page is html
            // so write the content unchanged
            if (cont_type == null)
            {
                    OutputStream out = res.getOutputStream();
                    out.write(wrapper.getData());
                    out.close();
                }
            else
            {
                // The wrapper captured the content type, so it is copied onto the real response
                // before any bytes are written.
                res.setContentType(cont_type);
                OutputStream out = res.getOutputStream();
                    byte [] d = wrapper.getData();
                    // This is a substring test, so "text/html" and "application/xhtml+xml" both
                    // get the script, while "text/plain" is copied as is.
                    if (cont_type.indexOf("html") >= 0)
                    {
                        // Adds the byte counts of the five script pieces, in the response's
                        // encoding, to the page's byte count, since the whole script is sent
                        // before the page.
                        String enc = res.getCharacterEncoding();
                        res.setContentLength(SCRIPT_START.getBytes(enc).length+
                url.getBytes(enc).length+
                SCRIPT_MID.getBytes(enc).length+
                window.getBytes(enc).length+
                SCRIPT_END.getBytes(enc).length+
                        d.length);
                out.write(SCRIPT_START.getBytes(enc));
                out.write(url.getBytes(enc));
                out.write(SCRIPT_MID.getBytes(enc));
                out.write(window.getBytes(enc));
                out.write(SCRIPT_END.getBytes(enc));
                    }
                    // For HTML, the page bytes follow the script, so the script tag comes before
                    // the page's own first tag.
                    out.write(d);
                    out.close();
            }
        }
        }
    }
}
