/*
 * Drives OrxifyService through its binder with ServiceClient, with a fresh service for each test
 * because JUnit makes a new instance every time, and checks the replies by their what codes.
 * Consent is set through ShadowVpnService's prepare result, and DNS settings are read from
 * VpnDevice's builder shadow.
 */
package com.lanrivio.anonify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import stubs.VpnDevice;

@RunWith(RobolectricTestRunner.class)
public class OrxifyServiceTest
{
    private final ServiceClient client = new ServiceClient(Robolectric.buildService(OrxifyService.class).create().get());

    /**
     * Ends the service's tunnel thread, waiting at most ten seconds, so that it does not run on
     * into the next test. It is also called mid-test, before a second start.
     */
    @After
    public void endTunnelThread() throws Exception
    {
        client.service.tunnelThread.interrupt();
        client.service.tunnelThread.join(10000);
    }

    private void start(Bundle prefs) throws Exception
    {
        // A null prepare result means consent is already given.
        ShadowVpnService.setPrepareResult(null);
        client.startTunnel(prefs);
        // await searches every reply received so far, so reply 7 may arrive before reply 8.
        client.await(8);
        client.await(7);
    }

    @Test
    public void startReportsConnectingUntilTheEngineIsUp() throws Exception
    {
        Bundle prefs = new Bundle();
        prefs.putIntegerArrayList("bypass_apps", new ArrayList<>(Arrays.asList(10023, 10045)));
        ShadowVpnService.setPrepareResult(null);
        client.startTunnel(prefs);
        // The status is 1 at once, and reply 6 shows connecting until replies 8 and 7 have come;
        // after that its arg2 is 0.
        assertEquals(1, client.queryStatus());
        Message status = client.await(6);
        assertEquals(1, status.arg1);
        assertEquals(R.string.connecting, status.arg2);
        client.await(8);
        client.await(7);
        assertEquals(1, client.queryStatus());
        assertEquals(0, client.await(6).arg2);
    }

    @Test
    public void stopClosesTheTunnelAndStopsTheService() throws Exception
    {
        start(new Bundle());
        client.stopTunnel();
        client.await(5);
        client.await(1);
        client.service.tunnelThread.join(10000);
        assertTrue(shadowOf(client.service).isStoppedBySelf());
    }

    @Test
    public void aTunnelStartsAgainWhileBoundAndTorDnsChoosesTheDnsServer() throws Exception
    {
        start(new Bundle());
        // ShadowBuilder.last is static, so it is read right after each start. With tor_dns absent
        // one DNS server is set, and with tor_dns false none is.
        assertEquals(Arrays.asList("10.61.0.53"), VpnDevice.ShadowBuilder.last.dnsServers);
        endTunnelThread();
        Bundle prefs = new Bundle();
        prefs.putBoolean("tor_dns", false);
        client.startTunnel(prefs);
        assertEquals(1, client.queryStatus());
        assertEquals(R.string.connecting, client.await(6).arg2);
        client.await(8);
        client.await(7);
        assertEquals(List.of(), VpnDevice.ShadowBuilder.last.dnsServers);
    }

    @Test
    public void withoutConsentTheTunnelFails() throws Exception
    {
        // A non-null prepare result means there is no consent, and VpnDevice's establish then also
        // returns null.
        ShadowVpnService.setPrepareResult(new Intent());
        client.startTunnel(new Bundle());
        client.await(4);
        client.await(5);
        client.await(1);
    }

    @Test
    public void protectSocketTellsOpenDescriptors() throws Exception
    {
        File file = File.createTempFile("socket", null);
        ParcelFileDescriptor open = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        int fd = open.getFd();
        // VpnDevice's protect only checks that the descriptor is open, so the same number fails
        // once it is closed.
        assertTrue(client.protectSocket(fd));
        open.close();
        assertFalse(client.protectSocket(fd));
        file.delete();
    }

    @Test
    public void revokeTellsTheClient() throws Exception
    {
        // The Message sent by queryStatus carries replyTo, and it is the only messenger the
        // service has been given before onRevoke.
        client.queryStatus();
        client.await(6);
        client.service.onRevoke();
        client.await(1);
    }
}
