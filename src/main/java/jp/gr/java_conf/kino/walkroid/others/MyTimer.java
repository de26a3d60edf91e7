/*
 * Drives software timers from one background thread that ticks once a second, starting one second
 * after construction. Each tick increments a watchdog counter and advances every registered
 * TimerInterface under the MyTimer lock. An enabled interface whose count has passed its period
 * posts its Runnable through the Handler made in the constructor, so listeners run on that
 * Handler's thread. Interfaces start disabled and count only after enable().
 */
package jp.gr.java_conf.kino.walkroid.others;

import android.os.Handler;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MyTimer {

	private static final long TIMER_PERIOD = 1;  // [s]
	private static final long TIMER_DELAY  = 1;  // [s]

	ArrayList<TimerInterface> interfaceList  = new ArrayList<MyTimer.TimerInterface>();
	private ScheduledExecutorService executor;
	private ScheduledFuture<?> ticket;
	private Handler handler;
	private int watchdog;

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so this must be constructed on
	 * a thread that has one.
	 */
	public MyTimer() {
		handler = new Handler();
		setTimer();
	}

	public void stop() {
		// cancel(false) lets a tick that is already running finish; the thread then ends.
		ticket.cancel(false);
		// setTimer is only called from the constructor, so a stopped MyTimer cannot tick again.
		executor.shutdown();
	}

	private void setTimer() {
		executor = Executors.newSingleThreadScheduledExecutor();
		Runnable task = new Runnable() {
			@Override
			public void run() {
				countUp();
			}
		};
		ticket = executor.scheduleAtFixedRate(task, TIMER_DELAY, TIMER_PERIOD, TimeUnit.SECONDS);			
	}

	private synchronized void countUp() {
		watchdog++;
		for (TimerInterface i : interfaceList) {
			i.countUp();
		}
	}

	public synchronized TimerInterface addMyTimerListener(Runnable listener, boolean periodic, int period) {
		TimerInterface i = new TimerInterface();
		i.listener = listener;
		i.periodic = periodic;
		i.period = period;
		i.enable = false;
		i.count = 0;
		interfaceList.add(i);
		return i;
	}

	
	public synchronized boolean removeMyTimerListener(TimerInterface i) {
		return interfaceList.remove(i);
	}

	
	public synchronized int getWatchDogTimer() {
		return watchdog;
	}
	
	
	public class TimerInterface {

		private Runnable listener;
		private boolean periodic;
		private int period;
		private boolean enable;
		private int count;


		public synchronized void enable() {
			enable = true;
		}

		
		public synchronized void disable() {
			enable = false;
			count = 0;
		}

		
		public synchronized void reset() {
			count = 0;
		}

		
		public synchronized void reset(int period) {
			this.period = period;
			count = 0;
		}

		
		private synchronized void countUp() {
			if (enable) {
				count++;
				// A listener fires on the tick after count passes period. With period 3 it runs on
				// the fourth enabled tick, about 4 s after enable().
				if (period < count) {
					if (listener != null) {
						handler.post(listener);
					}
					count = 0;
					if (periodic == false) {
						enable = false;
					}
				}
			}
		}
	}
}
