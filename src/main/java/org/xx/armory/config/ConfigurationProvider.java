package org.xx.armory.config;

import java.util.Map;

/**
 * 配置信息提供者。
 */
public interface ConfigurationProvider {

    /**
     * 获取指定域的配置信息。
     *
     * @param sectionName 域名。
     * @return 域信息Map。
     */
    Map<String, String> getSection(String sectionName);
}
