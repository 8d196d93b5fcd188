/*
 * A servlet filter that runs each request through an RpcHandler and passes requests with no
 * matching route down the filter chain. init must complete before doFilter. It configures log4j,
 * loads the armory properties into ConfigurationProviders and parses the XML route table. It then
 * sets the handler's parallelism, root context and routes and pushes the configured decorators in
 * list order. Configuration files are named by filter init parameters with defaults and are read
 * either as absolute file paths or as resources under /WEB-INF/. destroy stops the CoreHandler
 * monitor and then shuts log4j down.
 */
package org.xx.armory.web.dispatchers;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.config.ConfigurationProviders;
import org.xx.armory.config.PropertiesConfigurationProvider;
import org.xx.armory.logging.BasicLogContext;
import org.xx.armory.logging.ConsoleLogWriter;
import org.xx.armory.logging.LogLevel;
import org.xx.armory.services.BeanLoader;
import org.xx.armory.services.Decorator;
import org.xx.armory.web.RpcHandler;
import org.xx.armory.web.ServletUtils;
import org.xx.armory.web.netty.CoreHandler;
import org.xx.armory.web.routing.ImportModuleException;
import org.xx.armory.web.routing.NoMatchedRouteException;
import org.xx.armory.web.routing.Route;
import org.xx.armory.web.routing.RouteTable;
import org.xx.armory.web.routing.impl.XmlRouteFileParser;

/**
 * 请求分发类
 *
 * <br><b>Design Patterns Applied:</b>
 * <ul>
 * <li>Filter Pattern: {@linkplain Filter}</li>
 * </ul>
 */
public class CoreDispatcher implements Filter {

    private Log log = LogFactory.getLog(CoreDispatcher.class);

    private FilterConfig config;

    // Instance members
    private RpcHandler handler;

    public CoreDispatcher() {
        // The handler exists from construction but has no routes, context or decorators until init
        // configures it.
        this.handler = new RpcHandler();
    }

    @Override
    public void init(final FilterConfig config) throws ServletException {
        // Stored first because getInitParameter and getResourceAsStream, called next, both read
        // it.
        this.config = config;

        RouteTable routeTable;
        try {
            // 初始化log4j
            this.initLog4j();

            // Configuration must be loaded before the parallelism and decorator lookups below,
            // which read sections of ConfigurationProviders. A missing file fails init with
            // ServletException. A missing or non-numeric service.parallelism becomes 0 through
            // NumberUtils.toInt.
            this.loadConfig();
            routeTable = new RouteTable();
            routeTable.addAll(this.loadRouteTable());
        } catch (IOException ex) {
            throw new ServletException(ex);
        }

        // setup RpcHandler
        this.handler
            .setParallelism(NumberUtils.toInt(ConfigurationProviders.getInstance().getSection("service").get("parallelism")))
            .setRootContext(CoreHandler.createRootContext())
            .setRouteTable(routeTable);

        // load decorators
        for ( var decorator : this.loadDecorators() ) {
            // Decorators are pushed in the order their names appear in service.decorators.
            this.handler.pushDecorator(decorator);
        }
    }

    @Override
    public void destroy() {
        // The monitor is stopped while log4j is still configured, and shutdownLog4j runs last.
        CoreHandler.stopMonitor();
        shutdownLog4j();
    }

    @Override
    public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
        // The filter waits for the stage handle returns, on success or failure, and then destroys
        // the context, closing both streams. A request with no matching route goes down the chain
        // without that cleanup.
        try {
            // A context already stored on this request is reused instead of created anew.
            var sctx = ServletUtils.createContext(request, response);
            // handle((result, error) -> null) turns a failed stage into a null result, so join
            // returns normally rather than throwing CompletionException.
            this.handler.handle(
                ServletUtils.createRequest(request),
                ServletUtils.createResponse(response),
                sctx
            ).handle((result, error) -> null).join();
            sctx.destroy();
        } catch (NoMatchedRouteException ex) {
            // 无匹配route配置
            chain.doFilter(request, response);
        } catch (ImportModuleException ex) {
            ((HttpServletResponse) response).sendError(
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.toString());
        }
    }

    private final void initLog4j() throws IOException {
        // A missing or unreadable log4j file surfaces from getResourceAsStream as
        // FileNotFoundException, an IOException, so log4j falls back to BasicConfigurator's
        // console setup instead of failing init.
        var log4jConfigLocation = this.getInitParameter("log4j.config", "log4j.properties");
        try (
            var log4jConfigStream = this.getResourceAsStream(log4jConfigLocation);
        ) {
            PropertyConfigurator.configure(log4jConfigStream);
        } catch (IOException ex) {
            System.out.print("use default log4j configuration\n");
            BasicConfigurator.configure();
        }
    }

    private final void shutdownLog4j() {
        LogManager.shutdown();
    }

    private final void loadConfig() throws IOException {
        // Unlike the log4j setup there is no fallback here: a missing armory.properties propagates
        // out of init.
        var userConfigLocation = this.getInitParameter("armory.config", "armory.properties");
        try (
            var userConfigStream = this.getResourceAsStream(userConfigLocation);
        ) {
            PropertiesConfigurationProvider.configure(userConfigStream);
        }
    }

    private Collection<Decorator> loadDecorators() {
        var decorators
            = new ArrayList<Decorator>();

        var cp
            = ConfigurationProviders.getInstance();

        // Each name listed in service.decorators is looked up among prototypes built from the
        // decorators section. Names with no prototype are skipped without a message, and instances
        // whose reflective creation fails are logged and skipped, so init still continues.
        var decoratorNames
            = MiscUtils.split(cp.getSection("service").getOrDefault("decorators", ""));

        var decoratorPrototypes
            = BeanLoader.loadPrototypes(ConfigurationProviders.getInstance().getSection("decorators"));

        for ( var decoratorName : decoratorNames ) {
            var prototype
                = decoratorPrototypes.take(decoratorName);

            if ( prototype != null ) {
                try {
                    var decorator
                        = (Decorator) prototype.createInstance();
                    decorator.init();
                    decorators.add(decorator);
                } catch (ReflectiveOperationException ex) {
                    this.log.error("cannot load decorator: " + prototype, ex);
                }
            }
        }

        return decorators;
    }

    private final Collection<Route> loadRouteTable() throws IOException {
        var routesLocation = this.getInitParameter("armory.routes", "armory-routes.xml");
        try (
            var stream = this.getResourceAsStream(routesLocation);
        ) {
            var routes
                = new ArrayList<Route>();

            // The route parser gets its own log context that writes only ERROR-level messages to
            // the console.
            var logContext
                = new BasicLogContext();
            var logWriter
                = new ConsoleLogWriter();
            logWriter.setLevel(LogLevel.ERROR);
            logContext.addWriter("ROOT", logWriter);

            // parse fills routes in place; try-with-resources closes the stream as the filled list
            // is returned.
            new XmlRouteFileParser(logContext)
                .parse(stream, routes);

            return routes;
        }
    }

    private String getInitParameter(String name, final String defaultValue) {
        name  = Validators.notBlank(name, "name").trim();
        // Example: an absent or blank armory.routes parameter yields armory-routes.xml, while "
        // conf/routes.xml " yields conf/routes.xml.
        var value = StringUtils.trimToEmpty(this.config.getInitParameter(name));
        return !value.isEmpty() ? value : defaultValue;
    }

    private InputStream getResourceAsStream(final String name) throws IOException {
        // normalize collapses . and .. segments first, so the relative name a/../b.xml is looked
        // up as the resource /WEB-INF/b.xml. An absolute path is read from the file system. Either
        // branch reports a missing source as FileNotFoundException, which callers handle as an
        // IOException.
        var file = Paths.get(name).normalize().toFile();
        if ( file.isAbsolute() ) {
            if ( file.exists() && file.isAbsolute() && file.canRead() ) {
                return new BufferedInputStream(new FileInputStream(file));
            } else {
                throw new FileNotFoundException(file + " cannot be read as a file");
            }
        } else {
            var resourceName = "/WEB-INF/" + name;
            var ret = this.config.getServletContext().getResourceAsStream(resourceName);

            if ( ret != null ) {
                return ret;
            } else {
                throw new FileNotFoundException("cannot load resource " + resourceName);
            }
        }
    }
}
