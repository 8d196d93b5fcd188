package org.xx.armory.web.response;

import java.io.IOException;

import org.xx.armory.web.RpcResponse;

/**
 * Implementations of the interface will write object returned by RPC calls to response of server.
 */
@FunctionalInterface
public interface RpcWriter {
  /**
   * Write object to response of server.
   *
   * @param obj
   *          A RPC call returned object.
   * @param response
   *          A framework {@link RpcResponse} object.
   *
   * @throws IOException
   *           Occurs when cannot write body content to server.
   */
  void write(Object obj, RpcResponse response) throws IOException;
}
