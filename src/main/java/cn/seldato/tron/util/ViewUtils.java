package cn.seldato.tron.util;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewUtils {

    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * View.generateViewId for API levels below 17: small ids that aapt never gives.
     */
    public static int generateViewId() {
        return sNextGeneratedId.getAndIncrement();
    }
}
