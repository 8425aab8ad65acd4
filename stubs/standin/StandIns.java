// Starts the stand-in servers on loopback once per JVM: the control server (TLS and DTLS on one
// port) and the HTTPS hosts (port 443, or -Dstandin.https.port), sharing one ControlState.
package standin;

public final class StandIns {
    private static StandIns running;

    public final ControlState state;
    public final ControlServer control;
    public final HttpStandIn http;

    private StandIns() throws Exception {
        state = new ControlState();
        control = new ControlServer(state);
        state.setPort(control.start());
        http = new HttpStandIn(state);
        http.start(Integer.getInteger("standin.https.port", 443));
    }

    public static synchronized StandIns start() throws Exception {
        if (running == null) running = new StandIns();
        return running;
    }
}
