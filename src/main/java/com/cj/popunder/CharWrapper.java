/*
 * Captures a whole response instead of sending it: the servlet's stream and writer both write into
 * the wrapper's own buffer, and the content type it sets is kept, so PopunderFilter can read the
 * page and its type once the chain is done.
 */
package com.cj.popunder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CharWrapper extends HttpServletResponseWrapper
{
    private ByteArrayOutputStream output = new ByteArrayOutputStream();
    private PrintWriter writer;
    private String contentType;

    public CharWrapper(HttpServletResponse response)
    {
    super(response);
    }

    public ServletOutputStream getOutputStream()
    {
    return new FilterServletOutputStream(output);
    }

    public PrintWriter getWriter() throws IOException
    {
    if (writer == null)
        writer = new PrintWriter(new OutputStreamWriter(output, getCharacterEncoding()));
    return writer;
    }

    public void setContentType(String type)
    {
    contentType = type;
    super.setContentType(type);
    }

    public String getContentType()
    {
    return contentType;
    }

    public byte[] getData()
    {
    if (writer != null)
        writer.flush();
    return output.toByteArray();
    }
}
