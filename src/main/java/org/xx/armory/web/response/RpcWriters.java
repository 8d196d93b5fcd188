package org.xx.armory.web.response;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.vfs.FileObjectContent;
import org.xx.armory.web.ContentRange;
import org.xx.armory.web.JsonUtils;
import org.xx.armory.web.MIMETypes;
import org.xx.armory.web.RpcResponse;
import org.xx.armory.web.TempFileObject;

/**
 * Provide some common rpc writers.
 */
public final class RpcWriters {
  /**
   * Every text body is encoded with this charset, and the same charset is passed to the response
   * so the declared encoding matches the bytes.
   */
  private static final Charset DEFAULT_TEXT_CHARSET = StandardCharsets.UTF_8;

  private RpcWriters() {
    /* no instance */
  }

  /**
   * Shared path for all text writers: the whole string is encoded up front so the content range
   * can carry the exact byte length.
   */
  private static void writeText(String s, String textType, RpcResponse response)
      throws IOException {
    Validators.notNull(s, "s");
    Validators.notBlank(textType, "textType");
    Validators.notNull(response, "response");

    final Date now = new Date();

    if (getLog().isDebugEnabled()) {
      // Debug output is cut to the first 256 chars so large bodies do not flood the log.
      if (s.length() > 256)
        getLog().debug("write " + StringUtils.left(s, 256) + "...");
      else
        getLog().debug("write " + s);
    }

    final Charset charset = DEFAULT_TEXT_CHARSET;
    // The range uses the byte count, not the char count; "é" is one char but two UTF-8 bytes.
    final byte[] bytes = s.getBytes(charset);

    response.content(ContentRange.fullRange(bytes.length),
        now,
        textType,
        charset,
        out -> IOUtils.write(bytes, out));
  }

  /**
   * Use toString() method to write object as text body.
   *
   * @param obj
   *          Object to write.
   * @param response
   *          A framework {@link RpcResponse} object.
   *
   * @throws IOException
   *           Occurs when cannot write body content to server.
   */
  public static void writePlainText(Object obj, RpcResponse response)
      throws IOException {
    Validators.notNull(response, "response");

    // A null object is written as an empty text body rather than rejected.
    writeText(obj != null ? obj.toString() : "", "text/plain", response);
  }

  /**
   * Escapes one value for HTML body text. Spaces become &nbsp; so runs of spaces survive, CR is
   * dropped and LF becomes a line break; null yields "". Example: "a <b>\r\n" gives
   * "a&nbsp;&lt;b&gt;<br/>".
   */
  private static String htmlEncode(Object o) {
    if (o != null) {
      final StringBuilder sb = new StringBuilder();

      o.toString().chars().forEach(ch -> {
        if (ch == ' ')
          sb.append("&nbsp;");
        else if (ch == '\r')
          sb.append("");
        else if (ch == '\n')
          sb.append("<br/>");
        else if (ch == '<')
          sb.append("&lt;");
        else if (ch == '>')
          sb.append("&gt;");
        else if (ch == '&')
          sb.append("&amp;");
        else
          sb.appendCodePoint(ch);
      });

      return sb.toString();
    }

    return "";
  }

  /**
   * Use toString() method to write object, if it is not a collection or map.
   * <p>
   * Use following logic to render collection or map:
   * <ul>
   * <li>If it is a map, render it as HTML table, and use first row as title with KEY column and VALUE column.
   * <li>If it is a collection, render it as a column, and render each item with &lt;p&gt;&lt;/p&gt; HTML tag.
   * <li>Otherwise, use toString() to render object as is.
   * </ul>
   *
   * @param obj
   *          Object to write.
   * @param response
   *          A framework {@link RpcResponse} object.
   *
   * @throws IOException
   *           Occurs when cannot write body content to server.
   */
  public static void writeHtml(Object obj, RpcResponse response)
      throws IOException {
    Validators.notNull(response, "response");

    final String html;

    // Map keys, map values and collection items are escaped; any other object's toString() goes
    // into the body without escaping.
    if (obj == null) {
      html = "";
    } else if (obj instanceof Map) {
      final StringBuilder sb = new StringBuilder();

      sb.append("<table>");
      sb.append("<tr><th>KEY</th><th>VALUE</th></tr>");

      for (Map.Entry<?, ?> item : ((Map<?, ?>)obj).entrySet()) {
        sb.append("<tr>")
            .append("<td>")
            .append(htmlEncode(item.getKey()))
            .append("</td>")
            .append("<td>")
            .append(htmlEncode(item.getValue()))
            .append("</td>")
            .append("</tr>");
      }

      sb.append("</table>");

      html = sb.toString();
    } else if (obj instanceof Collection) {
      final StringBuilder sb = new StringBuilder();

      // A null item still emits an empty paragraph, so item positions are kept.
      for (Object item : (Collection<?>)obj) {
        if (item != null)
          sb.append("<p>").append(htmlEncode(item)).append("</p>");
        else
          sb.append("<p></p>");
      }

      html = sb.toString();
    } else {
      html = obj.toString();
    }

    writeText("<!doctype html>\n" +
        "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Table</title><style type=\"text/css\">"
        + "body {" + "font-family: 'Courier New';" + "font-size: 9pt;" + "margin: 0px;" + "padding: 0px;"
        + "}" + "table {" + "letter-spacing: 0;" + "margin: -10px -10px 0;" + "color: #000;"
        + "table-layout: fixed;" + "border: 1px solid #25659F;" + "border-collapse: collapse;"
        + "margin: 20px auto;" + "}" + "th, td {" + "text-align: center;" + "padding: 4px;"
        + "border: 1px solid #25659F;" + "}" + "td {" + "text-align: left;" + "}" + "th {"
        + "background: #25649F;" + "color: #fff;" + "text-shadow: 0 1px 0 #444;" + "}"
        +
        "</style></head><body>" + html + "</body></html>",
        "text/html",
        response);
  }

  /**
   * Write object in JSON text format to server.
   *
   * @param obj
   *          Object to write.
   * @param response
   *          A framework {@link RpcResponse} object.
   *
   * @throws IOException
   *           Occurs when cannot write body content to server.
   */
  public static void writeJson(Object obj, RpcResponse response)
      throws IOException {
    Validators.notNull(response, "response");

    writeText(JsonUtils.toJson(obj), "application/json", response);
  }

  /**
   * Write a {@link TempFileObject temporary file object}.
   * <p>
   * Use TempFileObject#getContent() to get data,
   * and guess MIME type by the file name extension of TempFileObject#getName() .
   *
   * @param obj
   *          A {@link TempFileObject}.
   * @param response
   *          A framework {@link RpcResponse} object.
   *
   * @throws IOException
   *           Occurs when cannot write body content to server.
   */
  public static void writeTempFileObject(Object obj, RpcResponse response)
      throws IOException {
    Validators.notNull(response, "response");

    final Date now = new Date();
    // obj must be a TempFileObject; any other type fails with ClassCastException.
    final TempFileObject fo = (TempFileObject)obj;

    // The lower-cased extension with a leading "." is the lookup key, e.g. "Report.PDF" looks up
    // ".pdf". An unknown extension falls back to application/octet-stream.
    final String mimeType = MIMETypes.EXT_MIME_MAP
        .getOrDefault("." +
            FilenameUtils.getExtension(fo.getName()).toLowerCase(),
            MIMETypes.DEFAULT_MIME);
    final byte[] bytes = fo.getContent();
    // The range comes from getSize(), not from the length of the byte array.
    final ContentRange range = ContentRange.fullRange(fo.getSize());

    // An empty body is sent through brief(), which takes no writer, instead of writing zero bytes.
    if (bytes.length > 0)
      response.content(range, now, mimeType, null, out -> IOUtils.write(bytes, out));
    else
      response.brief(range, now, mimeType, null);
  }

  /**
   * Write a {@link FileObjectContent}.
   *
   * @param obj
   *          A {@link FileObjectContent}.
   * @param response
   *          A framework {@link RpcResponse} object.
   *
   * @throws IOException
   *           Occurs when cannot write body content to server.
   */
  public static void writeFileObjectContent(Object obj, RpcResponse response)
      throws IOException {
    Validators.notNull(response, "response");

    final Date now = new Date();
    final FileObjectContent fo = (FileObjectContent)obj;

    if (fo.isValid()) {
      // An unknown extension falls back to application/octet-stream.
      final String mimeType = MIMETypes.EXT_MIME_MAP
          .getOrDefault("." +
              FilenameUtils.getExtension(fo.getName()).toLowerCase(),
              MIMETypes.DEFAULT_MIME);

      final byte[] bytes = fo.getContent();

      if (bytes.length > 0)
        response.content(toContentRange(fo), now, mimeType, null, out -> IOUtils.write(bytes, out));
      else
        response.brief(toContentRange(fo), now, mimeType, null);
    } else {
      // Invalid content is answered with not found and no body.
      response.notFound();
    }
  }

  /**
   * Transport {@link FileObjectContent} to {@link ContentRange}.
   *
   * @param fo
   *           A {@link FileObjectContent} object.
   *
   * @return transported {@link ContentRange}.
   */
  public static ContentRange toContentRange(FileObjectContent fo) {
    Validators.notNull(fo, "fo");

    // Only valid content is converted; start, end and total are read after this check.
    if (!fo.isValid())
      throw new IllegalArgumentException("file object " + fo + " is not valid");

    final long start = fo.getStart();
    final long end = fo.getEnd();
    final long total = fo.getTotal();

    // getEnd() is treated as exclusive, while ContentRange.range takes an inclusive last index.
    // Example: start 0, end 100, total 100 is the full range; start 10, end 20, total 100 becomes
    // range(10, 19, 100).
    if (start <= 0 && end >= total) return ContentRange.fullRange(total);

    return ContentRange.range(start, end - 1, total);
  }

  private static Log getLog() {
    return LogFactory.getLog(RpcWriters.class);
  }
}
