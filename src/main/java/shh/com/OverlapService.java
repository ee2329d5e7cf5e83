/*
 * A foreground service that floats a draggable button over other apps and sets the music stream to
 * zero each time the button is tapped. onStartCommand posts the notification, adds the overlay
 * window and wires the button's listeners. The touch listener moves the window with the finger and
 * records in the static moved flags whether a drag happened. The click listener reads those flags
 * so a drag does not mute. MainActivity starts and stops the service, and onDestroy takes the
 * overlay off the screen.
 */
package shh.com;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class OverlapService extends Service{
    private WindowManager windowManager;
    WindowManager.LayoutParams params;

    private View view;

    AudioManager mAudioManager;

    /**
     * moved is cleared at the start of every touch event and set to 1 by each move. movedBefore
     * keeps whether the event before this one was a move, so a click that ends a drag does not
     * mute.
     */
    static int moved = 0;
    static int movedBefore = 0;

    private int dpScale;

    /**
     * Screen size in pixels, read in onCreate and again on every touch so the drag offsets follow
     * a rotation.
     */
    int Height;
    int Width;

    Point point;

    @Override
    public void onCreate() {
        super.onCreate();

        dpScale = (int)getResources().getDisplayMetrics().density;


        Display display = ((WindowManager)getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        Height = point.y;
        Width = point.x;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {

        Context context = getApplicationContext();

        //通知
        String appName = context.getString(R.string.app_name);

        // A tap on the notification opens MainActivity. The start intent names this service, and
        // is null when the system restarts the sticky service.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Notification channels exist from Android O; before it the builder takes none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        "default", appName, NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }
            Notification.Builder notificationBuilder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, "default") : new Notification.Builder(context))
                    .setContentTitle(appName)
                    .setSmallIcon(android.R.drawable.btn_star)
                    .setContentText("音量が消えています")
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis());

            // A service started through startForegroundService must call startForeground soon
            // after it starts; the notification id must be non-zero.
            startForeground(1, notificationBuilder.build());
        }

        LayoutInflater inflater = LayoutInflater.from(this);

        windowManager = (WindowManager)getApplicationContext().getSystemService(WINDOW_SERVICE);

        // TYPE_APPLICATION_OVERLAY, or TYPE_PHONE before Android O, needs the overlay permission
        // that MainActivity asks for.
        // NOT_FOCUSABLE and NOT_TOUCH_MODAL pass keys and touches outside the button to the apps
        // below.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.RGBA_8888);

        view = inflater.inflate(R.layout.overlay, null);
        windowManager.addView(view, params);

        view.findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A plain tap gives DOWN then UP, so moved is 0 when UP arrives, movedBefore
                // becomes 0 and the tap mutes. A drag gives DOWN, MOVE, UP, so UP copies moved 1
                // into movedBefore and the click is skipped. Even one small MOVE between DOWN and
                // UP counts as a drag.
                if (movedBefore == 0) {
                    mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    // Volume 0 with FLAG_SHOW_UI mutes media and shows the system volume panel;
                    // the volume MainActivity saved is left as it was.
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
                }
            }
        });

        view.findViewById(R.id.button).setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // Returning true consumes the long press, so releasing after it does not also fire
                // onClick and mute.
                return true;
            }


    });

    view.findViewById(R.id.button).setOnTouchListener(new View.OnTouchListener() {

        @Override //引数はViewとMotionEventを指定
        public boolean onTouch(View view, MotionEvent event) {
            if(moved == 1){
                movedBefore = 1;
            }else{
                movedBefore = 0;
            }

            moved = 0;


            Display display = ((WindowManager)getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);
            Height = point.y;
            Width = point.x;

            Configuration config = getResources().getConfiguration();

            int moveX = 0, moveY = 0;

            // Landscape swaps the raw coordinates here, and the MOVE branch swaps them back, so in
            // both orientations params.x comes from getRawX and params.y from getRawY. For any
            // other orientation value both stay 0 and no move is applied.
            if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){

                moveX = (int)event.getRawY();
                moveY = (int)event.getRawX();

            }
            //縦向きの場合
            if(config.orientation == Configuration.ORIENTATION_PORTRAIT){

                moveX = (int)event.getRawX();
                moveY = (int)event.getRawY();
            }


            if(event.getAction() == MotionEvent.ACTION_DOWN){

            }else if(event.getAction() == MotionEvent.ACTION_UP){

            }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                moved = 1;

                //ここでview移動

                if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){

                        moved = 1;
                        // The position is the touch point minus half the screen size, its offset
                        // from the screen's middle; on a 1080 by 1920 screen, a touch at raw (800,
                        // 400) gives x 260 and y -560.
                        params.x = moveY - Width/2;
                        params.y = moveX - Height/2;
                        windowManager.updateViewLayout(OverlapService.this.view, params);
                }

                //縦向きの場合
                if(config.orientation == Configuration.ORIENTATION_PORTRAIT){

                        moved = 1;
                        params.x = moveX - Width/2;
                        params.y = moveY - Height/2;
                        windowManager.updateViewLayout(OverlapService.this.view, params);
                }
            }

            // Returning false lets the button go on handling the event itself, which is what still
            // delivers onClick and onLongClick.
            return false;

        }


    });

        // The default Service result asks the system to recreate the service after it is killed,
        // and that runs this setup again.
        return super.onStartCommand(intent, flag, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the view takes the floating button off the screen when MainActivity stops the
        // service.
        windowManager.removeView(view);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
