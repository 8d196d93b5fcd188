package org.xx.armory.web.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.xx.armory.commons.Validators;
import org.xx.armory.http.RequestMethod;

/**
 * Data structure used for URL pattern matching.
 */
public final class RouteTable implements List<Route>
{
    /**
     * Routes are kept in insertion order, and find returns the first match, so the order of this
     * list decides which route wins.
     */
    private List<Route> innerData;

    /**
     * Create a new {@linkplain RouteTable} instance.
     */
    public RouteTable()
    {
        this.innerData = new ArrayList<>();
    }

    /**
     * Create a new {@link RouteTable} instance, from the given {@link Route} collection.
     *
     * @param c the input {@link Route} collection.
     */
    public RouteTable(final Collection<Route> c)
    {
        this.innerData = new ArrayList<>();

        // A null collection gives an empty table.
        if (c != null) {
            this.innerData.addAll(c);
        }
    }

    /**
     * Try to find a possible mapping {@link Route} for requested URL and HTTP method.
     *
     * @param url {@link String}, the input requested URL.
     * @param httpMethod {@link RequestMethod}, the input HTTP method of current request.
     *
     * @return The {@link MatchResult} for the matching {@link Route} found; {@code null} if none found.
     */
    public MatchResult find(String url,
                            final RequestMethod httpMethod)
    {
        // The url is trimmed after the blank check, so " /a " is matched as "/a". A null or blank
        // url is rejected by Validators.
        url = Validators.notBlank(url, "url").trim();
        Validators.notNull(httpMethod, "httpMethod");

        // The first route whose match returns non-null wins. Later routes that would also match
        // the same URL and method are never reached.
        for (Route route : this.innerData) {
            RouteData routeData = route.match(url, httpMethod);
            if (routeData != null) { return new MatchResult(route, routeData); }
        }
        return null;
    }

    @Override
    public int size()
    {
        return this.innerData.size();
    }

    @Override
    public boolean isEmpty()
    {
        return this.innerData.isEmpty();
    }

    @Override
    public boolean contains(Object o)
    {
        return this.innerData.contains(o);
    }

    @Override
    public Iterator<Route> iterator()
    {
        return this.innerData.iterator();
    }

    @Override
    public Object[] toArray()
    {
        return this.innerData.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a)
    {
        return this.innerData.toArray(a);
    }

    @Override
    public boolean add(Route route)
    {
        // A route already present (by equals) is not added again, and false is returned.
        return !this.innerData.contains(route) && this.innerData.add(route);
    }

    @Override
    public boolean remove(Object o)
    {
        return this.innerData.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        return this.innerData.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends Route> c)
    {
        // Each element goes through add, so duplicates, both against existing entries and within
        // c, are skipped. The result is true if at least one route was added.
        boolean ret = false;
        for (Route route : c) {
            if (this.add(route)) { ret = true; }
        }
        return ret;
    }

    @Override
    public boolean addAll(int index, Collection<? extends Route> c)
    {
        boolean ret = false;
        for (Route route : c) {
            if (!this.innerData.contains(route)) {
                // index only advances on an actual insert, so new routes keep their order from c.
                // For example, with index 2 and c = [a, b] where a is already present, b lands at
                // 2.
                this.innerData.add(index++, route);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
        return this.innerData.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
        return this.innerData.retainAll(c);
    }

    @Override
    public void clear()
    {
        this.innerData.clear();
    }

    @Override
    public Route get(int index)
    {
        return this.innerData.get(index);
    }

    @Override
    public Route set(int index, Route route)
    {
        return this.innerData.set(index, route);
    }

    @Override
    public void add(int index, Route route)
    {
        // A duplicate is silently ignored instead of raising an exception, which differs from the
        // List contract.
        if (!this.innerData.contains(route)) { this.innerData.add(index, route); }
    }

    @Override
    public Route remove(int index)
    {
        return this.innerData.remove(index);
    }

    @Override
    public int indexOf(Object route)
    {
        return this.innerData.indexOf(route);
    }

    @Override
    public int lastIndexOf(Object route)
    {
        return this.innerData.lastIndexOf(route);
    }

    @Override
    public ListIterator<Route> listIterator()
    {
        return this.innerData.listIterator();
    }

    @Override
    public ListIterator<Route> listIterator(int index)
    {
        return this.innerData.listIterator(index);
    }

    @Override
    public List<Route> subList(int fromIndex,
                               int toIndex)
    {
        return this.innerData.subList(fromIndex, toIndex);
    }

    /**
     * The matching result of {@link RouteTable#find(String, RequestMethod)} method.
     */
    public static final class MatchResult
    {
        private final Route route;
        private final RouteData routeData;

        /**
         * Both parts are required, so getRoute and getRouteData never return null.
         */
        private MatchResult(final Route route,
                            final RouteData routeData)
        {
            super();

            Validators.notNull(route, "route");
            Validators.notNull(routeData, "routeData");

            this.route = route;
            this.routeData = routeData;
        }

        /**
         * Get the matching {@link Route} object.
         *
         * @return {@link Route}
         */
        public final Route getRoute()
        {
            return this.route;
        }

        /**
         * Get the route related configuration data.
         *
         * @return {@link RouteData}
         */
        public final RouteData getRouteData()
        {
            return this.routeData;
        }
    }
}
