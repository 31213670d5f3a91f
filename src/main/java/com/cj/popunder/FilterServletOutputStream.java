/*
 * Adapts any OutputStream to the ServletOutputStream type by passing each write on to a
 * DataOutputStream wrapped around it, so a response wrapper can give servlets a stream that writes
 * into its own target.
 */
package com.cj.popunder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/*
 * This code allows to write to response 
 * while filtering it on the fly
 */

public class FilterServletOutputStream extends ServletOutputStream
{
    private DataOutputStream stream;

    public FilterServletOutputStream(OutputStream output)
    {
    stream = new DataOutputStream(output);
    }

    public void write(int b) throws IOException
    {
    stream.write(b);
    }

    public void write(byte[] b) throws IOException
    {
    stream.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
    stream.write(b,off,len);
    }
}
