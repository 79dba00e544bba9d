/*
 * Reports the progress of a task. It maps a 0-100 value into a sub-range, keeps the shown value at
 * 99 or below, and updates a system notification no more than once per throttle window. When an
 * element id is set, each accepted update is also passed to SelectiveDownloadManager. Call start
 * first, since it sets the message format and resets range, increment and progress. Then call
 * setRange or setIncrement, then setProgress or advance, and finally cancel. With visible false no
 * notification is touched, but the percent tracking and the manager messages still work.
 */
package com.pelvilio.base.classes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.pelvilio.base.common.BlinkApp;
import com.pelvilio.base.config.AppConfig;
import com.pelvilio.base.log.DebugLog;

/**
 * Notificador de progreso de un proceso asíncrono.
 * Usar setProgress() o advance() para avanzar el porcentaje actual.
 * El porcentaje máximo mostrado es 99%.
 */
public class ProgressNotifier {
	/**
	 * This is the minimum gap in milliseconds between accepted setProgress calls. It is measured
	 * from lastUpdate, which only updateNotification sets.
	 */
	private final int throttleMs = 300;
	/**
	 * This holds the last percent sent to updateNotification. An accepted call with the same
	 * percent skips the notification.
	 */
	private int lastPercent = 0;
	private long lastUpdate = 0;
	NotificationCompat.Builder builder = null;
	private int shownPercent = 0;
	private String title;
	private String messageFormat;

	/**
	 * The range bounds are the sub-range that a 0-100 input is mapped onto, reset to 0 and 100 by
	 * start.
	 */
	private int startPercent, endPercent;
	private float increment;

	private int notificationId;
	private float progress;
	private boolean visible;
	private String elementId = null; // Para mensajear el SelectiveDownloadManager

	private NotificationManager notificationManager;

	public ProgressNotifier(int notificationId, boolean visible) {
		this.notificationId = notificationId;
		this.visible = visible;
		if (visible) {
			notificationManager = (NotificationManager) BlinkApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	/* Convierte el porcentaje del rango 0-100 a un valor acotado al rango real. */
	private int computePercent(float v) {
		// Example: with start 20 and end 60, v = 50 gives 20 + 50*40/100 = 40. With the default
		// range, v = 100 gives 100, which is returned as 99.
		int computedShownPercent = (int) (startPercent + (v * (endPercent - startPercent) / 100.0f));
		if (computedShownPercent < 100) {
			return computedShownPercent;
		} else {
			return 99; // Todos los valores de 100 o más se dejan en 99
		}
	}

	/**
	 * Se cancela y se destruye la notificación de progreso.
	 */
	public void cancel() {
		if (visible) {
			notificationManager.cancel(notificationId);
			builder = null;
		}
	}

	/**
	 * Establece el valor actual de progreso, y actualiza la notificación si se cumple el thresold
	 * @param v Está en 0-100
	 */
	public void setProgress(int v) {
		long now = System.currentTimeMillis();
		// A call within 300 ms of the last notification update is dropped entirely, manager
		// message included. Because an unchanged percent does not refresh lastUpdate, every later
		// call then passes the check.
		if ((now - lastUpdate) >= throttleMs) { // No actualizar demasiado seguido :)
			int percent = computePercent(v);
			if (percent != lastPercent) {
				updateNotification(percent);
				shownPercent = percent;
				if (percent >= 100 && percent <= 102) shownPercent = 99; // entre 100 y 102 se queda un 99
			}
			if (elementId != null) {
				// Enviar mensaje al SelectiveDownloadManager
				Message m = new Message();
				Bundle b = new Bundle();
				// The message is handed straight to handleMessage on the calling thread rather
				// than queued. It carries the element id and the shown percent.
				m.what = AppConfig.DownloadTrigger.SET_PROGRESS_VALUE.ordinal();
				b.putString("elemidUnique", elementId);
				b.putInt("progressCurrent", this.getPercent());
				m.setData(b);
				SelectiveDownloadManager.getInstance().handleMessage(m);
			}
		}
	}

	/**
	 * Formatea el mensaje de acuerdo a un placeholder de formato especificado en messageFormat
	 */
	protected String formatMessage(int percent) {
		// Every "%d" is replaced. messageFormat is set by start, so calling this before start
		// throws NullPointerException.
		return messageFormat.replace("%d", String.valueOf(percent));
	}

	/**
	 * Obtiene el último valor de progreso dibujado (debe ser entre 0 y 99)
	 */
	public int getPercent() {
		return shownPercent;
	}

	/**
	 * Incrementa el progreso en el valor especificado por setIncrement()
	 */
	public void advance() {
		// Progress accumulates as a float, so fractional steps add up. For example, an increment
		// of 0.4 gives 1.2 after three calls, which is passed on as 1.
		progress += increment;
		setProgress((int) progress);
	}

	/**
	 * Inicializa la notificación de progreso antes de su uso
	 * @param icon ID del icono a mostrar
	 */
	public void start(String title, String messageFormat, int icon) {
		this.messageFormat = messageFormat;
		this.startPercent = 0;
		this.endPercent = 100;
		this.increment = 0;
		this.progress = 0;
		this.title = title;
		if (visible) {
			if (builder == null) {
				// Any existing notification with this id is removed before the new builder is
				// created.
				cancel(); // cancelamos previamente cualquier progressbar asociado
				// The notification id doubles as the channel id, matching the channel created in
				// updateNotification.
				builder = new NotificationCompat.Builder(BlinkApp.getInstance(), String.valueOf(notificationId))
						.setOngoing(true);
			}
			builder.setContentTitle(title);
			if (icon == 0) {
				builder.setSmallIcon(android.R.drawable.ic_popup_sync); // default
			} else {
				builder.setSmallIcon(icon);
			}
		}
		logState(false);
		// This draws 0% and stamps lastUpdate, so a setProgress within 300 ms of start is dropped.
		updateNotification(0);
	}

	public void setElementId(String elementId) {
		this.elementId = elementId;
	}

	public void logState(boolean indeterminate) {
		DebugLog.info("");
	}

	/** setewr de property setRange */
	public void setRange(int start, int end) {
		this.startPercent = start;
		this.endPercent = end;
	}

	/** setewr de property setIncrement */
	public void setIncrement(float increment) {
		this.increment = increment;
		this.progress = 0;
	}

	/**
	 * Actualiza la notificación con el porcentaje especificado
	 * @param percent El valor actual debe estar inscrito en el formato de mensaje (deberia haber un %d)
	 */
	protected void updateNotification(int percent) {
		lastPercent = percent;
		if (visible && builder != null) {
			builder.setContentText(formatMessage(percent));
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				// On Android O and later the channel is registered on every update, and its name
				// is the current message, or "-" when that message is empty.
				notificationManager.createNotificationChannel(new NotificationChannel(
						String.valueOf(notificationId),
						formatMessage(percent).isEmpty() ? "-" : formatMessage(percent),
						NotificationManager.IMPORTANCE_DEFAULT));
			}
			notificationManager.notify(notificationId, builder.build());
		}
		lastUpdate = System.currentTimeMillis();
	}
}
