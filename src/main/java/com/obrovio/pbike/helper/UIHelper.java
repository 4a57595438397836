package com.obrovio.pbike.helper;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.design.internal.SnackbarContentLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.obrovio.pbike.R;
import com.obrovio.pbike.manager.AlarmManager;
import com.obrovio.pbike.ui.AlarmDialog;
import com.obrovio.pbike.ui.HomeActivity;
import com.obrovio.pbike.ui.IntroActivity;
import com.obrovio.pbike.util.DeviceUtil;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

/**
 * Static helpers for the action bar, snackbars, notifications, alarm dialogs and map circles, so
 * screens and services share one look and one notification behaviour.
 */
public class UIHelper {

    /**
     * These two ids are fixed, so each kind of notification replaces its previous instance instead
     * of stacking, and the hide methods can cancel it by id alone.
     */
    private static final int NOTIFICATION_SET_ALARM = 100;
    private static final int NOTIFICATION_ALARM_RECEIVED = 101;
    /**
     * Stroke width passed to CircleOptions, which the maps library reads in screen pixels.
     */
    private static final float CIRCLE_STROKE_WIDTH = 5;

    /**
     * Método usado para poner configuraciones comunes en el ActionBar de una activity.
     *
     * @param activity Instancia de la activity que se están configurando.
     * @param title Título que se quiere usar en el ActionBar.
     * @param imagenResource Resource para la imagen usada como indicator para el HomeActionAsUp.
     */
    public static void setActionBar( AppCompatActivity activity, int title, int imagenResource ) {
        // Requires the activity layout to contain a Toolbar with id toolbar. setSupportActionBar
        // must run before getSupportActionBar, or the latter returns the old bar or null.
        Toolbar toolbar = (Toolbar)activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);

        ActionBar actionBar = activity.getSupportActionBar();
        if( actionBar != null ) {
            // The title is a string resource id, not literal text.
            String titleString = activity.getResources().getString(title);
            actionBar.setTitle(titleString);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // A resource id of 0 makes the action bar use the theme's default up indicator, which
            // is what the two-argument overload relies on.
            actionBar.setHomeAsUpIndicator(imagenResource);
        }
    }

    /**
     * Overload del método setActionBar( AppCompatActivity, int, int )
     */
    // -------------------------------------------------------------------
    public static void setActionBar( AppCompatActivity activity, int title ) {
        // Passing 0 keeps the theme's default up arrow.
        setActionBar(activity,title,0);
    }

    /**
     * Método usado para crear un Snackbar de alerta cuando el bluetooth está apagado.
     *
     * @param context Instancia del Context en que se está llamando el método.
     * @param coordinatorLayout Elemento view al que se le ubicará el Snackbar.
     * @return Instancia del nuevo Snackbar
     */
    // -------------------------------------------------------------------
    public static Snackbar createBluetoothWarningSnackBar(Context context, View coordinatorLayout, View.OnClickListener listener) {
        // LENGTH_INDEFINITE keeps the warning on screen until the caller dismisses it or the
        // action is tapped.
        Snackbar snackbar = Snackbar.make(coordinatorLayout, context.getString(R.string.bike_bluetooth_off), Snackbar.LENGTH_INDEFINITE);

        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        snackbarLayout.setBackgroundColor(Color.RED);
        // Assumes the support library's internal layout, where the first child of the snackbar
        // view is a SnackbarContentLayout. A different library layout would make this cast fail at
        // runtime.
        SnackbarContentLayout snackbarContentLayout = (SnackbarContentLayout) snackbarLayout.getChildAt( 0 );
        Button actionView = snackbarContentLayout.getActionView();
        actionView.setTextColor( Color.WHITE );

        // The action is set after the colours. Its label is a literal string, not a resource, so
        // it is not translated.
        snackbar.setAction("Activar", listener);

        return snackbar;
    }

    /**
     * Método que crea y configura un Snackbar para mostrarse en caso de alerta.
     *
     * @param coordinatorLayout Elemento view al que se le ubicará el Snackbar.
     * @param title Texto a mostrar en el Snackbar.
     * @param btnText Texto a mostrar en el botón del Snackbar.
     * @param listener OnClickListener del botón del Snackbar.
     * @return Instancia del Snackbar creado.
     */
    // -------------------------------------------------------------------
    public static Snackbar createAlarmNotificationSnackBar(View coordinatorLayout, String title, String btnText, View.OnClickListener listener) {
        // Same styling as the bluetooth warning, but the caller supplies the text and the button
        // label.
        Snackbar snackbar = Snackbar.make(coordinatorLayout, title, Snackbar.LENGTH_INDEFINITE);

        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        snackbarLayout.setBackgroundColor(Color.RED);
        // Relies on the same internal child layout as createBluetoothWarningSnackBar.
        SnackbarContentLayout snackbarContentLayout = (SnackbarContentLayout) snackbarLayout.getChildAt( 0 );
        Button actionView = snackbarContentLayout.getActionView();
        actionView.setTextColor( Color.WHITE );

        snackbar.setAction(btnText, listener);

        return snackbar;
    }

    /**
     * Método que se usa para mostrar indicator de cargando en el lugar de un MenuItem en el ActionBar.
     *
     * @param context Instancia del Context desde donde se está invocando el método.
     * @param item Instancia del MenuItem en el cual se mostrará el indicator.
     */
    // -------------------------------------------------------------------
    public static void showActionBarProgress( Context context, MenuItem item ) {
        // A fresh spinner is built on every call and replaces whatever action view the item had.
        // hideActionBarProgress puts the normal icon back.
        ProgressBar progressBar = new ProgressBar( context );
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        progressBar.setIndeterminate(true);
        // setIndeterminateTintList exists only from API 21. Older versions tint the drawable
        // through a colour filter instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        } else {
            // SRC_IN keeps the drawable's alpha shape and replaces its colour with white.
            progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
        item.setActionView(progressBar);
    }

    /**
     * Método usado para ocultar el indicador de cargando en un MenuItem del ActionBar.
     *
     * @param item Instancia del MenuItem.
     */
    // -------------------------------------------------------------------
    public static void hideActionBarProgress( MenuItem item ) {
        // A null action view makes the item draw its normal icon or title again.
        item.setActionView(null);
    }

    /**
     * Método para mostrar notificación indicando que se está sincronizando la alarma.
     *
     * @param context Contexto desde donde se está desplegando la notificación.
     */
    // -------------------------------------------------------------------
    public static void showSetAlarmStateNotification( Context context ) {
        // The string is the notification channel id. It takes effect only on API 26 and later, and
        // only if a channel with that id has been created.
        NotificationCompat.Builder builder = new NotificationCompat.Builder( context, "Sync" );
        // setProgress(1, 0, true) shows an indeterminate bar, so max and progress are ignored.
        builder.setContentTitle(context.getString(R.string.alarm_synchronizing))
                .setContentText(context.getString(R.string.alarm_synchronizing))
                .setTicker(context.getString(R.string.alarm_synchronizing))
                .setSmallIcon(R.drawable.ic_cloud_upload_white_24dp)
                .setProgress(1, 0, true)
                .setAutoCancel(true);

        // Mostrar la notificación.
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
        // Reusing NOTIFICATION_SET_ALARM updates one existing notification rather than posting a
        // new one on every sync.
        mNotificationManager.notify(NOTIFICATION_SET_ALARM, builder.build());
    }

    /**
     * Método para ocultar la notificación que indica que se está sincronizando la alarma.
     *
     * @param context Contexto desde donde se está invocando el método.
     */
    // -------------------------------------------------------------------
    public static void hideSetAlarmNotification( Context context ) {
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
        // Cancelling an id that is not showing does nothing.
        mNotificationManager.cancel(NOTIFICATION_SET_ALARM);
    }

    // -------------------------------------------------------------------
    // Notificaciones
    // -------------------------------------------------------------------

    public static void showAlarmReceivedNotification(Context context, String alarmTypeId, String title, int userPBikeId, String pbikeImei, int notificationId, String creationDate) {
        // Unknown type ids fall back to the raw id as text and a generic icon. A null alarmTypeId
        // throws here.
        String content = AlarmManager.getAlarmDescriptionText( context, alarmTypeId );
        int icon = AlarmManager.getAlarmIconResourceId( context, alarmTypeId );

        Uri sound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder( context, "Alarm" );
        builder.setSmallIcon(icon)
                .setContentTitle(content)
                .setContentText(title == null ? pbikeImei : title )
                .setAutoCancel(true)

                .setSound(sound);

        Intent mainIntent = new Intent(context, HomeActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses an existing HomeActivity through onNewIntent
        // instead of stacking a new copy.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mainIntent.putExtra("onAlarmFired", true);
        mainIntent.putExtra("alarmTypeId", alarmTypeId);
        // The extra is named userId but carries the PBike IMEI. The receiving activities read it
        // under this key.
        mainIntent.putExtra("userId", pbikeImei);
        mainIntent.putExtra("userPBikeId", userPBikeId);
        mainIntent.putExtra("notificationId", notificationId);
        mainIntent.putExtra("notificationCreationDate", creationDate);

        // Request code 0 and FLAG_CANCEL_CURRENT mean each new alarm cancels the previous
        // PendingIntent. An older notification that was still showing would then open with
        // nothing, and only the latest extras survive.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);

        // Mostrar la notificación.
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
        // All alarms share one notification id, so a new alarm replaces the one already shown.
        mNotificationManager.notify(NOTIFICATION_ALARM_RECEIVED, builder.build());
        // Vibrates for 1000 ms in addition to the notification sound.
        DeviceUtil.vibrate(context, 1000L);
    }

    /**
     * Variant for when the app is closed. It starts the flow from IntroActivity so the app
     * initialises before it handles the alarm.
     */
    public static void showAlarmReceivedNotificationClosedApp(Context context, String alarmTypeId, String title, int userPBikeId, String pbikeImei, int notificationId, String creationDate) {
        String content = AlarmManager.getAlarmDescriptionText( context, alarmTypeId );
        int icon = AlarmManager.getAlarmIconResourceId( context, alarmTypeId );

        Uri sound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder( context, "Alarm" );
        builder.setSmallIcon(icon)
                .setContentTitle(content)
                .setContentText(title == null ? pbikeImei : title )
                .setAutoCancel(true)

                .setSound(sound);

        // The extras match showAlarmReceivedNotification, so IntroActivity can pass them on
        // unchanged.
        Intent mainIntent = new Intent(context, IntroActivity.class);
        // CLEAR_TASK works only together with FLAG_ACTIVITY_NEW_TASK. The platform adds NEW_TASK
        // when it launches a notification content intent.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainIntent.putExtra("onAlarmFired", true);
        mainIntent.putExtra("alarmTypeId", alarmTypeId);
        mainIntent.putExtra("userId", pbikeImei);
        mainIntent.putExtra("userPBikeId", userPBikeId);
        mainIntent.putExtra("notificationId", notificationId);
        mainIntent.putExtra("notificationCreationDate", creationDate);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        builder.setContentIntent(pendingIntent);

        // Mostrar la notificación.
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
        // Uses the same id as the open-app variant, so the two replace each other.
        mNotificationManager.notify(NOTIFICATION_ALARM_RECEIVED, builder.build());
        DeviceUtil.vibrate(context, 1000L);
    }

    /**
     * Método usado para borrar una notificación de alarma que se mostró.
     *
     * @param context Contexto desde donde se está invocando el método.
     */
    public static void hideAlarmReceivedNotification( Context context ) {
        NotificationManagerCompat mNotificationManager = NotificationManagerCompat.from(context);
        mNotificationManager.cancel(NOTIFICATION_ALARM_RECEIVED);
    }

    /**
     * Método para mostrar el diálogo de alerta por caída del PBike.
     *
     * @param context Contexto desde el cual se invocó el método.
     */
    public static void showFallAlarmDialog( Context context, String pbikeImei, int bikeId, int userPBikeId, int notificationId, String creationDate ) {
        // NEW_TASK is needed because the context may be a service or receiver rather than an
        // activity. The dialog reads these extra keys.
        Intent intent = new Intent(context, AlarmDialog.class);
        // The alarm type id is the string "01" (ALARM_FALL_ID), not an integer.
        intent.putExtra("alarmTypeId", AlarmManager.ALARM_FALL_ID);
        intent.putExtra("userId", pbikeImei);
        intent.putExtra("bikeId", bikeId);
        intent.putExtra("userPBikeId", userPBikeId);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("notificationCreationDate", creationDate);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Método para mostrar el diálogo de alerta por uso del botón del pánico en el PBike.
     *
     * @param context Contexto desde el cual se invocó el método.
     */
    public static void showPanicAlarmDialog( Context context, String pbikeImei, int bikeId, int userPBikeId, int notificationId, String creationDate ) {
        Intent intent = new Intent(context, AlarmDialog.class);
        // Same as the fall dialog except for the alarm type id, "02".
        intent.putExtra("alarmTypeId", AlarmManager.ALARM_PANIC_ID);
        intent.putExtra("userId", pbikeImei);
        intent.putExtra("bikeId", bikeId);
        intent.putExtra("userPBikeId", userPBikeId);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("notificationCreationDate", creationDate);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Método para mostrar el diálogo de alerta por robo.
     *
     * @param context Contexto desde el cual se invoca el método.
     * @param bikeId Identificador de la bike.
     * @param notificationId Identificador de la notificación.
     */
    public static void showTheftAlarmDialog( Context context, int bikeId, int notificationId ) {
        // Theft alarms carry only the bike and notification ids. The dialog must tolerate missing
        // userId, userPBikeId and creation date extras.
        Intent intent = new Intent(context, AlarmDialog.class);
        intent.putExtra("alarmTypeId", AlarmManager.ALARM_THEFT_ID);
        intent.putExtra("bikeId", bikeId);
        intent.putExtra("notificationId", notificationId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // -------------------------------------------------------------------
    // MAPS - GOOGLE MAPS
    // -------------------------------------------------------------------

    /**
     * Método usado para obtener la configuración estándar que se utilizará para mostrar un Circle en los mapas de Google.
     *
     * @param context Contexto desde donde se está invocando el método.
     * @param location Coordenadas para el centro del Circle.
     * @param radius Radio del Circle a mostrar.
     * @return Instancia de CircleOptions con la configuración requerida.
     */
    public static CircleOptions getCircleOptions( Context context, LatLng location, double radius ) {
        // Obtener los colores a utilizar para la configuración del Circle.
        int strokeColor = getMapCircleStrokeColor( context );
        // The fill is derived from the stroke colour, so both always share the brand hue.
        int fillColor = getMapCircleFillColor( strokeColor );

        // radius is in metres, as CircleOptions expects.
        return new CircleOptions()
                .center( location )
                .radius( radius )
                .strokeWidth( CIRCLE_STROKE_WIDTH )
                .strokeColor( strokeColor )
                .fillColor( fillColor );
    }

    /**
     * Método que devuelve un OnFocusChangeListener que convierte automáticamente a lowercase el texto
     * de un EditText cuando cambia su foco.
     *
     * @return Instancia de la implementación del OnFocusChangeListener.
     */
    // -------------------------------------------------------------------
    public static View.OnFocusChangeListener getLowerCaseTextOnFocusChangeListener() {
        // Each call returns a new listener.
        final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs on both gaining and losing focus. Non-EditText views are ignored.
                if( v instanceof EditText ) {
                    EditText editText = (EditText)v;
                    String texto = editText.getText().toString();
                    // Uses the default locale, so results can differ between locales.
                    texto = texto.toLowerCase();
                    // setText resets the cursor and fires any TextWatchers even when the text did
                    // not change.
                    editText.setText(texto);
                }
            }
        };

        return onFocusChangeListener;
    }

    // UTILITY METHODS
    // -------------------------------------------------------------------

    /**
     * Método usado para obtener el color para dibujar el stroke width
     *
     * @param context Instancia del Context desde el cual se invoca el método.
     * @return valor int del color a aplicar para el stroke width.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @SuppressWarnings("deprecation")
    // -------------------------------------------------------------------
    private static int getMapCircleStrokeColor( Context context ) {
        int strokeColor;

        // Obtener el color según la versión de Android
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            // Context.getColor exists only from API 23. Resources.getColor(int) is the deprecated
            // form used on older versions.
            strokeColor = context.getColor( R.color.brand_color );
        } else {
            strokeColor = context.getResources().getColor(R.color.brand_color);
        }

        return strokeColor;
    }

    /**
     * Método usado para obtener el color a aplicar al relleno del Circle con el color usado para el stroke width el cual se usa de referencia.
     * El color de relleno tendrá el mismo tono del color del stroke width pero únicamente con 60/255 de opacidad.
     *
     * @param strokeColor Color usado para el stroke width del Circle.
     * @return Valor int del color a aplicar al relleno del Circle.
     */
    // -------------------------------------------------------------------
    private static int getMapCircleFillColor( int strokeColor ) {
        // Alpha 60 of 255 is about 24% opacity. For example, a stroke colour 0xFF1E88E5 gives a
        // fill of 0x3C1E88E5.
        return Color.argb( 60, Color.red(strokeColor), Color.green(strokeColor), Color.blue(strokeColor) );
    }
}
