/*
 * Launching the app toggles a muting overlay. Without the draw-over-other-apps permission, it
 * opens that settings page and asks the user by toast. Otherwise it saves the music volume, sets
 * it to zero and starts OverlapService, or, if that service is already running, restores the saved
 * volume and stops it. The activity finishes at the end of onCreate on every path, so it never
 * stays on screen.
 */
package shh.com;

import android.app.ActivityManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity{


    AudioManager mAudioManager;
    /**
     * The music volume saved just before muting, put back when the service is stopped; it is
     * static so a later launch of the activity reads what an earlier launch saved.
     */
    static int musicVol;

    public static int OVERLAY_PERMISSION_REQ_CODE = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        //他のアプリの上に表示する権限を取得
        if (!Settings.canDrawOverlays(this)) {

            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent,OVERLAY_PERMISSION_REQ_CODE);

            Toast.makeText(this,"重ねて表示を許可して、アプリを起動しよう！",Toast.LENGTH_LONG).show();
        } else {
            toggleService();

        }

        // Finishing on every branch makes each launch a one-shot toggle.
        finish();
    }

    private boolean toggleService() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        //すでにサービス動いているか確認
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){

            // A class-name match finds OverlapService among the running services; the result is
            // true when the service was stopped and false when it was started.
            if (OverlapService.class.getName().equals(service.service.getClassName())) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVol, AudioManager.FLAG_SHOW_UI);
                stopService(new Intent(MainActivity.this, OverlapService.class));
                return true;
            }
        }

        musicVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);


        //サービスを起動
        Intent intent = new Intent(getApplication(), OverlapService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getBaseContext().startForegroundService(intent);
        } else {
            getBaseContext().startService(intent);
        }
        return false;
    }

}
