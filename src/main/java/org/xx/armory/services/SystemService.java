/*
 * Stateless service whose methods report JVM and host facts or fail on purpose.
 */
package org.xx.armory.services;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * 系统服务，提供内置的路由：
 * </p>
 * <ul>
 * <li>{@code /!system-info}：系统和JVM的信息。</li>
 * <li>{@code /!threads}：JVM的所有线程。</li>
 * <li>{@code /!exception}：抛出异常，用于查看出错时的输出。</li>
 * </ul>
 */
public class SystemService {
    /**
     * 读取系统和JVM的信息。
     *
     * @return 信息的名字和值。
     */
    public Map<String, Object> info() {
        Runtime runtime = Runtime.getRuntime();
        // A LinkedHashMap keeps insertion order: the eight system properties first, then the
        // runtime figures.
        Map<String, Object> ret = new LinkedHashMap<>();
        for (String key : new String[]{"os.name", "os.version", "os.arch", "java.version", "java.vendor", "java.vm.name",
                "user.timezone", "file.encoding"}) {
            // An unset property is stored as a null value.
            ret.put(key, System.getProperty(key));
        }
        ret.put("available-processors", runtime.availableProcessors());
        // Memory figures are in bytes and uptime in milliseconds, as Runtime and the runtime
        // MXBean report them.
        ret.put("free-memory", runtime.freeMemory());
        ret.put("total-memory", runtime.totalMemory());
        ret.put("max-memory", runtime.maxMemory());
        ret.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());

        return ret;
    }

    /**
     * 列出JVM的所有线程。
     *
     * @return 每个线程的名字、标识和状态。
     */
    public Collection<String> threads() {
        Collection<String> ret = new ArrayList<>();
        // A snapshot of live threads in no fixed order; each line reads like "main #1 RUNNABLE".
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            ret.add(thread.getName() + " #" + thread.getId() + " " + thread.getState());
        }

        return ret;
    }

    /**
     * 总是抛出异常，用于查看出错时的输出。
     *
     * @return 不会返回。
     */
    public Object exception() {
        throw new ServiceException("test exception");
    }
}
