/*
 * Immutable key, value and parent-key triple with value semantics. equals and hashCode both use
 * all three fields, and any of them may be null.
 */
package org.xx.armory.data;

import java.util.Objects;

/**
 * 字典项，由键、值和上级字典项的键组成。
 */
public final class DictItem {
    private final String key;
    private final String value;
    private final String parentKey;

    /**
     * 构造字典项。
     *
     * @param key       键。
     * @param value     值。
     * @param parentKey 上级字典项的键，可以是{@code null}。
     */
    public DictItem(String key, String value, String parentKey) {
        this.key = key;
        this.value = value;
        this.parentKey = parentKey;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public String getParentKey() {
        return this.parentKey;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DictItem) {
            DictItem other = (DictItem) o;
            // Items are equal only if key, value and parent key all match, with null matching
            // null. A null parentKey and a set one differ.
            return Objects.equals(this.key, other.key) && Objects.equals(this.value, other.value)
                    && Objects.equals(this.parentKey, other.parentKey);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.key, this.value, this.parentKey);
    }

    @Override
    public String toString() {
        // Prints fields raw, for example DictItem {key=a,value=b,parentKey=null}.
        return "DictItem {key=" + this.key + ",value=" + this.value + ",parentKey=" + this.parentKey + "}";
    }
}
