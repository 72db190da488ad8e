/*
 * Runs queued Task commands one at a time on a java.util.Timer thread, always taking from a
 * priority list before a normal list. Callers add work with enqueue. startProcessing posts a
 * Runnable through a Handler, and that Runnable schedules a TimerTask every 10 ms; each tick calls
 * processNext only while the running flag is clear. stopProcessing cancels the timer, then waits
 * for the flag to clear, so a command already executing finishes before it returns. Both lists are
 * guarded by the instance monitor through the synchronized enqueue and dequeue.
 */
package jp.co.zenvanex.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

class CommandService extends Service {
	private Timer timer = new Timer();
	/**
	 * True while a timer tick is executing a command; stopProcessing polls it to wait for that
	 * command to end.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);

    private ArrayList<Task> normalQueue = new ArrayList<Task>();
    private ArrayList<Task> priorityQueue = new ArrayList<Task>();


	/**
	 * コンストラクタ
	 */
	public CommandService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * 実行コマンドキューに要求をエンキュー
	 * @param command 実行するコマンド
     * @param callback 応答を受け取るコールバック
     * @param flag 1の場合は優先キューに追加
	 */
    public synchronized void enqueue(Task command, TaskListener callback, int flag) {
        if (callback != null)
		    command.setCallback(callback);

        // A flag of exactly 1 goes to the priority list; any other value, such as 0, goes to the
        // normal list.
        if (flag == 1) {
            priorityQueue.add(command);
        } else {
            normalQueue.add(command);
        }
	}

    /**
     * 先頭要素を返す。無ければnull。
     * @return 先頭要素
     */
    private synchronized Task dequeue() {
        Task command = null;

        // Priority commands drain first: with priority [A] and normal [B, C], successive calls
        // return A, B, C, then null.
        if (priorityQueue.size() > 0) {
            command = priorityQueue.remove(0);
        } else if(normalQueue.size() > 0){
            command = normalQueue.remove(0);
        }

        return command;
    }

	/** キューから次のコマンドを取り出して実行する
	 */
	public void processNext() {
        Task command = dequeue();

        if (command != null) {
            command.execute();
        }
	}

	/**
	 * コマンド送信開始
	 */
	public void startProcessing() {
        final TimerTask timerTask = new SafeTimerTask() {
            @Override
            public void runTask() {
                // With the flag set, a tick skips its work, and stopProcessing sees that a command
                // is in progress.
                if (!isRunning()) {
                    setRunning(true);
                    processNext();
                    setRunning(false);
                }
            }

            @Override
            public void onError(Throwable t) {
                // Clearing the flag after a failure lets later ticks run and lets the wait loop in
                // stopProcessing end.
                setRunning(false);
            }
        };

        // A no-argument Handler binds to the calling thread's Looper, so startProcessing must run
        // on a thread that has one, such as the main thread.
        final Handler handler = new Handler();
        Runnable startTimer = new SafeRunnable() {
            @Override
            public void doWork() {
                try {
                    // Starts after 10 ms and repeats every 10 ms; Timer throws
                    // IllegalStateException when it is cancelled or the task is already scheduled,
                    // and then the same Runnable is reposted to retry after 1000 ms.
                    timer.scheduleAtFixedRate(timerTask, 10L, 10L);
                } catch (IllegalStateException e) {
                    handler.postDelayed(this, 1000);
                }
            }
        };

        handler.post(startTimer);
    } // startProcessing()

    /**
	 * コマンド送信停止
	 */
	public void stopProcessing() {
		// Timer.cancel stops future ticks but does not interrupt one already running, hence the
		// wait below.
		timer.cancel();

		while (isRunning()) {
			try {
				// Polls every 10 ms; an interrupt only prints its stack trace and the loop keeps
				// waiting.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	} // stopProcessing

    private void setRunning(boolean flag) {
        running.set(flag);
    }

    private boolean isRunning() {
        return running.get();
    }
}
