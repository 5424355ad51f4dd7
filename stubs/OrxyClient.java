/*
 * Stand-in for the proxy app com.lanrivio.orxy, which drives this app and is not here.
 * Run under Robolectric by README's second command; it does that app's part and prints
 * what comes back: consent through VpnActivity, then the tunnel through OrxifyService's binder.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.lanrivio.anonify.OrxifyService;
import com.lanrivio.anonify.ServiceClient;
import com.lanrivio.anonify.VpnActivity;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class OrxyClient
{
    @Test
    public void run() throws Exception
    {
        Bundle prefs = new Bundle();
        ArrayList<Integer> bypass = new ArrayList<>();
        for(String uid : System.getProperty("bypass_apps", "").split(","))
            if(!uid.isBlank())
                bypass.add(Integer.valueOf(uid.trim()));
        prefs.putIntegerArrayList("bypass_apps", bypass);
        prefs.putBoolean("tor_dns", Boolean.parseBoolean(System.getProperty("tor_dns", "true")));
        System.out.println("prefs: " + prefs);

        Intent launch = new Intent(RuntimeEnvironment.getApplication(), VpnActivity.class).putExtras(prefs);
        ShadowActivity activity = shadowOf(Robolectric.buildActivity(VpnActivity.class, launch).create().get());
        activity.receiveResult(activity.getNextStartedActivity(), Activity.RESULT_OK, null);
        ShadowVpnService.setPrepareResult(null);
        System.out.println("activity result: " + activity.getResultIntent().getIntExtra("result", 0));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        System.out.println("service started: " + started + " " + (started == null ? "" : started.getExtras()));

        ServiceClient client = new ServiceClient(Robolectric.buildService(OrxifyService.class).create().startCommand(0, 1).get());
        client.startTunnel(prefs);
        client.await(8);
        client.await(7);
        System.out.println("queryStatus: " + client.queryStatus());
        client.await(6);
        File file = File.createTempFile("socket", null);
        try(ParcelFileDescriptor socket = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
        {
            System.out.println("protectSocket(" + socket.getFd() + "): " + client.protectSocket(socket.getFd()));
        }
        file.delete();
        client.stopTunnel();
        client.await(5);
        client.await(1);
    }
}
