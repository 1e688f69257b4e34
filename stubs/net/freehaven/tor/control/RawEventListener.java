// Stand-in for jtorctl's RawEventListener: receives the asynchronous events of a Tor control
// connection as keyword and data.
package net.freehaven.tor.control;

public interface RawEventListener {
    void onEvent(String keyword, String data);
}
