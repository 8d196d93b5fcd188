/*
 * Stores the authentication token in an encrypted cookie over Netty HTTP. readCookie parses the
 * Cookie header, decrypts the named cookie and rebuilds a token, falling back to a guest token.
 * writeCookie works out an expiry in minutes, stamps it into the token, encrypts the serialized
 * token and adds one Set-Cookie header. Both need the context to be a ChannelServiceContextImpl,
 * since they reach the raw request and response through it.
 */
package org.xx.armory.web.netty;

import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.DefaultCookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;
import io.netty.handler.codec.http.cookie.ServerCookieEncoder;
import io.netty.util.AsciiString;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.services.Decorator;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.impl.CookieAuthenticationDecorator;

/**
 * Decorator implementation with cookie based save/load implementations.
 */
public final class ChannelCookieAuthenticationDecorator extends CookieAuthenticationDecorator implements Decorator {
    private static final AsciiString COOKIE     = AsciiString.of("Cookie");
    private static final AsciiString SET_COOKIE = AsciiString.of("Set-Cookie");

    /**
     * Null is rejected first; any other ServiceContext type fails here with a ClassCastException.
     */
    private ChannelServiceContextImpl castServiceContext(final ServiceContext ctx) {
        Validators.notNull(ctx, "ctx");
        return (ChannelServiceContextImpl) ctx;
    }

    @Override
    protected final AuthenticationToken readCookie(final ServiceContext ctx) {
        // A missing header reads as "", which takes the guest branch below.
        final String cookieString = this.castServiceContext(ctx).getRequest().headers().get(COOKIE, "");
        if (!cookieString.isEmpty()) {
            // The cookie name is matched case-insensitively, and findAny keeps just one match when
            // the name repeats.
            return ServerCookieDecoder.STRICT.decode(cookieString.trim()).stream().filter(Objects::nonNull)
                    .filter(cookie -> COOKIE_NAME.equalsIgnoreCase(cookie.name())).findAny()
                    .map(cookie -> {
                        final String originalValue = cookie.value();
                        final String readValue = !StringUtils.isBlank(originalValue)
                                ? this.getCrypto().decrypt(originalValue.trim())
                                : "";
                        if (this.log.isDebugEnabled()) {
                            this.log.debug("read cookie: " + readValue);
                        }
                        // Returning null makes Optional.map empty, so an empty decrypted value
                        // also ends in the guest token.
                        return !StringUtils.isEmpty(readValue) ? this.token(readValue, false) : null;
                    }).orElse(AuthenticationToken.guest());
        }
        else {
            if (this.log.isDebugEnabled()) {
                this.log.debug("no cookie");
            }
            return AuthenticationToken.guest();
        }
    }

    @Override
    protected final void writeCookie(final ServiceContext ctx, final AuthenticationToken token) {
        Validators.notNull(ctx, "ctx");
        Validators.notNull(token, "token");

        //設定持續時間 (分鐘)、目前的持續時間最長 (一年)
        int expires;
        // Persistent tokens always get one year; otherwise the configured minutes are clamped: 0
        // or less uses the default, and more than a year is cut down to a year.
        if (token.isPersist()) {
            expires = MINUTES_PER_ONE_YEAR;
        }
        else {
            expires = this.expires <= 0
                    ? DEFAULT_EXPIRES_MINUTES
                    : this.expires > MINUTES_PER_ONE_YEAR
                    ? MINUTES_PER_ONE_YEAR
                    : this.expires;
        }
        if (!token.isGuest()) {
            // The expiry is stored in epoch seconds; with expires = 30 it is now plus 1800
            // seconds.
            token.put(EXPIRIED_DATE, String.valueOf(DateUtils.addMinutes(new Date(), expires).getTime() / MILLISECONDS_PER_SECOND));
        }
        else {
            token.remove(EXPIRIED_DATE);
        }

        //set cookie
        final Cookie cookie = new DefaultCookie(COOKIE_NAME, "");
        // A guest token with no entries sends an empty cookie with Max-Age 0, which tells the
        // browser to drop it.
        if (token.isGuest() && token.isEmpty()) {
            cookie.setMaxAge(0L);
            if (this.log.isDebugEnabled()) {
                this.log.debug("delete cookie if exists");
            }
        }
        else {
            final String value = this.str(token);
            if (this.log.isDebugEnabled()) {
                this.log.debug("write cookie: " + value);
            }
            cookie.setValue(this.getCrypto().encrypt(value));
            if (token.isPersist()) {
                // The minutes are turned into seconds in long arithmetic, e.g. 525600 minutes
                // gives 31536000 seconds.
                cookie.setMaxAge(expires * 60L);
            }
            else {
                // Long.MIN_VALUE is Netty's "undefined" max age, so no Max-Age is written and the
                // cookie lasts only for the browser session.
                cookie.setMaxAge(Long.MIN_VALUE);
            }
        }

        if (!StringUtils.isBlank(this.domain)) {
            cookie.setDomain(this.domain);
        }
        // Only a null or empty path falls back to DEFAULT_PATH; a path of only spaces trims down
        // to "".
        final String path = this.path != null && !this.path.isEmpty() ? this.path.trim() : DEFAULT_PATH;
        cookie.setPath(path);
        final String cookieString = ServerCookieEncoder.STRICT.encode(cookie);
        this.castServiceContext(ctx).getResponse().headers().add(SET_COOKIE, cookieString);
    }
}
