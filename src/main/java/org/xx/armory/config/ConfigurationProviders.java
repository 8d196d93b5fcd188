/*
 * Holds the single shared ConfigurationProvider: PropertiesConfigurationProvider.configure
 * installs it through setInstance, and getInstance hands it out, throwing until that has happened.
 */
package org.xx.armory.config;

/**
 * 提供{@link ConfigurationProvider}的工厂类。
 */
public final class ConfigurationProviders {

    private ConfigurationProviders() {
        assert false;
    }

    /**
     * Volatile so that an instance set on one thread is seen by readers on other threads.
     */
    private static volatile ConfigurationProvider instance;


    /**
     * 获取当前配置对象。
     */
    public static ConfigurationProvider getInstance() {
        if (instance == null)
            throw new NullPointerException("configurationProvider has not been configured");
        return instance;
    }

    /**
     * 设置配置对象。
     * @param newInstance 新的配置对象，不能为null。
     */
    static void setInstance(final ConfigurationProvider newInstance) {
        if (newInstance == null)
            throw new NullPointerException("new instance cannot be null");
        instance = newInstance;
    }

}
