/*
 * Runs the HTTP server on Netty. main parses host, port and maximum content length from the
 * command line and runs the application only when parsing succeeds; the setters replace empty or
 * non-positive values with defaults. start creates a one-thread boss group and a worker group,
 * loads routes from armory-routes.xml into a single CoreHandler, and gives each accepted
 * connection a pipeline of decoder, encoder, aggregator, that shared CoreHandler and a
 * NotFoundHandler. It then blocks until the server channel closes. The event loop groups and the
 * data source monitor are shut down both in start's finally block and in dispose.
 */
package org.xx.armory.web.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.Application;
import org.xx.armory.commons.NotThreadSafe;
import org.xx.armory.commons.Validators;
import org.xx.armory.logging.BasicLogContext;
import org.xx.armory.logging.ConsoleLogWriter;
import org.xx.armory.logging.LogContext;
import org.xx.armory.logging.LogLevel;
import org.xx.armory.web.routing.Route;
import org.xx.armory.web.routing.RouteTable;
import org.xx.armory.web.routing.impl.XmlRouteFileParser;

/**
 * 使用 Netty 的应用。
 */
@NotThreadSafe
public class NettyApplication extends Application {
    /** 1 K。 */
    private static final int KBYTES = 1024;
    /** 1 M。 */
    private static final int MBYTES = 1024 * KBYTES;
    /** 默认主机地址。 */
    private static final String DEFAULT_HOST = getHostAddress();
    /** 默认端口。 */
    private static final int DEFAULT_PORT = 8080;
    /** 默认最大请求内容长度。 */
    private static final int DEFAULT_MAX_CONTENT_LENGTH = 20 * MBYTES;

    /** 日志记录器。 */
    private final Log log = LogFactory.getLog(NettyApplication.class);

    /** 网络层主机设备。 */
    private String host;
    /** 网络层使用的端口。 */
    private int port;
    /** 最大请求内容长度。 */
    private int maxContentLength;

    /** 主工作组。 */
    private EventLoopGroup bossGroup;
    /** 后台工作组。 */
    private EventLoopGroup workerGroup;

    /**
     * 构建使用 Netty 的应用对象。
     */
    protected NettyApplication() {
        super();

        // Defaults apply until parseArguments calls the setters.
        this.host = DEFAULT_HOST;
        this.port = DEFAULT_PORT;
        this.maxContentLength = DEFAULT_MAX_CONTENT_LENGTH;

        // The groups stay null until start, which is why dispose checks for null.
        this.bossGroup = null;
        this.workerGroup = null;
    }

    /**
     * 获取网络层主机设备地址。
     *
     * @return 返回网络层主机设备地址。
     */
    private static String getHostAddress() {
        try {
            // Evaluated once, when DEFAULT_HOST is initialised; if the local host name cannot be
            // resolved, the loopback address is used instead.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            // 无法获取本地地址，返回环回地址

            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * 执行应用。
     *
     * @param app  应用实现类对象。
     * @param args 命令行参数。
     */
    public static void main(NettyApplication app, String[] args) {
        Validators.notNull(app, "app");

        // Null arguments are treated as an empty array, so no options means every default applies.
        if (app.parseArguments(args != null ? args : new String[0])) {
            // When the options cannot be parsed, help has already been printed and the application
            // does not run.
            app.run();
        }
    }

    /**
     * 程序入口，使用默认的 Netty 应用。
     *
     * @param args 命令行参数。
     */
    public static void main(String[] args) {
        main(new NettyApplication(), args);
    }

    /**
     * 显示帮助信息。
     *
     * @param opts 选项集合。
     */
    private static void showHelp(Options opts) {
        Validators.notNull(opts, "opts");

        HelpFormatter formatter = new HelpFormatter();

        // The last argument asks HelpFormatter to generate the usage line from the options.
        formatter.printHelp("main.jar action [options]", "", opts, "", true);
    }

    /**
     * 获取网络层主机设备地址。
     *
     * @return 返回网络层主机设备地址。
     */
    public final String getHost() {
        return host;
    }

    /**
     * 设置网络层主机设备地址。
     *
     * @param host 网络层主机设备地址。
     */
    public final void setHost(String host) {
        // Null, empty or blank input falls back to the default host; for example "  " becomes
        // DEFAULT_HOST.
        host = StringUtils.trimToEmpty(host);

        if (host.isEmpty()) {
            host = DEFAULT_HOST;
        }

        this.host = host;
    }

    /**
     * 获取网络层使用的端口。
     *
     * @return 返回网络层使用的端口。
     */
    public final int getPort() {
        return port;
    }

    /**
     * 设置网络层使用的端口。
     *
     * @param port 网络层使用的端口。
     */
    public final void setPort(int port) {
        // Zero or a negative port becomes 8080; there is no upper limit check.
        if (port <= 0) {
            port = DEFAULT_PORT;
        }

        this.port = port;
    }

    /**
     * 获取最大请求内容长度。
     *
     * @return 返回最大请求内容长度。
     */
    public final int getMaxContentLength() {
        return maxContentLength;
    }

    /**
     * 设置最大请求内容长度。
     *
     * @param maxContentLength 最大请求内容长度。
     */
    public final void setMaxContentLength(int maxContentLength) {
        // The argument is in megabytes, e.g. 5 becomes 5 * 1048576 = 5242880 bytes. Non-positive
        // values give the 20 MB default. 2048 or more, past int since 2048 * 1048576 = 2^31, gives
        // Integer.MAX_VALUE bytes.
        if (maxContentLength <= 0) {
            maxContentLength = DEFAULT_MAX_CONTENT_LENGTH;
        } else {
            maxContentLength = (int) Math.min((long) maxContentLength * MBYTES, Integer.MAX_VALUE);
        }

        this.maxContentLength = maxContentLength;
    }

    /**
     * 开始执行。
     */
    @Override
    protected final void start() {
        // Marks the start time used in the startup log message.
        Date tick1 = new Date();

        // 配置服务器
        this.bossGroup = new NioEventLoopGroup(1);
        this.workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap b = new ServerBootstrap();

            b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class);
            // All connections share this one handler instance, which its @Sharable annotation
            // allows.
            CoreHandler coreHandler = new CoreHandler();
            // A failure to read or parse the route file falls into the generic catch below, which
            // logs it, and the finally block still releases the groups.
            RouteTable routeTable = loadRouteTable();
            if (log.isDebugEnabled()) {
                log.debug(routeTable.size() + " route(s) loaded");
            }

            coreHandler.setRouteTable(routeTable);
            NotFoundHandler nfHandler = new NotFoundHandler();

            // The initializer runs once for each accepted connection. The aggregator must come
            // before CoreHandler because CoreHandler only acts on FullHttpRequest. The true flag
            // makes the aggregator close the connection when it rejects an oversized request that
            // sent Expect: 100-continue.
            b.childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                protected void initChannel(SocketChannel ch) throws Exception {
                    // 配置 HTTP 协议
                    ch.pipeline().addLast(new HttpRequestDecoder()).addLast(new HttpResponseEncoder())
                            // 支持把多个消息转换为单一的FullHttpRequest或FullHttpResponse，原因是HTTP解码器在
                            // 每个HTTP消息中会生成多个消息对象:
                            //
                            // * HttpRequest/HttpResponse
                            //
                            // * HttpContent
                            //
                            // * LastHttpContent
                            //
                            .addLast(new HttpObjectAggregator(NettyApplication.this.getMaxContentLength(), true))
                            // 最核心的业务处理器
                            .addLast(coreHandler)
                            // 未找到处理器
                            .addLast(nfHandler);
                }
            }).option(ChannelOption.SO_BACKLOG, 128)
                    .childOption(ChannelOption.SO_KEEPALIVE, true);

            // 绑定端口并接收连接
            ChannelFuture f = b.bind(getHost(), getPort()).sync();
            // Taken after bind has completed, so the logged time covers route loading, handler
            // creation and binding.
            Date tick2 = new Date();

            if (log.isInfoEnabled()) {
                log.info("app started after " + (tick2.getTime() - tick1.getTime()) + " ms");
            }

            // 等待服务器关闭连接
            f.channel().closeFuture().sync();
        } catch (InterruptedException ex) {
            // Interruption while waiting for the channel to close is logged only at info level and
            // then falls through to the shutdown steps.
            if (log.isInfoEnabled()) {
                log.info("interrupted", ex);
            }
        } catch (Exception ex) {
            log.error("cannot start server", ex);
        } finally {
            // Both groups exist by the time the try begins, so they are shut down however start()
            // ends, and so is the data source monitor. dispose() may shut them down again.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            CoreHandler.stopMonitor();
        }
    }

    /**
     * 销毁所有资源对象。
     */
    @Override
    protected final void dispose() {
        // The null checks allow dispose to run even when start was never called.
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
        }

        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
        }

        CoreHandler.stopMonitor();
    }

    /**
     * 加载路由表。
     *
     * @return 返回路由表对象。
     * @throws IOException 如果加载路由表失败，抛出 IO 异常。
     */
    private RouteTable loadRouteTable() throws IOException {
        String resName = "armory-routes.xml";

        // The stream is closed when the try block ends, whether parsing succeeds or throws.
        try (InputStream stream = getResourceAsStream(resName)) {
            RouteTable routeTable = new RouteTable();
            Collection<Route> routes = new ArrayList<>();
            LogContext logContext = new BasicLogContext();
            ConsoleLogWriter logWriter = new ConsoleLogWriter();

            // While routes are parsed, parser messages go to the console, and only at ERROR level.
            logWriter.setLevel(LogLevel.ERROR);
            logContext.addWriter("ROOT", logWriter);
            // Routes are collected first and then added to the table in a single call.
            new XmlRouteFileParser(logContext).parse(stream, routes);
            routeTable.addAll(routes);

            return routeTable;
        }
    }

    /**
     * 处理传入参数。
     *
     * @param args 参数数组。
     * @return 如果命令行参数解析成功，则返回 {@code true}。
     */
    private boolean parseArguments(String[] args) {
        // mcl has only a long form; its empty short name gives it no single-letter option.
        Options opts = new Options().addOption("h", "host", true, "host of listener")
            .addOption("p", "port", true, "port of listener")
            .addOption("", "mcl", true, "max content length of request");
        CommandLineParser clp = new DefaultParser();
        CommandLine cl;

        try {
            cl = clp.parse(opts, Validators.notNull(args, "args"));

            // The host is lowercased, and an absent option gives an empty string, which setHost
            // turns into the default.
            String host = cl.getOptionValue("h", "").trim().toLowerCase();
            // A missing or non-numeric port gives 8080.
            int port = NumberUtils.toInt(cl.getOptionValue("port", ""), DEFAULT_PORT);
            String mcl = cl.getOptionValue("mcl", "").trim().toUpperCase();
            int mc = 0;

            // Only values ending in M are used: "--mcl 5m" becomes "5M", then 5, then 5242880
            // bytes. "5" or "5K" leaves mc at 0, which gives the 20 MB default.
            if (StringUtils.endsWithIgnoreCase(mcl, "M")) {
                mc = NumberUtils.toInt(StringUtils.substring(mcl, 0, -1));
            }

            setHost(host);
            setPort(port);
            setMaxContentLength(mc);

            return true;
        } catch (ParseException ex) {
            // A parse error prints the option help and returns false, so main does not run the
            // application.
            showHelp(opts);

            return false;
        }
    }
}
