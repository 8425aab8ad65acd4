package net.welrania.free.vpn.proxy.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;

import net.welrania.free.vpn.proxy.client.vpn.AppIKEv2VPNService;
import net.welrania.free.vpn.proxy.client.vpn.AppProtoconfidVPNService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The device's part that Robolectric leaves out, shared by the tests and the launcher: the app's
 * two VPN services bound as Android binds them, Downloads in external storage, a tun device for
 * VpnService.Builder.establish() (one end of a socket pair; the device keeps the other) and
 * VpnService.protect(DatagramSocket).
 * The shadows take effect in a class that names them in @Config(shadows = ...).
 */
public final class DeviceHost {
    public final AppProtoconfidVPNService protoService;
    public final AppIKEv2VPNService ikev2Service;

    private DeviceHost(Application app) {
        protoService = Robolectric.buildService(AppProtoconfidVPNService.class).create().get();
        ikev2Service = Robolectric.buildService(AppIKEv2VPNService.class).create().get();
        bind(app, AppProtoconfidVPNService.class, protoService.onBind(null));
        bind(app, AppIKEv2VPNService.class, ikev2Service.onBind(null));
        // On a device the public Downloads folder lies in external storage; Robolectric keeps it outside.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
    }

    /** Each service class gets its own binder (the plain setter would give one binder to every bind). */
    private static void bind(Application app, Class<?> service, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, service), new ComponentName(app, service), binder);
    }

    /** Creates the app's VPN services, lets bindService reach them and sets up the device's storage. */
    public static DeviceHost install(Application app) {
        return new DeviceHost(app);
    }

    @Implements(VpnService.Builder.class)
    public static class TunDevice {
        /** The device's end of the tun device established last. */
        public static SocketChannel deviceEnd;

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            Path path = Files.createTempDirectory("tun").resolve("s");
            ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path));
            SocketChannel appEnd = SocketChannel.open(UnixDomainSocketAddress.of(path));
            if (deviceEnd != null) {
                deviceEnd.close();
            }
            deviceEnd = server.accept();
            server.close();
            Files.delete(path);
            Files.delete(path.getParent());
            deviceEnd.configureBlocking(false);
            return new ParcelFileDescriptor(descriptorOf(appEnd));
        }

        /** The channel's own descriptor (a private field, read without opening the module). */
        private static FileDescriptor descriptorOf(SocketChannel channel) throws IOException {
            try {
                Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                field.setAccessible(true);
                sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
                return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(channel.getClass().getDeclaredField("fd")));
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
        }
    }

    @Implements(VpnService.class)
    public static class Protector extends ShadowVpnService {
        /** How many datagram sockets were protected. */
        public static int count;

        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return ++count > 0;
        }
    }
}
