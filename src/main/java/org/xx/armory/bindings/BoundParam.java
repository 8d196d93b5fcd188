package org.xx.armory.bindings;

/**
 * 绑定参数，由名称和值组成，不可修改。
 */
public final class BoundParam {
    private final String name;
    private final Object value;

    /**
     * 构造绑定参数。
     *
     * @param name
     *            参数名称。
     * @param value
     *            参数值，可以为{@code null}。
     */
    public BoundParam(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * 返回参数名称。
     *
     * @return 参数名称。
     */
    public final String getName() {
        return this.name;
    }

    /**
     * 返回参数值。
     *
     * @return 参数值，可能为{@code null}。
     */
    public final Object getValue() {
        return this.value;
    }
}
