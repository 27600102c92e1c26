/*
 * Tracks and performs bindings to MusicPlaybackService from any Context, keeping a static list of
 * context and connection pairs. bind first releases an earlier entry from the same context whose
 * connection has the same class. It then records the new pair, starts the service in the
 * foreground if it is not running, and binds. unbind drops the pair and releases the binding.
 * toService turns the IBinder handed to a ServiceConnection back into the service object.
 */
package org.taltalix.romulus.meridian.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.taltalix.romulus.meridian.ApplicationInstance;
import org.taltalix.romulus.meridian.MusicPlaybackService;

import tw.norlara.common.SLog;

public class ServiceBindAgent {
	/**
	 * Entries are matched by reference in unbind, and getBoundCount reports the list's size.
	 */
	private static ArrayList<BindeeTuple> sBindeeList = new ArrayList<ServiceBindAgent.BindeeTuple>(); 

	public static boolean bind(
			Context context,
			final ServiceConnection connection) {
		for (BindeeTuple tuple: sBindeeList) {
			// The same context with the same connection class counts as a repeat bind, so the
			// older connection is released before the new pair is added. The loop breaks right
			// after unbind edits the list, so iteration never continues over the changed list.
			if (tuple.isClashes(context, connection)) {
				unbind(context, tuple.connection);
				break;
			}
		}

		sBindeeList.add(new BindeeTuple(context, connection));

		// Binding uses flags 0, which does not create the service, so the service is started here
		// when it is not already running.
		if (!isServiceRunning(context)) {
			context.startForegroundService(new Intent(ApplicationInstance.getContext(), MusicPlaybackService.class));
		}
		boolean isBinded = context.bindService(
				new Intent(context, MusicPlaybackService.class),
				connection,
				0);
		if (!isBinded)
			// Fall back to the parent activity when binding from an embedded activity fails.
			if (context instanceof AppCompatActivity &&
					((AppCompatActivity) context).getParent() != null) {
				isBinded =
						((AppCompatActivity) context).getParent().bindService(
								new Intent(context, MusicPlaybackService.class),
								connection,
								0);
			}
		return isBinded;
	}

	public static void unbind(Context context, final ServiceConnection connection) {
		for (BindeeTuple tuple: sBindeeList) {
			if (tuple.context == context && tuple.connection == connection) {
				sBindeeList.remove(tuple);
				break;
			}
		}

		// Activities with a parent are unbound through the parent, mirroring the fallback in bind.
		// An IllegalArgumentException from a connection that was not bound is ignored.
		if (context instanceof AppCompatActivity &&
				((AppCompatActivity) context).getParent() != null) {
			try {
				((AppCompatActivity) context).getParent().unbindService(connection);
			} catch (IllegalArgumentException e) {	}
		} else {
			try {
				context.unbindService(connection);
			} catch (IllegalArgumentException e) {
				SLog.w("Service is not bound.");
			}
		}
	}

	public static int getBoundCount() {
		return sBindeeList.size();
	}

	public static class BindeeTuple {
		Context context;
		ServiceConnection connection;

		public BindeeTuple(Context context, ServiceConnection connection) {
			this.context = context;
			this.connection = connection;
		}

		boolean isClashes(Context context, ServiceConnection connection) {
			// Connections are compared by class, not identity, so two instances of the same
			// listener type from one context clash.
			if (this.context == context && this.connection.getClass() == connection.getClass())
				return true;
			else
				return false;
		}
	};

	private static boolean isServiceRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (MusicPlaybackService.class.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static MusicPlaybackService toService(IBinder service) {
		MusicPlaybackService.MusicServiceBinder binder = (MusicPlaybackService.MusicServiceBinder) service;
		return binder.getService();
	}
}
