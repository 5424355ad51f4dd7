/*
 * Stand-in for the device's VPN, which Robolectric does not have: VpnService.protect
 * and VpnService.Builder. Listed in robolectric.properties, so every run has it.
 */
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class VpnDevice extends ShadowVpnService
{
    @Implementation
    protected boolean protect(int fd)
    {
        // Only checks that the descriptor is open. Unlike the real protect, no socket is kept out
        // of the VPN.
        return Files.exists(Paths.get("/proc/self/fd/" + fd), LinkOption.NOFOLLOW_LINKS);
    }

    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder
    {
        /** The builder that last established a tunnel or was refused one. */
        public static ShadowBuilder last;

        @RealObject VpnService.Builder builder;
        public String session;
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength)
        {
            // Records any string, whereas the real Builder throws IllegalArgumentException for an
            // invalid address.
            addresses.add(address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength)
        {
            routes.add(address + "/" + prefixLength);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address)
        {
            dnsServers.add(address);
            return builder;
        }

        @Implementation
        protected VpnService.Builder setSession(String session)
        {
            this.session = session;
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException
        {
            last = this;
            if(VpnService.prepare(RuntimeEnvironment.getApplication()) != null)
                return null;
            System.out.println("vpn: session " + session + ", addresses " + addresses
                + ", routes " + routes + ", dns " + dnsServers);
            // Returns a deleted temp file, not a tun interface.
            File file = File.createTempFile("tun", null);
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
            file.delete();
            return fd;
        }
    }
}
