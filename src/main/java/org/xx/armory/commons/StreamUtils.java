package org.xx.armory.commons;

import java.util.stream.Stream;

/**
 * 流的工具。
 */
public final class StreamUtils {
    private StreamUtils() {
    }

    /**
     * 返回流的第一个元素。
     *
     * @param stream
     *         流。
     * @return 流的第一个元素，如果流是空的则返回{@code null}。
     */
    public static <T> T firstOrNull(Stream<T> stream) {
        return stream.findFirst().orElse(null);
    }

    /**
     * 什么也不做的消费者。
     *
     * @param value
     *         被忽略的值。
     */
    public static <T> void emptyConsumer(T value) {
    }
}
