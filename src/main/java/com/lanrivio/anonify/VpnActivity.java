/*
 * Asks the user for VPN permission and returns the outcome as an int extra named result. When
 * permission is held or granted and the launching intent had extras, it starts another app's
 * service component with those extras, using a foreground start on Android O and later. The result
 * stays 3 by default and becomes 2 if the consent screen cannot be launched. Otherwise it is the
 * result code the consent screen returned.
 */
package com.lanrivio.anonify;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

public class VpnActivity extends Activity
{

    public Bundle launchExtras;
    public Intent resultIntent;

    public boolean prepareFailed;
    public int resultCode;

    @Override
    public void finish()
    {
        if(resultIntent == null)
            resultIntent = new Intent();
        // The activity result is always RESULT_OK. The real outcome travels in the extra.
        setResult(RESULT_OK, resultIntent.putExtra("result", resultCode));
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        this.resultCode = resultCode;
        resultIntent = data;
        if(RESULT_OK != resultCode)
        {
            if(prepareFailed)
                this.resultCode = 2;
            else
                this.resultCode = 3;
        }
        else if(launchExtras != null)
        {
            Intent startServiceIntent = new Intent().setComponent(new ComponentName("com.lanrivio.orxy","com.lanrivio.orxy.OrxyService")).putExtras(launchExtras);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(startServiceIntent);
            else
                startService(startServiceIntent);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        launchExtras = getIntent().getExtras();
        resultCode = 3;
        try
        {
            Intent intent = VpnService.prepare(this);
            if(intent != null)
                startActivityForResult(intent, 0);
            else
                onActivityResult(1, RESULT_OK, null);
        }
        catch(ActivityNotFoundException activitynotfoundexception)
        {
            prepareFailed = true;
            resultCode = 2;
            finish();
        }
    }
}
