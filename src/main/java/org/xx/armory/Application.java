/*
 * Base class for runnable applications. run calls init, then loads conf/armory.properties from the
 * application home into PropertiesConfigurationProvider, then registers a shutdown hook that calls
 * dispose, and finally calls start. Subclasses must supply start and may override init, dispose,
 * getStatus and appHomeEnv. The home directory comes from the environment variable named by
 * appHomeEnv, falling back to the canonical user.dir.
 */
package org.xx.armory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.config.PropertiesConfigurationProvider;

/**
 * 通用应用程序基类，提供一般程序初始、启动和关闭处理，以及读取属性文件配置的功能。
 * 
 */
public abstract class Application implements Runnable {

    private final Log log = LogFactory.getLog(Application.class);

    /**
     * 用户目录属性。
     */
    private static final String USER_DIR_PROP = "user.dir";

    /**
     * 构造方法，禁止外部显式调用。
     */
    protected Application() {}

    /**
     * 返回用于初始化应用程序路径的环境变量名称，支持在子类中实现。
     * 
     * @return 路径环境变量名称，默认为{@code APP_HOME}。
     */
    protected String appHomeEnv() {
        return "APP_HOME";
    }

    /**
     * 初始化操作，在启动服务前进行项目中的初始化工作。
     * 
     * @throws Exception
     *             进行项目初始化对象的抛出异常进行上抛放置
     */
    protected void init() throws Exception {}

    /**
     * 启动操作，要求在类中进行实现。
     * 
     * @throws Exception
     *             启动服务对象抛出异常进行上抛放置
     */
    protected abstract void start() throws Exception;

    /**
     * 停止操作，在服务停止前进行项目中的销毁工作，例如资源的关闭。
     * 
     * @throws Exception
     *             停止服务对象抛出的异常进行上抛放置
     */
    protected void dispose() throws Exception {}

    /**
     * 获取当前的状态。
     * 
     * @return 默认为空
     */
    public String getStatus() {
        return StringUtils.EMPTY;
    }

    /**
     * 执行应用程序，实现了{@link Runnable#run}方法。
     */
    @Override
    public void run() {
        // A failing init is logged and nothing more runs, as with a failing configuration load.
        try {
            init();
        } catch (Exception ex) {
            log.error("cannot initialize application", ex);
            return;
        }
        try {
            loadConfig();
        } catch (IOException ex) {
            log.error("cannot load configuration", ex);
            return;
        }
        // The hook is registered only after init and the configuration load succeed, so dispose
        // still runs at JVM shutdown even if start fails; any exception from dispose is discarded.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    dispose();
                } catch (Exception ex) {}
            }
        });
        try {
            start();
        } catch (Exception ex) {
            log.error("cannot start application", ex);
        }
    }

    /**
     * 加载配置文件。
     * 
     * @throws IOException
     *             如果配置文件无法读取。
     */
    protected final void loadConfig() throws IOException {
        // try-with-resources closes the stream once configure returns or throws; a missing file
        // surfaces as FileNotFoundException, which run logs as a configuration failure.
        try (final InputStream userConfigStream = getResourceAsStream("armory.properties")) {
            PropertiesConfigurationProvider.configure(userConfigStream);
        }
    }

    /**
     * 从应用程序配置目录中获取指定配置文件输入流。
     * 
     * @param resource
     *           指定待获取的配置文件名称
     * @return 已经打开的可读取数据的输入流。
     * @throws FileNotFoundException
     *             如果该配置文件无法读取。
     * @throws IOException
     *             在尝试读取配置文件时产生的其它异常。
     */
    protected final InputStream getResourceAsStream(String resource) throws IOException {
        // Example: with home /opt/app and resource armory.properties this gives
        // /opt/app/conf/armory.properties; normalize collapses any . and .. segments in the joined
        // path.
        final File f = Paths.get(getAppHome()).resolve("conf").resolve(resource).normalize().toFile();
        // A directory or an unreadable file is rejected here, before FileInputStream is opened.
        if (!f.exists() || !f.isFile() || !f.canRead()) {
            throw new FileNotFoundException(f + " cannot be read as a file");
        }
        return new BufferedInputStream(new FileInputStream(f));
    }

    /**
     * 返回该应用程序的主目录路径，优先从环境变量获取，
     * 如果没有则设置为 {@code user.dir} 系统属性所指向的目录。路径符号将被完全展开，不会含有相对路径符号。
     * 
     * @return 应用程序选择的主目录路径。
     * @see #appHomeEnv() 
     */
    private String getAppHome() {
        // An unset variable becomes an empty string, and a blank value counts as absent too.
        String appHome = StringUtils.trimToEmpty(System.getenv(appHomeEnv()));
        if (StringUtils.isBlank(appHome)) {
            try {
                appHome = new File(System.getProperty(USER_DIR_PROP)).getCanonicalPath();
            } catch (IOException ex) {
                // If canonicalization fails, the raw user.dir value is used as it is.
                appHome = System.getProperty(USER_DIR_PROP);
            }
        }
        return appHome;
    }
}
