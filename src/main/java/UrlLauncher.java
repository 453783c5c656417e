import javax.microedition.midlet.MIDlet;

// Polls every 500 ms for a pending URL and hands it to platformRequest
public final class UrlLauncher implements Runnable {
	private static MIDlet midlet;
	static volatile boolean requested;
	static volatile String url;

	public UrlLauncher(MIDlet midlet) {
		UrlLauncher.midlet = midlet;
		new Thread(this).start();
	}

	public final void run() {
		while (true)
			try {
				if (requested)
					try {
						// Cleared before the call, so a request that throws is not retried on
						// every poll.
						requested = false;
						midlet.platformRequest(url);
					} catch (Exception e) {}
				Thread.sleep(500);
			} catch (Exception e) {}
	}
}
