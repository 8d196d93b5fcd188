package org.xx.armory.web.res;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;

/**
 * Provide embedded resources as a project.
 * <p>
 * These resources are contained in project JAR.
 */
public final class EmbeddedRes {
  /**
   * Utility holder for static lookup only; the private constructor blocks instances.
   */
  private EmbeddedRes() {
    /* no instance */
  }

  /**
   * Get content of the resource.
   *
   * @param resName
   *          The id of resource.
   *
   * @return Content of the resource, and return null, if the id is unknown or an IO error occurs.
   */
  public static byte[] content(String resName) {
    // Blank names are rejected; surrounding spaces are dropped, so " js1 " finds the same entry as
    // "js1".
    resName = Validators.notBlank(resName, "resName").trim();

    // Keys compare case-insensitively, so "JS1" and "js1" name the same resource.
    Map<String, String> resMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    resMap.put("js1", "/org/xx/armory/web/res/angular.js");
    resMap.put("js2", "/org/xx/armory/web/res/my.js");
    resMap.put("js3", "/org/xx/armory/web/res/rpc.js");

    if (!resMap.containsKey(resName)) return null;

    InputStream stream = EmbeddedRes.class
        .getResourceAsStream(resMap.get(resName.trim()));
    try {
      return MiscUtils.read(stream);
    } catch (IOException ex) {
      if (getLog().isErrorEnabled()) getLog().error(
          "cannot read embeded resource \"" + resName + "\"",
          ex);

      return null;
    } finally {
      // Runs after both success and failure, so the stream is closed even when reading throws.
      IOUtils.closeQuietly(stream);
    }
  }

  private static Log getLog() {
    return LogFactory.getLog(EmbeddedRes.class);
  }
}
