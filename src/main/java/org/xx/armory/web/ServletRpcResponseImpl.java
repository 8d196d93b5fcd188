/*
 * Adapts an HttpServletResponse to RpcResponse, where each of content, brief, notFound,
 * accessDenied and exception writes one complete answer. Each of these sets the contentWritten
 * flag before touching the response, so a second answer of any kind throws IllegalStateException.
 * brief delegates to content with a writer that writes nothing. abandon is the way out after a
 * failure: it logs the cause and resets the underlying response, and it neither checks nor changes
 * the flag.
 */
package org.xx.armory.web;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.StreamWriter;
import org.xx.armory.commons.Validators;

final class ServletRpcResponseImpl implements RpcResponse {

    private Log log = LogFactory.getLog(ServletRpcResponseImpl.class);

    private HttpServletResponse response;

    /**
     * Becomes true once an answering method passes its checks and is never reset; this limits each
     * response to a single answer.
     */
    private boolean contentWritten;

    ServletRpcResponseImpl(final ServletResponse response) {
        this.response = (HttpServletResponse) Validators.notNull(response, "response");
        this.contentWritten = false;
    }

    @Override
    public void brief(final ContentRange range, final Date lastModified, final String contentType, final Charset charset) throws IOException {
        // A brief answer is content without a body.
        this.content(range, lastModified, contentType, charset, out -> {});
    }

    @Override
    public void content(final ContentRange range, final Date lastModified, final String mimeType, final Charset charset, final StreamWriter writer) throws IOException {
        // The null checks run before the flag is set, so a call rejected for a null range or
        // writer leaves the response still answerable.
        if ( !this.contentWritten ) {
            Validators.notNull(range, "range");
            var mime = StringUtils.trimToEmpty(mimeType);
            Validators.notNull(writer, "writer");

            this.contentWritten = true;

            // 200 for the whole content, 206 for a part of it.
            this.response.setStatus(range.isFull() ? HttpServletResponse.SC_OK : HttpServletResponse.SC_PARTIAL_CONTENT);

            // Date & Last-Modified
            this.response.setDateHeader("Date", System.currentTimeMillis());
            if ( lastModified != null ) {
                this.response.setDateHeader("Last-Modified", lastModified.getTime());
            }

            // Content-Type
            if ( !mime.isEmpty() ) {
                this.response.setContentType(mime);
            }

            // Content-Length & Accept-Ranges & Content-Range
            if ( range.isFull() ) {
                // A full range sends Content-Length equal to range.size(). A valid partial range
                // also adds Accept-Ranges and Content-Range. A partial range that is not valid
                // keeps the 206 status but gets none of these three headers.
                this.response.setContentLengthLong(range.size());
            } else if ( range.isValid() ) {
                this.response.setContentLengthLong(range.size());
                this.response.setHeader("Accept-Ranges", "bytes");
                this.response.setHeader("Content-Range", range.toRFCString());
            }

            // Character encoding
            if ( charset != null ) {
                // Called after setContentType, so under the servlet API this charset replaces any
                // charset given inside mimeType.
                this.response.setCharacterEncoding(charset.name());
            }

            // write
            writer.writeTo(this.response.getOutputStream());
            // The flush commits status and headers even when the writer wrote no bytes, as brief
            // does.
            this.response.getOutputStream().flush();
        } else {
            throw new IllegalStateException("content has been written");
        }
    }

    @Override
    public void notFound() throws IOException {
        if ( !this.contentWritten ) {
            this.contentWritten = true;
            this.response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            // No body is written; the flush commits the 404 status.
            this.response.getOutputStream().flush();
        } else {
            throw new IllegalStateException("content has been written");
        }
    }

    @Override
    public void accessDenied() throws IOException {
        if ( !this.contentWritten ) {
            this.contentWritten = true;
            this.response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            this.response.getOutputStream().flush();
        } else {
            throw new IllegalStateException("content has been written");
        }
    }

    @Override
    public void exception(final Throwable t) throws IOException {
        if ( !this.contentWritten ) {
            this.contentWritten = true;
            this.response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            if ( t != null ) {
                // The body is the throwable's localized message as UTF-8 bytes, with no
                // Content-Type set; a null message writes an empty body.
                this.response.getOutputStream().write(encodeUtf8(t.getLocalizedMessage()));
            }
            this.response.getOutputStream().flush();
        } else {
            throw new IllegalStateException("content has been written");
        }
    }

    @Override
    public final void abandon(final Throwable t) {
        if ( t != null ) {
            log.fatal("response was abandoned", t);
        }
        // Under the servlet API, reset clears status, headers and any buffered body, and throws
        // IllegalStateException if the response is already committed.
        this.response.reset();
    }

    /**
     * Maps null to an empty array so exception can write the message without a separate null
     * check.
     */
    private byte[] encodeUtf8(final String s) {
        if ( s != null ) {
            return s.getBytes(StandardCharsets.UTF_8);
        }
        return new byte[0];
    }
}
