/*
 * Restores an authentication token from a delimited key/value string before a service call and
 * writes it back afterwards. execute() asks the subclass's readCookie for the token, stores it in
 * the context, runs the rest of the chain, then passes the context's current token to writeCookie.
 * The static token() and str() methods convert between the token and the string form. In that form
 * keys and values alternate, each followed by '|', and '|' and '\' are escaped by a preceding '\'.
 */
package org.xx.armory.services.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.security.AuthenticationCrypto;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.security.impl.DefaultAuthenticationCrypto;
import org.xx.armory.services.Decorator;
import org.xx.armory.services.Invocation;
import org.xx.armory.services.ServiceContext;

/**
 * <p>
 * 这个类是从Cookie从获得身份认证信息的Decorator(拦截器)。
 * </p>
 * <p>
 * 这个类会负责将身份认证访问令牌从一个格式化的串中解析回来，并将其设置到当前的上下文中。
 * </p>
 * <p>
 * 串加密解密的方法在{@link org.xx.armory.security.AuthenticationCrypto}中定义。
 * 缺省的实现由 {@link #getCrypto()} 提供。
 * </p>
 * <p>
 * 生成的串使用了一个简单的Key-Value的配对对象的拼接方式。
 * </p>
 * <p>
 * 这个类其实是提供了一个读取和写入cookie的基本框架。至于cookie的读写和加密，那是由继承类进行完成的。
 * </p>
 *
 * @see AuthenticationToken
 */
public abstract class CookieAuthenticationDecorator implements Decorator {
    protected Log log = LogFactory.getLog(CookieAuthenticationDecorator.class);

    protected static final int MILLISECONDS_PER_SECOND = 1000;
    protected static final int SECONDS_PER_MINUTE = 60;
    /**
     * 24 × 60 × 365 = 525600 minutes; leap days are not counted.
     */
    protected static final int MINUTES_PER_ONE_YEAR = 24 * 60 * 365;                   // 1年的分钟数

    protected static final String COOKIE_NAME = "__auth__";

    /**
     * 特殊字段的key。
     * 目前在这里涉及到的是UserId，ExpiredDate这两个字段。
     * 其它的字段作为附加信息直接进行读写。
     */
    private static final String USER_ID = "uid";
    /**
     * The expiry is stored as whole seconds since the epoch, both in the string and in the token
     * map. token() multiplies by MILLISECONDS_PER_SECOND to build a Date and divides back when
     * storing it.
     */
    public static final String EXPIRIED_DATE = "edate";
    /**
     * Written as "persist|1|" for a persistent token, so the flag survives the round trip.
     */
    private static final String PERSIST = "persist";
    private static final char SPLITTER_CHAR = '|';                  // 键值配对之间的分隔符。
    private static final char ESCAPE_CHAR = '\\';                 // 转义字符，当需要在字符串中包括分隔符的时候，需要使用转义字符。

    protected static final int DEFAULT_EXPIRES_MINUTES = 30;                   // cookie的有效分钟数。
    protected static final String DEFAULT_PATH = "/";                       // Cookie的可用路径。这个路径控制了这个Cookie在客户端生效的地址。

    protected String domain;
    protected String path;
    protected int expires;                                          // cookie的有效期。

    /**
     * 提供一个缺省的加密解密的工具。
     *
     * @return 加解密的工具。
     */
    protected static final AuthenticationCrypto getCrypto() {
        return new DefaultAuthenticationCrypto();
    }

    public final String getDomain() {
        return domain;
    }

    public final void setDomain(String domain) {
        this.domain = domain;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        // 路径设置增加了一个缺省处理。如果设置一个空的字符串或者路径，系统将按照缺省值进行。
        path = StringUtils.trimToEmpty(path);                               // 确保没有回车等干扰字符
        // Examples: null or "  " becomes "/", "api" becomes "/api", and "/api" is kept as is.
        if (StringUtils.isBlank(path)) this.path = DEFAULT_PATH;            // 如果path为空，那么自动设置缺省值。
        else if (!path.startsWith(DEFAULT_PATH)) this.path = DEFAULT_PATH + path;            // 这里支持路径省略开始的"/"字符。对于没有输入"/"字符的，进行自动补齐。
        else this.path = path;
    }

    public final int getExpires() {
        return expires;
    }

    public final void setExpires(int expires) {
        this.expires = expires;
    }

    /**
     * 根据字符串内容，转换出访问令牌。
     * <p>
     * 由于只做cookie字符串的解析，所以这个方法不依赖于任何的外部环境，所以设计成为了静态方法。
     *
     * @param s       字符串对象。
     * @param persist 访问令牌是否持久化。串中带有持久化标志时总是持久化。
     * @return 解析好的访问令牌。
     */
    public static AuthenticationToken token(String s, boolean persist) {
        Map<String, String> accessories = new HashMap<>();

        StringBuilder buf = new StringBuilder();

        boolean isKey = true;                                               // 是否正在解析key的部分。key从buf中读取。
        boolean escape = false;                                             // 转义字符应该是在字符串中遇到一次就转义一次。转义字符本身可以用转义字符实现转义的功能。
        String userId = "";                                                 // 访问令牌中代表着用户标识的字段。
        Date expiredDate = null;
        String key = "", value = "";                                        // 临时记录解析中间结果的字段。

        // A null string parses like an empty one and yields a guest token.
        int i = 0, l = (s == null) ? 0 : s.length();
        while (i < l) {
            char ch = s.charAt(i++);

            if (ch == SPLITTER_CHAR) {                        // 遇到 '|'字符这个串需要截断
                if (!escape) {
                    // A splitter that is not escaped ends the current field: the first field of
                    // each pair is the key, the second the value. Text after the last unescaped
                    // splitter is never flushed, so every field must end with '|'.
                    if (isKey) key = buf.toString();
                    else {
                        value = buf.toString();

                        // 根据key的类型不同，将键值配对分别进行处理。
                        if (USER_ID.equals(key)) userId = value.trim();
                        else if (EXPIRIED_DATE.equals(key)) expiredDate = new Date(NumberUtils.toLong(value, 0L) * MILLISECONDS_PER_SECOND);           // 数字转换出的日期增加了一个缺省值设置。这样就能防备一些异常的登录信息。
                        else if (PERSIST.equals(key)) persist = persist || "1".equals(value);
                        else accessories.put(key.trim(), value);
                    }

                    isKey = !isKey;                 // 一组Key-Value配对的时候，返回查找Key。否则就是在查找下一个Key。
                    buf.setLength(0);

                    continue;                         // 进入下一个字符的处理。
                } else escape = false;
            } else if (ch == ESCAPE_CHAR) {
                // Trace of "a\|b|x|": the backslash sets escape, so the next '|' is appended as
                // text and the key becomes "a|b". The following unescaped '|' closes the key, and
                // "x" becomes its value.
                if (!escape) {
                    escape = true;
                    continue;                       // 进入下一个字符的处理。
                } else escape = false;
            }
            buf.append(ch);
        }

        AuthenticationToken ret;
        // Without a user id, or with a missing or past expiry, the result is a guest; the extra
        // pairs are still copied onto it below.
        if (userId.isEmpty() || (expiredDate == null) || expiredDate.before(new Date())) ret = AuthenticationToken.guest();
        else {
            ret = new AuthenticationToken(userId, persist);
            if (expiredDate != null) ret.put(EXPIRIED_DATE, String.valueOf(expiredDate.getTime() / MILLISECONDS_PER_SECOND));               // 将失效时间存储到访问令牌中。
        }
        ret.putAll(accessories);

        return ret;
    }

    /**
     * 将访问令牌转换成字符串。
     * <p>
     * 由于只做字符串的生成，所以这个方法不依赖于任何的外部环境，所以设计成为了静态方法。
     *
     * @param token 访问令牌。
     * @return 转换后的字符串，如果令牌为null则返回空字符串。
     */

    public static String str(AuthenticationToken token) {
        if (token == null) return "";

        StringBuilder buf = new StringBuilder();

        // 加入用户标识和令牌有效期。
        if (!token.isGuest()) {
            buf.append(USER_ID);
            buf.append(SPLITTER_CHAR);
            buf.append(escape(token.getUserId()));
            buf.append(SPLITTER_CHAR);

            // Long.parseLong throws NumberFormatException if the stored expiry is not a number; a
            // missing one yields -1 and no edate pair is written.
            long expiredDate = Long.parseLong(token.get(EXPIRIED_DATE, "-1"));    // 此处使用-1，可以规避默认0值的判断。
            if (expiredDate >= 0) {
                buf.append(EXPIRIED_DATE);
                buf.append(SPLITTER_CHAR);
                buf.append(expiredDate);
                buf.append(SPLITTER_CHAR);
            }
            if (token.isPersist()) {
                buf.append(PERSIST);
                buf.append(SPLITTER_CHAR);
                buf.append('1');
                buf.append(SPLITTER_CHAR);
            }
        }

        // 加入其他的信息。
        for (Map.Entry<String, String> entry : token.entrySet()) {
            // Skipped here because the expiry is written above for non-guest tokens; a guest's
            // string therefore carries no edate pair.
            if (EXPIRIED_DATE.equals(entry.getKey())) continue;
            buf.append(escape(entry.getKey()));
            buf.append(SPLITTER_CHAR);
            buf.append(escape(entry.getValue()));
            buf.append(SPLITTER_CHAR);
        }

        return buf.toString();
    }

    /**
     * 把输入的字符串做转义处理。
     *
     * @param s 字符串对象。
     * @return 转义后的字符串。
     */
    private static String escape(String s) {
        if (s == null) return "";

        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);

            // Example: "a|b" becomes "a\|b" and a lone backslash becomes two, which token() reads
            // back as the original text.
            if ((ch == SPLITTER_CHAR) || (ch == ESCAPE_CHAR)) buf.append(ESCAPE_CHAR);
            buf.append(ch);
        }

        return buf.toString();
    }

    @Override
    public final Object execute(Invocation invocation) throws Throwable {
        Validators.notNull(invocation, "invocation");

        ServiceContext ctx = invocation.getContext();
        // The token is set before the chain continues, so later decorators such as permission
        // checks, and the bean itself, see it.
        invocation.getContext().setToken(readCookie(ctx));     // 获取上下文，得到用户身份信息。并将用户信息记录到上下文中！
        Object ret = invocation.execute();
        // The token is read back from the context, so one replaced during the call is what gets
        // written; if the call throws, writeCookie is not reached.
        writeCookie(ctx, ctx.getToken());

        return ret;
    }

    /**
     * 这个方法用来从请求的Cookie中读取信息，生成一个认证令牌对象并且返回。
     *
     * @param ctx 当前请求的上下文对象。
     * @return 解析并且验证过的身份认证访问令牌。
     */
    protected abstract AuthenticationToken readCookie(ServiceContext ctx);

    /**
     * 这个方法使用给出的身份认证访问令牌，生成一个合适的Cookie。
     *
     * @param ctx       当前请求的上下文对象。
     * @param authToken 身份认证访问令牌。
     */
    protected abstract void writeCookie(ServiceContext ctx, AuthenticationToken authToken);
}
