/*
 * Binds a VpnConnection to ProtoVpnService by forwarding state and error changes to the service.
 * When the session delivers tunnel settings, it asks the service for the TUN interface and hands
 * that descriptor's input and output streams to its TunThread. TunThread closes the descriptor
 * when the tunnel thread is closed.
 */
package net.welrania.protoconfid.sdk;

import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public abstract class TunnelConnection extends VpnConnection {
    private ProtoVpnService service;
    private ParcelFileDescriptor tunDescriptor;

    public TunnelConnection(ProtoVpnService service, ServerEndpoint serverEndpoint, int proto, JSONObject config, String name) {
        // Uses the protector singleton that the service registered itself with in onCreate.
        super(VpnSocketProtector.getInstance(), serverEndpoint, proto, config, name);
        this.service = service;
        this.setTunnel(new TunThread("TUN-"));
    }

    protected void onTunnelConfig(TunnelConfig tunnelConfig) {
        this.tunDescriptor = this.service.establishTunnel(tunnelConfig);
        // A null descriptor reports TunCreateFailed, which disconnects through the service. In
        // that case the tunnel thread never receives streams.
        if (this.tunDescriptor == null) {
            this.service.setError(ErrorCode.TunCreateFailed);
        } else {
            // Both streams wrap the same file descriptor. Reads take outgoing packets from the
            // interface, and writes deliver packets that arrive from the server.
            FileInputStream tunInput = new FileInputStream(this.tunDescriptor.getFileDescriptor());
            FileOutputStream tunOutput = new FileOutputStream(this.tunDescriptor.getFileDescriptor());
            this.tunnelThread.setStreams(tunnelConfig, tunInput, tunOutput);
        }
    }

    protected void setState(VpnState state) {
        this.service.setState(state);
    }

    protected void setError(ErrorCode error) {
        this.service.setError(error);
    }

    public class TunThread extends VpnConnection.TunnelThread {
        public TunThread(String name) {
            super(name);
        }

        protected void onClose() throws IOException {
            // Runs before TunnelThread.close closes the streams. The service also holds this
            // descriptor in its own field.
            if (TunnelConnection.this.tunDescriptor != null) {
                TunnelConnection.this.tunDescriptor.close();
            }

        }
    }
}
