package com.Velsarel.SibadLagiTampan;

// note: anonymous
final class Audio370145$16 implements UrlInfoTask.DataListener {
    final Audio370145 activity;
    final AudioItem item;

    Audio370145$16(final Audio370145 pActivity, final AudioItem pItem) {
        activity = pActivity;
        item = pItem;
    }

    @Override
    public final void onResult(final DataResult msg) {
        Audio370145.access$3300(activity, item, msg);
    }

    /**
     * Only status codes -1 and -3 record the URL in lastHtml. All other codes are ignored.
     */
    @Override
    public final void onStatus(final String pUrl, final int pStatus) {
        switch (pStatus) {
            case -1:
            case -3:
                activity.lastHtml = pUrl;
                break;

            default:
                break;
        }
    }
}
