// Plain stand-in for the native core, written from the app's callers (its core service wrapper); see
// Libbox.java. It proxies no traffic, so connections and traffic stay 0.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves command clients and runs the one service. {@link #startOrReloadService} checks the config,
 * takes the platform's DNS transport, starts the platform's default-interface monitor and opens the
 * TUN; {@link #closeService} undoes that.
 */
public final class CommandServer {
    /** MTU used when the tun inbound sets none. */
    private static final int DEFAULT_MTU = 1500;
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");
    private static final Pattern IPV6 = Pattern.compile("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*");

    public final int refnum = Libbox.newRefnum();
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final List<CommandClient> clients = new ArrayList<>();
    private boolean started;
    private boolean closed;
    private Service service;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    /** Makes the server reachable for command clients. */
    public synchronized void start() throws Exception {
        if (closed) {
            throw new Exception("command server is closed");
        }
        if (started) {
            return;
        }
        started = true;
        Libbox.registerServer(this);
        debug("command server started");
    }

    /**
     * Starts the service from the config, first closing the one running, if any. Throws for a
     * config that does not parse, has no inbound of type "tun", or gives no DNS server address to a
     * tun with auto_route, and when the platform opens no TUN.
     */
    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (!started || closed) {
            throw new Exception("command server is not started");
        }
        // Only the tun inbound and the dns section are read here, and the options argument is
        // ignored; the library decodes and checks the whole config, so a config this stub accepts
        // may still be rejected there.
        Tun tun = parseConfig(config);
        if (service != null) {
            debug("reloading service");
            closeService();
        }
        LocalDNSTransport dnsTransport = platform.localDNSTransport();
        DefaultInterface defaultInterface = new DefaultInterface();
        platform.startDefaultInterfaceMonitor(defaultInterface);
        int fd;
        try {
            fd = platform.openTun(tun);
        } catch (Exception e) {
            closeMonitorQuietly(defaultInterface);
            throw new Exception("open tun: " + e.getMessage(), e);
        }
        if (fd < 0) {
            closeMonitorQuietly(defaultInterface);
            throw new Exception("open tun: platform returned no file descriptor (" + fd + ")");
        }
        // The fd is only kept in the Service, and nothing here reads packets from it; the library
        // runs its TUN stack on this descriptor.
        service = new Service(defaultInterface, dnsTransport, fd);
        debug("service started: tun fd=" + fd + " mtu=" + tun.mtu + " address=" + tun.inet4 + tun.inet6
                + " dns=" + tun.dns);
    }

    /** Stops the running service, closing the default-interface monitor; does nothing when none runs. */
    public synchronized void closeService() throws Exception {
        Service current = service;
        if (current == null) {
            return;
        }
        service = null;
        // Only the default-interface monitor is closed; the tun fd held in current is left open,
        // unlike the library, which closes its TUN when the service closes.
        platform.closeDefaultInterfaceMonitor(current.defaultInterface);
        debug("service closed");
    }

    /** Closes the service and the server; connected clients are told they are disconnected. */
    public void close() {
        List<CommandClient> toDrop;
        synchronized (this) {
            if (closed) {
                return;
            }
            try {
                closeService();
            } catch (Exception e) {
                debug("close service: " + e.getMessage());
            }
            closed = true;
            Libbox.unregisterServer(this);
            toDrop = new ArrayList<>(clients);
            clients.clear();
        }
        for (CommandClient client : toDrop) {
            client.serverClosed();
        }
        debug("command server closed");
    }

    synchronized void attach(CommandClient client) throws Exception {
        if (closed) {
            throw new Exception("command server is closed");
        }
        if (!clients.contains(client)) {
            clients.add(client);
        }
    }

    synchronized void detach(CommandClient client) {
        clients.remove(client);
    }

    private void closeMonitorQuietly(DefaultInterface listener) {
        try {
            platform.closeDefaultInterfaceMonitor(listener);
        } catch (Exception e) {
            debug("close default interface monitor: " + e.getMessage());
        }
    }

    private void debug(String message) {
        Libbox.log(message);
        handler.writeDebugMessage(message);
    }

    // ---- config ----

    private static Tun parseConfig(String config) throws Exception {
        if (config == null || config.trim().isEmpty()) {
            throw new Exception("decode config: empty");
        }
        try {
            JSONObject root = new JSONObject(config);
            JSONObject inbound = findTunInbound(root.optJSONArray("inbounds"));
            if (inbound == null) {
                throw new Exception("config has no inbound of type \"tun\"");
            }
            Tun tun = new Tun();
            tun.mtu = inbound.optInt("mtu", DEFAULT_MTU);
            tun.autoRoute = inbound.optBoolean("auto_route", false);
            splitPrefixes(strings(inbound.opt("address")), tun.inet4, tun.inet6);
            splitPrefixes(strings(inbound.opt("route_address")), tun.inet4Route, tun.inet6Route);
            tun.includePackage.addAll(strings(inbound.opt("include_package")));
            tun.excludePackage.addAll(strings(inbound.opt("exclude_package")));
            tun.dns = dnsServerAddress(root.optJSONObject("dns"));
            if (tun.inet4.isEmpty() && tun.inet6.isEmpty()) {
                throw new Exception("tun inbound has no address");
            }
            if (tun.autoRoute && tun.dns == null) {
                throw new Exception("config has no DNS server with an IP address");
            }
            return tun;
        } catch (JSONException e) {
            throw new Exception("decode config: " + e.getMessage(), e);
        }
    }

    private static JSONObject findTunInbound(JSONArray inbounds) {
        if (inbounds == null) {
            return null;
        }
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "tun".equals(inbound.optString("type"))) {
                return inbound;
            }
        }
        return null;
    }

    /** A JSON string or array of strings as a list; anything else as an empty list. */
    private static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof String) {
            out.add((String) value);
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                String s = array.optString(i, "");
                if (!s.isEmpty()) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    private static void splitPrefixes(List<String> values, List<RoutePrefix> v4, List<RoutePrefix> v6) throws Exception {
        for (String value : values) {
            String text = value.trim();
            int slash = text.indexOf('/');
            String address = slash < 0 ? text : text.substring(0, slash);
            boolean isV6 = address.contains(":");
            if (!(isV6 ? IPV6 : IPV4).matcher(address).matches()) {
                throw new Exception("bad address in tun inbound: " + value);
            }
            int max = isV6 ? 128 : 32;
            int prefix;
            try {
                prefix = slash < 0 ? max : Integer.parseInt(text.substring(slash + 1));
            } catch (NumberFormatException e) {
                throw new Exception("bad prefix in tun inbound: " + value);
            }
            if (prefix < 0 || prefix > max) {
                throw new Exception("bad prefix in tun inbound: " + value);
            }
            (isV6 ? v6 : v4).add(new RoutePrefix(address, prefix));
        }
    }

    /**
     * The address of the DNS server named by dns.final when it is an IP address, else of the first
     * server in dns.servers that is one; null when none is.
     */
    private static String dnsServerAddress(JSONObject dns) {
        if (dns == null) {
            return null;
        }
        JSONArray servers = dns.optJSONArray("servers");
        if (servers == null) {
            return null;
        }
        String finalTag = dns.optString("final", "");
        if (!finalTag.isEmpty()) {
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.optJSONObject(i);
                if (server != null && finalTag.equals(server.optString("tag"))) {
                    String ip = serverIp(server);
                    if (ip != null) {
                        return ip;
                    }
                }
            }
        }
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            String ip = server == null ? null : serverIp(server);
            if (ip != null) {
                return ip;
            }
        }
        return null;
    }

    /** The IP of a server's "server" (or older "address") field, without scheme or port. */
    private static String serverIp(JSONObject server) {
        String value = server.optString("server", "");
        if (value.isEmpty()) {
            value = server.optString("address", "");
        }
        int scheme = value.indexOf("://");
        if (scheme >= 0) {
            value = value.substring(scheme + 3);
        }
        int slash = value.indexOf('/');
        if (slash >= 0) {
            value = value.substring(0, slash);
        }
        if (value.startsWith("[")) {
            int end = value.indexOf(']');
            value = end < 0 ? "" : value.substring(1, end);
        } else if (value.indexOf(':') == value.lastIndexOf(':') && value.indexOf(':') >= 0) {
            value = value.substring(0, value.indexOf(':'));
        }
        if (IPV4.matcher(value).matches() || (value.contains(":") && IPV6.matcher(value).matches())) {
            return value;
        }
        return null;
    }

    // ---- running state ----

    private static final class Service {
        final DefaultInterface defaultInterface;
        final LocalDNSTransport dnsTransport;
        final int tunFd;

        Service(DefaultInterface defaultInterface, LocalDNSTransport dnsTransport, int tunFd) {
            this.defaultInterface = defaultInterface;
            this.dnsTransport = dnsTransport;
            this.tunFd = tunFd;
        }
    }

    /** Remembers the default interface the platform's monitor reports. */
    private final class DefaultInterface implements InterfaceUpdateListener {
        volatile String name = "";
        volatile int index = -1;

        @Override
        public void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained) {
            name = interfaceName == null ? "" : interfaceName;
            index = interfaceIndex;
            debug(name.isEmpty() ? "default interface: none" : "default interface: " + name + " (index " + index + ")");
        }
    }

    /** The TUN options built from the tun inbound. */
    private static final class Tun implements TunOptions {
        int mtu;
        boolean autoRoute;
        String dns;
        final List<RoutePrefix> inet4 = new ArrayList<>();
        final List<RoutePrefix> inet6 = new ArrayList<>();
        final List<RoutePrefix> inet4Route = new ArrayList<>();
        final List<RoutePrefix> inet6Route = new ArrayList<>();
        final List<String> includePackage = new ArrayList<>();
        final List<String> excludePackage = new ArrayList<>();

        @Override
        public int getMTU() {
            return mtu;
        }

        @Override
        public RoutePrefixIterator getInet4Address() {
            return new Prefixes(inet4);
        }

        @Override
        public RoutePrefixIterator getInet6Address() {
            return new Prefixes(inet6);
        }

        @Override
        public boolean getAutoRoute() {
            return autoRoute;
        }

        @Override
        public StringBox getDNSServerAddress() {
            StringBox box = new StringBox();
            box.setValue(dns);
            return box;
        }

        @Override
        public RoutePrefixIterator getInet4RouteAddress() {
            return new Prefixes(inet4Route);
        }

        @Override
        public RoutePrefixIterator getInet6RouteAddress() {
            return new Prefixes(inet6Route);
        }

        @Override
        public StringIterator getIncludePackage() {
            return new Strings(includePackage);
        }

        @Override
        public StringIterator getExcludePackage() {
            return new Strings(excludePackage);
        }
    }

    private static final class Prefixes implements RoutePrefixIterator {
        private final List<RoutePrefix> list;
        private int next;

        Prefixes(List<RoutePrefix> list) {
            this.list = Collections.unmodifiableList(new ArrayList<>(list));
        }

        @Override
        public boolean hasNext() {
            return next < list.size();
        }

        @Override
        public RoutePrefix next() {
            return next < list.size() ? list.get(next++) : null;
        }
    }

    private static final class Strings implements StringIterator {
        private final List<String> list;
        private int next;

        Strings(List<String> list) {
            this.list = Collections.unmodifiableList(new ArrayList<>(list));
        }

        @Override
        public int len() {
            return list.size();
        }

        @Override
        public boolean hasNext() {
            return next < list.size();
        }

        @Override
        public String next() {
            return next < list.size() ? list.get(next++) : null;
        }
    }
}
