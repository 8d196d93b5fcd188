/*
 * Immutable description of a role whose name, title, description and enabled flag are fixed at
 * construction; equals is not overridden, so two roles with equal fields are still distinct.
 */
package org.xx.armory.security;

/**
 * 角色。
 */
public final class Role {
    private final String name;

    private final String title;

    private final String description;

    private final boolean enabled;

    /**
     * 构建一个角色。
     *
     * @param name        角色名。
     * @param title       标题。
     * @param description 描述。
     * @param enabled     是否可用。
     */
    public Role(String name, String title, String description, boolean enabled) {
        this.name = name;
        this.title = title;
        this.description = description;
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
