/*
 * Stores the authentication token in a single browser cookie, reading it from the servlet request
 * and writing it back to the servlet response. On read, a cookie whose name matches COOKIE_NAME is
 * decrypted into a token; without one, the guest token is used. On write, the expiry is set and
 * the token is encrypted into the cookie value; an empty guest token instead produces a deleting
 * cookie. Both methods require the context to be a ServletServiceContextImpl. Configuration fields
 * and the crypto come from the base class.
 */
package org.xx.armory.web;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.xx.armory.commons.MiscUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.security.AuthenticationToken;
import org.xx.armory.services.Decorator;
import org.xx.armory.services.ServiceContext;
import org.xx.armory.services.impl.CookieAuthenticationDecorator;

public final class ServletCookieAuthenticationDecorator extends CookieAuthenticationDecorator implements Decorator {
    /**
     * {@inheritDoc}
     */
    @Override
    protected final AuthenticationToken readCookie(ServiceContext ctx) {
        // arguments
        Validators.notNull(ctx, "ctx");

        // Contexts of any other type end in an IllegalArgumentException that names both classes.
        final ServletServiceContextImpl sctx = Optional.ofNullable(MiscUtils.tryCast(ctx, ServletServiceContextImpl.class))
                .orElseThrow(() -> new IllegalArgumentException("expected " + ServletServiceContextImpl.class
                        + ", but " + ctx.getClass()));

        // iterate through all cookies
        final Cookie[] cookies = sctx.getRequest().getCookies();

        // The servlet API returns null rather than an empty array when the request carries no
        // cookies.
        if (cookies != null) {
            // Names are matched case-insensitively. If several cookies match, findAny may use any
            // one of them.
            return Arrays.stream(cookies)
                    // discard null cookies
                    .filter(Objects::nonNull)
                    // only find by specified name
                    .filter(cookie -> COOKIE_NAME.equalsIgnoreCase(cookie.getName()))
                    // decrypt and create token instance
                    .findAny().map(cookie -> {
                        final String orv = cookie.getValue();
                        // A blank value is not passed to decrypt and counts as empty.
                        final String rv = StringUtils.isBlank(orv) ? "" : this.getCrypto().decrypt(orv.trim());

                        if (log.isDebugEnabled()) {
                            log.debug("read cookie: " + rv);
                        }

                        // Returning null empties the Optional, so an empty decrypted value also
                        // falls back to the guest token.
                        return !StringUtils.isEmpty(rv) ? token(rv, false) : null;
                    })
                    // if cookie is not defined, then return guest user
                    .orElse(AuthenticationToken.guest());
        } else {
            if (log.isDebugEnabled()) {
                log.debug("no cookie");
            }

            return AuthenticationToken.guest();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void writeCookie(ServiceContext ctx, AuthenticationToken token) {
        // arguments
        Validators.notNull(ctx, "ctx");
        Validators.notNull(token, "token");

        // fix expires
        final int expires;

        // Persistent tokens always last one year. Otherwise the configured minutes are clamped:
        // zero or less uses the default, and anything above one year is cut to one year.
        if (token.isPersist()) {
            expires = MINUTES_PER_ONE_YEAR;
        } else {
            expires = (this.expires <= 0) ? DEFAULT_EXPIRES_MINUTES
                    : ((this.expires > MINUTES_PER_ONE_YEAR) ? MINUTES_PER_ONE_YEAR : this.expires);
        }

        // update expiry if not guest
        if (!token.isGuest()) {
            // The expiry is stored in the token as epoch seconds. For example, 30 minutes from now
            // adds 1800 to the current second count.
            token.put(EXPIRIED_DATE,
                    String.valueOf(DateUtils.addMinutes(new Date(), expires).getTime() / MILLISECONDS_PER_SECOND));
        } else {
            token.remove(EXPIRIED_DATE);
        }

        // create cookie for writing
        final Cookie pc = new Cookie(COOKIE_NAME, null);

        // handle guest and empty token
        if (token.isGuest() && token.isEmpty()) {
            // A max age of 0 tells the browser to delete any existing cookie of this name.
            pc.setMaxAge(0);

            if (log.isDebugEnabled()) {
                log.debug("delete cookie if exists");
            }
        } else {
            // read back the token
            final String pv = str(token);

            if (log.isDebugEnabled()) {
                log.debug("write cookie: " + pv);
            }

            pc.setValue(this.getCrypto().encrypt(pv));

            if (token.isPersist()) {
                // Persistent cookies get the expiry converted to seconds. Others get -1, which
                // makes a session cookie the browser drops when it closes.
                pc.setMaxAge(expires * SECONDS_PER_MINUTE);
            } else {
                pc.setMaxAge(-1);
            }
        }

        // update other attributes
        if (!StringUtils.isBlank(this.domain)) {
            pc.setDomain(this.domain);
        }

        // A null or empty path falls back to the default path; any other value is trimmed.
        final String path = (this.path == null) ? DEFAULT_PATH : (this.path.isEmpty() ? DEFAULT_PATH : this.path.trim());

        pc.setPath(path);

        // now it is ready to write it
        final ServletServiceContextImpl sctx = Optional.ofNullable(MiscUtils.tryCast(ctx, ServletServiceContextImpl.class))
                .orElseThrow(() -> new IllegalArgumentException("expected " + ServletServiceContextImpl.class
                        + ", but " + ctx.getClass()));

        sctx.getResponse().addCookie(pc);
    }
}
