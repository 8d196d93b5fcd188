/*
 * Dispatches one RPC request to a module method chosen by reflection. The request's path and HTTP
 * method are matched against the route table. The named class is loaded and a fresh instance is
 * created. Each method argument is bound from route data, the query string, a form-encoded body or
 * the raw body. The call runs on the executor, and the result or failure is written to the
 * response. Before handle is called, setRouteTable must install the table and setParallelism must
 * create the executor. The root context and the decorator list are shared by every request.
 */
package org.xx.armory.web;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.bindings.ParamAnnotation;
import org.xx.armory.bindings.RawContent;
import org.xx.armory.commons.Converter;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.StreamUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.commons.ValueEnum;
import org.xx.armory.db.DbContext;
import org.xx.armory.http.RequestMethod;
import org.xx.armory.services.Decorator;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.ServiceException;
import org.xx.armory.services.ServiceNotAccessibleException;
import org.xx.armory.services.ServiceNotFoundException;
import org.xx.armory.services.SystemService;
import org.xx.armory.services.impl.BasicInvocation;
import org.xx.armory.vfs.FileObjectContent;
import org.xx.armory.web.response.RpcWriter;
import org.xx.armory.web.response.RpcWriters;
import org.xx.armory.web.routing.ImportModuleException;
import org.xx.armory.web.routing.NoMatchedRouteException;
import org.xx.armory.web.routing.Route;
import org.xx.armory.web.routing.RouteData;
import org.xx.armory.web.routing.RouteTable;

/**
 * RpcHandler is main handler for providing RESTful-like RPC architecture. It
 * imports and invokes all modules's method by dispatching the incoming
 * {@link RpcRequest request}.
 * <p>
 * In web terms, RpcHandler is actually dispatching <b>controller</b> to
 * <b>modules | module-methods</b>.
 *
 */
public final class RpcHandler {
    /**
     * The property name for route.
     */
    public static final String ROUTE = "__route__";

    /**
     * The media types that Accept negotiation chooses among. The set is unmodifiable because it is
     * a static shared by all handlers.
     */
    private static final Collection<String> SUPPORTED_MIME_TYPES;

    static {
        SUPPORTED_MIME_TYPES = createSupportedMimeTypes();
    }

    private static Collection<String> createSupportedMimeTypes() {
        final Set<String> ret = new HashSet<>();

        ret.add("text/plain");
        ret.add("text/html");
        ret.add("application/json");

        return Collections.unmodifiableCollection(ret);
    }

    private static RpcWriter getWriterByAccept(String accept) {
        if (StringUtils.isBlank(accept)) {
            accept = "*/*";
        }

        final String mimeType = MIMEParse.bestMatch(RpcHandler.SUPPORTED_MIME_TYPES, accept);

        switch (mimeType) {
            case "text/plain":
                return RpcWriters::writePlainText;
            case "application/json":
                return RpcWriters::writeJson;
            case "text/html":
                return RpcWriters::writeHtml;
            default:
                return RpcWriters::writeHtml;
        }
    }

    private final Log log = LogFactory.getLog(RpcHandler.class);
    /**
     * Passed to every invocation. Additions are synchronized on the list itself.
     */
    private final List<Decorator> decorators;
    /**
     * Becomes the parent of each request's context in handle.
     */
    private ServiceContext rootContext = null;
    private RouteTable routeTable = null;
    /**
     * Stays null until setParallelism runs. handle hands it straight to supplyAsync.
     */
    private ExecutorService executor;

    /**
     * Constructs the RpcHandler instance.
     */
    public RpcHandler() {
        this.decorators = new ArrayList<>();
        this.executor = null;
    }

    /**
     * Set executor parallelism. E.g. the server's max concurrent connections.
     * <p>
     * A parallelism value of zero will set to default level of
     * <code>Runtime.getRuntime().availableProcessors() * 5</code>
     *
     * @param parallelism
     *            number of concurrent threads maintained by executor.
     *
     * @return this instance.
     */
    public RpcHandler setParallelism(int parallelism) {
        // Negative values are rejected. Zero means "use the default" rather than "no threads".
        Validators.greaterThanOrEqual(parallelism, "parallelism", 0);

        // The executor can be created only once. A second call throws IllegalStateException, even
        // with the same value.
        if (this.executor == null) {
            if (parallelism == 0) {
                // For example, 8 available processors give a parallelism of 40.
                parallelism = Runtime.getRuntime().availableProcessors() * 5;
            }

            this.executor = Executors.newWorkStealingPool(parallelism);

            return this;
        }

        throw new IllegalStateException("parallelism has been set");
    }

    /**
     * Set the root context.
     *
     * @param ctx
     *            the service context.
     *
     * @return this instance.
     */
    public RpcHandler setRootContext(ServiceContext ctx) {
        this.rootContext = ctx;

        return this;
    }

    /**
     * Sets route table. The new table will added after the built-in routes.
     *
     * @param routeTable
     *            a table of routes.
     *
     * @return this instance.
     */
    public RpcHandler setRouteTable(RouteTable routeTable) {
        // Each call builds a new table, so routes from an earlier call are dropped. The three
        // built-in "/!..." routes, all on SystemService and GET only, are always added first.
        this.routeTable = new RouteTable();
        this.routeTable.add(new Route(null, "system-info", "/!system-info", SystemService.class.getName(),
                "info", RequestMethod.GET, null));
        this.routeTable.add(new Route(null, "threads", "/!threads", SystemService.class.getName(),
                "threads", RequestMethod.GET, null));
        this.routeTable.add(new Route(null, "exception", "/!exception", SystemService.class.getName(),
                "exception", RequestMethod.GET, null));

        // The caller's routes are appended after the built-ins.
        this.routeTable.addAll(Validators.notNull(routeTable, "routeTable"));

        return this;
    }

    /**
     * Adds a {@link Decorator} before all routes.
     *
     * @param decorator
     *            the decorator.
     *
     * @return this instance.
     */
    public RpcHandler pushDecorator(Decorator decorator) {
        Validators.notNull(decorator, "decorator");

        // Locks the list so that concurrent pushes cannot corrupt it.
        synchronized (this.decorators) {
            this.decorators.add(decorator);
        }

        return this;
    }

    /**
     * Serves the specified request and writes result to specified response.
     *
     * @param request
     *            the rpc request.
     * @param response
     *            the rpc response.
     * @param ctx
     *            the service context.
     *
     * @return if the request has matched a route. A route represents a module
     *         | module-method. The \"completed\" status means if the invocation
     *         is performed and writing back complete.
     *
     * @throws NoMatchedRouteException
     *             if cannot found any matched route or other siblings.
     * @throws ImportModuleException
     *             if cannot import the specified module.
     */
    public CompletableFuture<Void> handle(RpcRequest request, RpcResponse response, ServiceContext ctx)
            throws NoMatchedRouteException, ImportModuleException {
        Validators.notNull(request, "request");
        Validators.notNull(response, "response");
        Validators.notNull(ctx, "ctx");

        // Null means the request cannot be routed: an unknown method, a blank path, a trailing "/"
        // or no table match.
        final RouteTable.MatchResult mr = matchResult(request);

        if (mr != null) {
            if (log.isDebugEnabled()) {
                log.debug("matched route for: " + request + " ==> " + mr.getRoute());
            }

            final String className = mr.getRoute().getModuleClassName();
            final String methodName = mr.getRoute().getModuleMethodName();

            // importModule returns null for an unknown class, and importMethod then returns null.
            // Both failures end in the ImportModuleException below.
            final Class<?> moduleClass = importModule(className);
            final Method moduleMethod = importMethod(moduleClass, methodName);

            if (moduleMethod != null) {
                final String accept = request.getAccept();

                // Each request context gets the shared root as its parent. The matched route is
                // stored under ROUTE so that module code can read it from the context.
                ctx.setParent(this.rootContext);
                ctx.put(ROUTE, mr.getRoute());

                final Object moduleBean;

                try {
                    // A new module instance is made for every request, so instance fields never
                    // carry over between requests. The class needs an accessible no-argument
                    // constructor.
                    moduleBean = moduleClass.newInstance();
                } catch (final ReflectiveOperationException ex) {
                    throw new ImportModuleException(className, methodName, ex);
                }

                // Modules that implement DbContext get the session factory of the request's
                // context before they run.
                if (moduleBean instanceof DbContext) {
                    ((DbContext) moduleBean).setSessionFactory(ctx.getSessionFactory());
                }

                // Binding runs on the calling thread, before the async step. Form or raw bodies
                // are therefore read before handle returns, and a conversion error is thrown from
                // handle itself.
                final BoundParamCollection params = bindParams(moduleMethod, mr.getRouteData(), request, ctx);

                /* concurrently execute the module method */
                return CompletableFuture
                        .supplyAsync(() -> invoke(moduleBean, moduleMethod, params, ctx), this.executor)

                        /* once invoked, write the result "concurrently" */
                        .whenComplete((result, ex) -> {
                            // Runs once the invocation finishes. Any write failure is only logged.
                            // If the invocation failed, the returned future still completes
                            // exceptionally after the error has been written, because whenComplete
                            // passes the original outcome through.
                            try {
                                if (ex == null) {
                                    writeResult(result, response, accept);
                                } else {
                                    writeException(ex, response);
                                }
                            } catch (final Exception ex1) {
                                log.fatal("cannot write data to response", ex1);
                            }
                        })

                        /* return as "done" simply. */
                        .thenAccept(StreamUtils::emptyConsumer);
            }

            // Reached when no public method of the module has the route's method name.
            log.warn("cannot import " + className + "." + methodName);

            throw new ImportModuleException(className, methodName);
        }

        log.warn("no matched route for " + request);

        // Reached when matchResult found nothing, including for unroutable paths such as "/".
        throw new NoMatchedRouteException(request.toString());
    }

    /**
     * File results are written by their own writers whatever the Accept header says. All other
     * results go through content negotiation.
     */
    private void writeResult(Object result, RpcResponse response, String accept) throws IOException {
        final RpcWriter writer;

        if (result instanceof FileObjectContent) {
            writer = RpcWriters::writeFileObjectContent;
        } else if (result instanceof TempFileObject) {
            writer = RpcWriters::writeTempFileObject;
        } else {
            writer = getWriterByAccept(accept);
        }

        writer.write(result, response);
    }

    private void writeException(Throwable ex, RpcResponse response) throws IOException {
        // Walks down the cause chain to the first ServiceException. This peels off wrappers such
        // as the CompletionException the future adds. If the chain has no ServiceException, the
        // loop stops at the root cause.
        while (!(ex instanceof ServiceException) && (ex.getCause() != null)) {
            ex = ex.getCause();
        }

        // Not-found and not-accessible failures get their own 404 and 403 responses. They are
        // tested before the general ServiceException branch.
        if (ex instanceof ServiceNotFoundException) {
            log.error("cannot execute method", ex);

            response.notFound();
        } else if (ex instanceof ServiceNotAccessibleException) {
            log.error("cannot access method", ex);

            response.accessDenied();
        } else if (ex instanceof ServiceException) {
            log.error("cannot execute method", ex);

            response.exception(ex);
        } else {
            log.error("cannot execute module", ex);

            response.exception(ex);
        }
    }

    private RouteTable.MatchResult matchResult(RpcRequest request) {
        // No route matches the root, a blank path or a path ending in "/".
        if (request.getMethod() != RequestMethod.UNKNOWN && !StringUtils.isBlank(request.getPath())
                && !request.getPath().endsWith("/")) {
            // find may also return null; handle treats that as no match.
            return this.routeTable.find(request.getPath(), request.getMethod());
        }

        return null;
    }

    /**
     * Reports a failed class load as null instead of throwing, so handle can raise a single
     * ImportModuleException for both kinds of failure.
     */
    private Class<?> importModule(String className) {
        try {
            return Class.forName(className);
        } catch (final ClassNotFoundException ex) {
            log.error("cannot import module \"" + className + "\".", ex);

            return null;
        }
    }

    private Method importMethod(Class<?> moduleClass, String moduleMethodName) {
        Method ret = null;

        if (moduleClass != null) {
            // The name is trimmed and compared case-insensitively against the public methods,
            // including inherited ones. The first match wins, so among overloads or names that
            // differ only in case, the choice depends on the order getMethods returns.
            moduleMethodName = Validators.notBlank(moduleMethodName, "moduleMethodName").trim();

            // try to find the specified method
            for (final Method method : moduleClass.getMethods()) {
                if (moduleMethodName.equalsIgnoreCase(method.getName())) {
                    ret = method;

                    break;
                }
            }
        }

        return ret;
    }

    private BoundParamCollection bindParams(Method moduleMethod, RouteData routeData, RpcRequest request,
            ServiceContext ctx) {
        BoundParamCollection ret;

        // extract arguments
        final Class<?>[] paramTypes = moduleMethod.getParameterTypes();
        final Annotation[][] annotations = moduleMethod.getParameterAnnotations();
        // A RawContent annotation on the method switches from form binding to raw-body binding.
        final RawContent rc = moduleMethod.getAnnotation(RawContent.class);

        // build arguments for invocation
        if (rc == null) {
            // normal case, use the form-parameter style, which is also
            // compatible with http-form-parameters
            ret = bindFormParams(routeData, paramTypes, annotations, request, ctx);
        } else {
            // very special case for sending or receiving raw content
            ret = bindRawParams(routeData, paramTypes, annotations, request, ctx);
        }

        return ret;
    }

    private BoundParamCollection bindFormParams(RouteData routeData, Class<?>[] paramTypes, Annotation[][] annotations,
            RpcRequest request, ServiceContext sctx) {
        // @formatter:off
        Validators.notNull(routeData, "routeData");
        Validators.notNull(paramTypes, "paramTypes");
        Validators.notNull(annotations, "annotations");
        Validators.notNull(request, "request");
        Validators.notNull(sctx, "ctx");
        // @formatter:on

        final BoundParamCollection params = new BoundParamCollection();
        // Query-string and form-body parameters are merged into one case-insensitive map.
        final Map<String, String> formData = getFormData(routeData, request);

        // bind arguments
        for (int i = 0; i < paramTypes.length; i++) {
            final Class<?> paramType = paramTypes[i];

            // The test is true for ServiceContext and any supertype of it. A parameter declared as
            // Object therefore receives the service context.
            if (paramType.isAssignableFrom(ServiceContext.class)) {
                params.put("__sctx__", sctx);
            } else if (paramType.isAssignableFrom(ContentRange.class)) {
                params.put("__range__", request.getContentRange());
            } else {
                // Every other parameter is keyed by its annotated name, or by "__i__" when it is
                // not bindable. Its value is converted to the parameter's type.
                final Pair<String, Object> nv = bindParam(i, paramTypes[i], ParamAnnotation.of(annotations[i]),
                        routeData, formData);

                params.put(nv.getKey(), nv.getValue());
            }
        }

        return params;
    }

    private BoundParamCollection bindRawParams(RouteData routeData, Class<?>[] paramTypes, Annotation[][] annotations,
            RpcRequest request, ServiceContext sctx) {
        // @formatter:off
        Validators.notNull(routeData, "routeData");
        Validators.notNull(paramTypes, "paramTypes");
        Validators.notNull(annotations, "annotations");
        Validators.notNull(request, "request");
        Validators.notNull(sctx, "ctx");
        // @formatter:on

        byte[] bytes;

        try {
            // The whole body is read into memory. A read failure gives an empty array rather than
            // an error.
            bytes = MiscUtils.read(request.getInputStream());
        } catch (final IOException ex) {
            if (log.isWarnEnabled()) {
                log.warn("cannot read bytes from input stream");
            }

            bytes = new byte[0];
        }

        /*
         * if there are more than 1 byte[] argument, only the first byte[] one
         * can be bound.
         */
        final BoundParamCollection params = new BoundParamCollection();

        // Only the first exact byte[] parameter receives the body. Any later byte[] parameter goes
        // through bindParam as Base64 text.
        boolean bound = false;

        for (int i = 0; i < paramTypes.length; i++) {
            final Class<?> paramType = paramTypes[i];

            if (paramType.isAssignableFrom(ServiceContext.class)) {
                params.put("__sctx__", sctx);
            } else if (paramType.isAssignableFrom(ContentRange.class)) {
                params.put("__range__", request.getContentRange());
            } else if (paramType.equals(byte[].class) && !bound) {
                bound = true;

                // The raw body is keyed by position, e.g. "__2__" for the third parameter.
                params.put("__" + i + "__", bytes);
            } else {
                // An empty form map is used, so named parameters in raw mode can only come from
                // route data.
                final Pair<String, Object> nv = bindParam(i, paramTypes[i], ParamAnnotation.of(annotations[i]),
                        routeData, Collections.emptyMap());

                params.put(nv.getKey(), nv.getValue());
            }
        }

        return params;
    }

    private Pair<String, Object> bindParam(int i, Class<?> paramType, ParamAnnotation aa, RouteData routeData,
            Map<String, String> postFormData) {
        // @formatter:off
        Validators.validIndex(i, "i");
        Validators.notNull(paramType, "paramType");
        Validators.notNull(aa, "aa");
        Validators.notNull(routeData, "routeData");
        Validators.notNull(postFormData, "postFormData");
        // @formatter:on

        final String aname;
        final String avalue;

        // A parameter that is not bindable converts from the empty string. An int gets 0, an
        // Integer gets null and a String gets "".
        if (aa.isBindable()) {
            // use the specified to extract value
            aname = aa.getName();
            avalue = getParamValue(aa, routeData, postFormData);
        } else {
            // do not use "name" even it is not empty
            aname = "__" + i + "__";
            avalue = "";
        }

        return Pair.of(aname, convertParamValue(paramType, avalue));
    }

    private String getParamValue(ParamAnnotation aa, RouteData routeData, Map<String, String> postFormData) {
        Validators.notNull(aa, "aa");
        Validators.notNull(routeData, "routeData");
        Validators.notNull(postFormData, "postFormData");

        // Route data wins over query and form data for the same name. The form map is only
        // consulted when the route has no value.
        String value = routeData.get(aa.getName(), null);

        if (value == null) {
            value = postFormData.get(aa.getName());
        }

        if (value == null) {
            // A missing value becomes "", which the converters treat as absent.
            value = "";
        }

        // Values are trimmed unless the annotation marks them as text.
        if (!aa.isText()) {
            value = StringUtils.trimToEmpty(value);
        }

        return value;
    }

    private Map<String, String> getFormData(RouteData routeData, RpcRequest request) {
        // @formatter:off
        Validators.notNull(routeData, "routeData");
        Validators.notNull(request, "request");
        // @formatter:on

        final Map<String, String> postFormData = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        try {
            postFormData.putAll(HttpUtils.decodeFormEncoded(request.getQueryString()));
        } catch (final IOException ex) {
            if (log.isWarnEnabled()) {
                log.warn("cannot read parameters from URL", ex);
            }
        }

        // The route's declared HTTP method decides whether the body is read, not the method of the
        // incoming request.
        switch (routeData.getRoute().getHttpMethod()) {
            case PUT:
            case POST:
                // Only url-encoded bodies are parsed. Other body types add nothing to the map.
                if (StringUtils.startsWithIgnoreCase(request.getContentType(),
                        "application/x-www-form-urlencoded")) {
                    // read parameter string from body
                    try {
                        // A failure to read or decode the body is only logged. The query
                        // parameters gathered so far are kept.
                        postFormData.putAll(HttpUtils.decodeFormEncoded(request.getBody()));
                    } catch (final IOException ex) {
                        if (log.isWarnEnabled()) {
                            log.warn("cannot read parameters from input stream", ex);
                        }
                    }
                }
                break;
            default:
                break;
        }

        return postFormData;
    }

    /**
     * Turns one string into the parameter's type. Primitive numbers fall back to 0, because
     * NumberUtils returns 0 when parsing fails. Wrapper types give null only for "", and 0 for
     * other unparseable text. A char takes the first character, or 0 when empty. For booleans,
     * BooleanUtils accepts words such as "true" or "yes"; a primitive boolean is false otherwise,
     * and a Boolean is null for unrecognised text.
     */
    private Object convertParamValue(Class<?> paramType, String paramValue) {
        // @formatter:off
        Validators.notNull(paramType, "paramType");
        Validators.notNull(paramValue, "paramValue");
        // @formatter:on

        if (paramType.equals(Integer.TYPE)) {
            // int
            return NumberUtils.toInt(MiscUtils.removeNonDigit(paramValue));
        } else if (paramType.equals(Long.TYPE)) {
            // long
            return NumberUtils.toLong(MiscUtils.removeNonDigit(paramValue));
        } else if (paramType.equals(Byte.TYPE)) {
            // byte
            return NumberUtils.toByte(MiscUtils.removeNonDigit(paramValue));
        } else if (paramType.equals(Short.TYPE)) {
            // short
            return NumberUtils.toShort(MiscUtils.removeNonDigit(paramValue));
        } else if (paramType.equals(Float.TYPE)) {
            // float
            return NumberUtils.toFloat(MiscUtils.removeNonDigit(paramValue));
        } else if (paramType.equals(Double.TYPE)) {
            // double
            return NumberUtils.toDouble(MiscUtils.removeNonDigit(paramValue));
        } else if (paramType.equals(Character.TYPE)) {
            // char
            return CharUtils.toChar(paramValue, (char) 0);
        } else if (paramType.equals(Boolean.TYPE)) {
            // boolean
            return BooleanUtils.toBoolean(paramValue);
        } else if (paramType.equals(Integer.class)) {
            // Integer
            return paramValue.isEmpty() ? null : NumberUtils.toInt(MiscUtils.removeNonDigit(paramValue));
        } else if (paramType.equals(Long.class)) {
            // Long
            return paramValue.isEmpty() ? null : NumberUtils.toLong(MiscUtils.removeNonDigit(paramValue));
        } else if (paramType.equals(Byte.class)) {
            // Byte
            return paramValue.isEmpty() ? null : NumberUtils.toByte(MiscUtils.removeNonDigit(paramValue));
        } else if (paramType.equals(Short.class)) {
            // Short
            return paramValue.isEmpty() ? null : NumberUtils.toShort(MiscUtils.removeNonDigit(paramValue));
        } else if (paramType.equals(Float.class)) {
            // Float
            return paramValue.isEmpty() ? null : NumberUtils.toFloat(MiscUtils.removeNonDigit(paramValue));
        } else if (paramType.equals(Double.class)) {
            // Double
            return paramValue.isEmpty() ? null : NumberUtils.toDouble(MiscUtils.removeNonDigit(paramValue));
        } else if (paramType.equals(Character.class)) {
            // Character
            return paramValue.isEmpty() ? null : CharUtils.toCharacterObject(paramValue);
        } else if (paramType.equals(Boolean.class)) {
            // Boolean
            return paramValue.isEmpty() ? null : BooleanUtils.toBooleanObject(paramValue);
        } else if (paramType.equals(String.class)) {
            // String
            return paramValue;
        } else if (paramType.equals(BigDecimal.class)) {
            // BigDecimal
            try {
                // BigDecimal and BigInteger parse the value unchanged and give null when it is
                // malformed.
                return paramValue.isEmpty() ? null : new BigDecimal(paramValue);
            } catch (final NumberFormatException ex) {
                return null;
            }
        } else if (paramType.equals(BigInteger.class)) {
            // BigInteger
            try {
                return paramValue.isEmpty() ? null : new BigInteger(paramValue);
            } catch (final NumberFormatException ex) {
                return null;
            }
        } else if (paramType.equals(Date.class)) {
            // Date
            return paramValue.isEmpty() ? null : Converter.parseDate(paramValue);
        } else if (ValueEnum.class.isAssignableFrom(paramType) && paramType.isEnum()) {
            // ValueEnum
            final String ves = MiscUtils.removeNonDigit(paramValue);

            // Enums that implement ValueEnum are looked up by their numeric value. A value with
            // nothing left after filtering gives null.
            return StringUtils.isBlank(ves) ? null
                    : Converter.toValueEnum(paramType.getEnumConstants(), NumberUtils.toInt(ves));
        } else if (paramType.equals(byte[].class)) {
            // raw
            try {
                // byte[] parameters expect Base64 text. "" decodes to an empty array, and
                // malformed input gives null.
                return Base64.getDecoder().decode(paramValue);
            } catch (final IllegalArgumentException ex) {
                return null;
            }
        } else if (paramType.isArray()) {
            // declared as an array, value is constructed like "ele-1,ele-2,ele-3".
            final Class<?> eleType = paramType.getComponentType();

            // Elements are split on commas and converted one by one into an array of the
            // component type, so "1,2,3" yields three elements. An empty value still yields one
            // element, converted from "".
            final Object[] values = Stream.of(paramValue.split(",")).map(es -> {
                return convertParamValue(eleType, es);
            }).toArray(Object[]::new);
            // A typed array is built because an Object[] cannot be passed where, for example, an
            // int[] is declared. Array.set unboxes each element into primitive slots.
            final Object ret = Array.newInstance(eleType, values.length);
            for (int j = 0; j < values.length; j++) {
                Array.set(ret, j, values[j]);
            }
            return ret;
        } else {
            // Any other type, such as a List, throws here. Because binding happens inside handle,
            // the error reaches handle's caller directly.
            throw new IllegalArgumentException("invalid argument paramType: " + paramType);
        }
    }

    /**
     * Any failure other than a ServiceException is wrapped in one. writeException then stops at
     * that wrapper and answers with a general exception response.
     */
    private Object invoke(Object module, Method method, BoundParamCollection params, ServiceContext ctx) {
        try {
            return new BasicInvocation(module, method, params, this.decorators, ctx).execute();
        } catch (final ServiceException ex) {
            throw ex;
        } catch (final Throwable ex) {
            throw new ServiceException(ex);
        }
    }
}
