/*
 * Background thread that polls every 500 ms and, when pending is set, passes url to the MIDlet's
 * platformRequest; set url before pending, since the constructor's thread reads them in that
 * order.
 */
import javax.microedition.midlet.MIDlet;

/**
 * 打开电话通信中线程
 */
public final class PlatformRequester implements Runnable {

    private static MIDlet midlet = null;

    static volatile boolean pending = false;
    static volatile String url = null;

    public PlatformRequester(MIDlet midlet) {
        PlatformRequester.midlet = midlet;
        new Thread(this).start();
    }

    // 打开电话通信中线程
    public final void run() {
        //打开一个APP 打开一个浏览器 phone
        while (true) {
            try {
                if (pending) {
                    try {
                        // Cleared before the call so a failing request is not retried on each
                        // poll.
                        pending = false;
                        midlet.platformRequest(url);
                    } catch (Exception e) {
                    }
                }
                Thread.sleep(500L);
            } catch (Exception e) {
            }
        }
    }

}
