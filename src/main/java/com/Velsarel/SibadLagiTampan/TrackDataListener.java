package com.Velsarel.SibadLagiTampan;

// Receives the URL info retrieved for an audio item.
final class TrackDataListener implements LiveMetadataTask.DataListener {
    final Audio370144 audio;
    final AudioItem item;

    TrackDataListener(Audio370144 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // Receives a ShoutcastInfo object containing URL info.
    @Override
    public final void onDataReceived(ShoutcastInfo dataResult) {
        // Results are forwarded unchanged to the activity, together with the item they belong to.
        audio.showTrackInfo(item, dataResult);
    } // onDataReceived

    // Receives an error message.
    @Override
    public final void onDataError(String error, int errorCode) {
        // Only ERROR_BAD_PAGE and ERROR_REQUEST_FAILED store the error text in lastHtml; all other
        // codes are ignored.
        switch (errorCode) {
            case LiveMetadataTask.ERROR_BAD_PAGE:
            case LiveMetadataTask.ERROR_REQUEST_FAILED:
                audio.lastHtml = error;
                break;
        } // switch errorCode
    } // onDataError
}
