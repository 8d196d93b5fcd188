/*
 * Serves every HTTP request of the Netty server: each fully aggregated request goes to one
 * RpcHandler, which is built once from configuration with a parallelism, a root service context
 * and a chain of decorators. A request that failed to decode gets a 400 and is released, a request
 * with no matching route is passed to the next handler in the pipeline, and a module that fails to
 * import gives a 500. All root contexts share one static data source, created lazily with
 * double-checked locking under DATA_SOURCE_LOCKER. Creating it starts a monitor thread, which
 * stopMonitor shuts down.
 */
package org.xx.armory.web.netty;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandler;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.config.ConfigurationProviders;
import org.xx.armory.db.SessionFactories;
import org.xx.armory.db.SessionFactory;
import org.xx.armory.db.impl.BasicDataSource;
import org.xx.armory.services.BeanLoader;
import org.xx.armory.services.BeanPrototype;
import org.xx.armory.services.BeanPrototypeCollection;
import org.xx.armory.services.Decorator;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.impl.RootServiceContext;
import org.xx.armory.web.RpcHandler;
import org.xx.armory.web.routing.ImportModuleException;
import org.xx.armory.web.routing.NoMatchedRouteException;
import org.xx.armory.web.routing.RouteTable;

/**
 * 编写应用的核心类。
 */
@ChannelHandler.Sharable
public final class CoreHandler extends ChannelInboundHandlerAdapter implements ChannelInboundHandler {
    /** 数据源配置内容。 */
    private static final String DATA_SOURCE_SECTION = "data-source";
    /** 服务配置内容。 */
    private static final String SERVICE_SECTION = "service";
    /** 装饰器配置内容。 */
    private static final String DECORATORS_SECTION = "decorators";
    /** 数据源对象锁。 */
    private static final Object DATA_SOURCE_LOCKER = new Object();

    /** 数据源。 */
    private static volatile DataSource dataSource;
    /** 数据源的监控执行器。 */
    private static ScheduledExecutorService monitorExecutor;

    /** 日志记录器。 */
    private final Log log = LogFactory.getLog(CoreHandler.class);
    /** RPC 处理器。 */
    private RpcHandler handler;

    /**
     * 构建核心处理器。
     */
    public CoreHandler() {
        // A missing or non-numeric parallelism setting becomes 0 through NumberUtils.toInt.
        this.handler = new RpcHandler().setParallelism(loadParallelism());
        this.handler.setRootContext(createRootContext());
        // Decorators are pushed in the order their names appear in the service section's
        // decorators setting; names that cannot be found or created are already left out.
        for (Decorator decorator : loadDecorators()) {
            this.handler.pushDecorator(decorator);
        }
    }

    /**
     * 创建根服务上下文，Netty 和 Servlet（CoreDispatcher）共用。
     *
     * @return 根服务上下文，其会话工厂由配置 {@code service.session-factory} 和 {@code data-source} 决定。
     */
    public static ServiceContext createRootContext() {
        // getSessionFactory reads the configuration and builds a new factory on each call, so a
        // change to service.session-factory applies to the next call.
        return new RootServiceContext() {
            @Override
            public SessionFactory getSessionFactory() {
                // When the key is absent the provider name is "none".
                String providerName = ConfigurationProviders.getInstance().getSection(SERVICE_SECTION)
                        .getOrDefault("session-factory", "none");
                SessionFactory ret = SessionFactories.createFactory(providerName);
                // The data source may be null when the data-source section is empty.
                ret.setDataSource(CoreHandler.getDataSource());

                return ret;
            }
        };
    }

    /**
     * 将 100 Continue 响应发送给客户端，以便客户端发送更多数据。
     *
     * @param ctx 通道上下文。
     */
    private static void send100Continue(ChannelHandlerContext ctx) {
        // 开发者应准备发送 100 Continue 应答

        ctx.pipeline().writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.CONTINUE));
    }

    /**
     * 发送错误应答。
     *
     * @param ctx   上下文。
     * @param cause 异常原因。为 {@code null} 代表无异常。
     */
    private static void send400BadRequest(ChannelHandlerContext ctx, Throwable cause) {
        // The body is the cause's toString(), usually the exception class name followed by its
        // message, or an empty body when there is no cause.
        String message = cause != null ? cause.toString() : "";
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.BAD_REQUEST,
                Unpooled.copiedBuffer(message, StandardCharsets.UTF_8));
        // The length is the count of UTF-8 bytes, not characters, so a message with Chinese text
        // gets three bytes for each such character.
        HttpUtil.setContentLength(response, response.content().readableBytes());
        // The connection is closed once the write completes, even when the client asked for
        // keep-alive.
        ctx.pipeline().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * 发送未知错误应答。
     *
     * @param ctx   上下文。
     * @param cause 异常原因。为 {@code null} 代表无异常。
     */
    private static void send500InternalServerError(ChannelHandlerContext ctx, Throwable cause) {
        // Builds the body and length the same way as the 400 reply, and also closes the connection
        // after writing.
        String message = cause != null ? cause.toString() : "";
        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.INTERNAL_SERVER_ERROR, Unpooled.copiedBuffer(message, StandardCharsets.UTF_8));
        HttpUtil.setContentLength(response, response.content().readableBytes());
        ctx.pipeline().writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
    }

    /**
     * 获取唯一数据源对象。
     *
     * @return 返回数据源对象。如果未配置数据源，则返回 {@code null}。
     */
    public static DataSource getDataSource() {
        // The volatile field is read once into a local, so the lock is taken only while no data
        // source has been stored yet.
        DataSource localDataSource = dataSource;

        if (localDataSource == null) {
            synchronized (DATA_SOURCE_LOCKER) {
                // The field is read again under the lock because another thread may have created
                // the data source while this one was waiting.
                localDataSource = dataSource;

                if (localDataSource == null) {
                    // When nothing is configured loadDataSource returns null, so the field stays
                    // null and every later call takes the lock and reads the configuration again.
                    dataSource = loadDataSource();
                }
            }
        }

        return dataSource;
    }

    /**
     * 加载数据源对象。
     *
     * @return 返回数据源对象。返回 {@code null} 代表未配置数据源。
     */
    private static DataSource loadDataSource() {
        Log log = LogFactory.getLog(CoreHandler.class);
        Map<String, String> props = ConfigurationProviders.getInstance().getSection(DATA_SOURCE_SECTION);

        // An empty data-source section means no data source is configured.
        if (!props.isEmpty()) {
            String driverClassName = props.get("driver-class");
            String url = props.get("driver-url");
            String username = props.get("username");
            String password = props.get("password");
            // Missing or non-numeric limits become 0, and the checks below then leave
            // BasicDataSource's own defaults in place.
            int maxPoolSize = NumberUtils.toInt(props.get("max-pool-size"));
            int maxActiveSeconds = NumberUtils.toInt(props.get("max-active-seconds"));

            BasicDataSource dataSource = new BasicDataSource();

            dataSource.setDriverClassName(driverClassName);
            dataSource.setUrl(url);
            dataSource.setUsername(username);
            dataSource.setPassword(password);

            if (maxPoolSize > 0) {
                dataSource.setMaxPoolSize(maxPoolSize);
            }

            if (maxActiveSeconds > 0) {
                dataSource.setMaxActiveSeconds(maxActiveSeconds);
            }

            // The monitor first runs 3 seconds after creation, then 300 seconds after each run
            // ends. The thread name carries its creation time. It runs until stopMonitor().
            monitorExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
                Date now = new Date();

                return new Thread(r, "basic-data-source-monitor-thread [" + DateFormatUtils
                    .format(now, "yyyy-MM-dd HH:mm:ss") + ']');
            });
            monitorExecutor.scheduleWithFixedDelay(dataSource::monitor, 3L, 300L, TimeUnit.SECONDS);

            if (log.isDebugEnabled()) {
                // The password is logged only as stars, one for each character, so its length
                // shows but its value does not.
                String msg = StringUtils.join(new String[]{
                    "------ data source -----",
                    "      driver-class: \t" + driverClassName,
                    "               url: \t" + url,
                    "          username: \t" + username,
                    "          password: \t" + StringUtils.repeat("*", password.length()),
                    "     max-pool-size: \t" + maxPoolSize,
                    "max-active-seconds: \t" + maxActiveSeconds,
                    "------------------------"
                }, System.lineSeparator());

                log.debug("created data source\n" + msg);
            }

            return dataSource;
        } else {
            log.warn("data-source not configured");

            return null;
        }
    }

    /**
     * 停止数据源的监控线程，在应用或过滤器停止时调用。
     */
    public static void stopMonitor() {
        // The same lock that guards creation is held here, so shutdown cannot run between creating
        // the executor and storing it during a concurrent getDataSource.
        synchronized (DATA_SOURCE_LOCKER) {
            if (monitorExecutor != null) {
                // The executor reference is kept, so a second call just calls shutdownNow again;
                // the data source itself is left in place.
                monitorExecutor.shutdownNow();
            }
        }
    }

    /**
     * 设置路由表对象。
     *
     * @param routeTable 路由表对象。
     */
    final void setRouteTable(RouteTable routeTable) {
        // 路由表将用于确定请求所路由到的目标服务
        if (routeTable != null) {
            // A null table is ignored and the handler keeps the table it already has.
            handler.setRouteTable(routeTable);
        }
    }

    /**
     * 处理 HTTP 请求。
     *
     * @param ctx 通道上下文。
     * @param msg HTTP 请求消息。
     * @throws Exception 如果处理异常，抛出异常。
     */
    @Override
    public final void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof FullHttpRequest) {
            FullHttpRequest httpRequest = (FullHttpRequest)msg;
            // The interim reply is written through the whole pipeline so that it passes the
            // response encoder, and it is sent before the decode result is checked.
            if (HttpUtil.is100ContinueExpected(httpRequest)) {
                send100Continue(ctx);
            }

            // A request that failed to decode gets a 400 whose body is the cause's text, or empty
            // when there is no cause, and is released.
            if (httpRequest.decoderResult().isSuccess()) {
                // The response starts as 200 OK; the RPC response wrapper and the service context
                // both work on this same object.
                final FullHttpResponse httpResponse = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                        HttpResponseStatus.OK);
                final ChannelRpcRequestImpl request = new ChannelRpcRequestImpl(httpRequest, ctx);
                final ChannelRpcResponseImpl response = new ChannelRpcResponseImpl(httpResponse, ctx,
                        HttpUtil.isKeepAlive(httpRequest));
                final ServiceContext sctx = new ChannelServiceContextImpl(httpRequest, httpResponse);

                try {
                    // handle returns a future; whether it completes normally or with an error,
                    // destroying the service context is submitted to the channel's event loop, so
                    // cleanup runs on the channel's thread and not on the thread that completed
                    // the future.
                    handler.handle(request, response, sctx).whenComplete(
                            (v, err) -> ctx.executor().submit(sctx::destroy));
                } catch (NoMatchedRouteException ex) {
                    // The unchanged message goes to the next inbound handler, the not-found
                    // handler in the application's pipeline, which takes it over from here.
                    ctx.fireChannelRead(msg);
                } catch (ImportModuleException ex) {
                    // A module that fails to import gets a 500 with the exception text, and the
                    // service context is destroyed at once, which releases the request.
                    sctx.destroy();
                    send500InternalServerError(ctx, ex);
                }
            } else {
                // A decode failure never reaches the RPC handler, so the request is released here
                // after the reply is queued.
                send400BadRequest(ctx, httpRequest.decoderResult().cause());
                ReferenceCountUtil.release(httpRequest);
            }
        }
    }

    /**
     * 当出让通道时执行。
     *
     * @param ctx 通道上下文。
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) {
        // Sends any writes buffered while this batch of reads was handled.
        ctx.flush();
    }

    /**
     * 当通道异常时执行。
     *
     * @param ctx   异常上下文。
     * @param cause 异常原因。
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Any exception raised in the pipeline is logged and the connection is closed without
        // sending a reply.
        log.error("failed to handle request", cause);
        ctx.close();
    }

    /**
     * 获取已加载的全部装饰器。
     *
     * @return 返回已加载的全部装饰器。可能为空集合，但不会为 {@code null}。
     */
    private Collection<Decorator> loadDecorators() {
        // The list is filled in the order of the names in the configuration and may be empty, but
        // it is never null.
        Collection<Decorator> decorators = new ArrayList<>();
        Map<String, String> props = ConfigurationProviders.getInstance().getSection(SERVICE_SECTION);
        Map<String, String> decoratorsProps = ConfigurationProviders.getInstance().getSection(DECORATORS_SECTION);
        // Only names listed in service.decorators are loaded; a missing setting gives an empty
        // list of names.
        Collection<String> decoratorNames = MiscUtils.split(props.getOrDefault("decorators", ""));
        BeanPrototypeCollection decoratorPrototypes = BeanLoader.loadPrototypes(decoratorsProps);

        for (String decoratorName : decoratorNames) {
            // A name with no registered prototype gives null and is only logged, so the remaining
            // names are still tried.
            BeanPrototype prototype = decoratorPrototypes.take(decoratorName);

            if (prototype != null) {
                try {
                    // Each decorator is initialised before it is added; a reflection failure is
                    // logged and the loop moves on to the next name.
                    Decorator decorator = (Decorator) prototype.createInstance();

                    decorator.init();
                    decorators.add(decorator);

                    if (log.isDebugEnabled()) {
                        log.debug("loaded decorator: " + prototype);
                    }
                } catch (ReflectiveOperationException ex) {
                    log.error("cannot load decorator: " + prototype, ex);
                }
            } else {
                log.warn("cannot find registered decorator: " + decoratorName);
            }
        }

        return decorators;
    }

    /**
     * 加载服务的并行数。
     *
     * @return 返回服务的并行数。
     */
    private int loadParallelism() {
        Map<String, String> props = ConfigurationProviders.getInstance().getSection(SERVICE_SECTION);
        // A missing or non-numeric value gives 0.
        return NumberUtils.toInt(props.get("parallelism"));
    }
}
