package com.Velsarel.SibadLagiTampan;

// Receives the URL info retrieved for an audio item.
final class TrackDataListener implements LiveMetadataTask.DataListener {
    final Audio370144 audio;
    final AudioItem item;

    TrackDataListener(Audio370144 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // Receives a DataResult object containing URL info.
    @Override
    public final void onDataReceived(ShoutcastInfo dataResult) {
        // Results are forwarded unchanged to the activity, together with the item they belong to.
        audio.showTrackInfo(item, dataResult);
    } // onDataResult

    // Receives an error message.
    @Override
    public final void onDataError(String error, int errorCode) {
        // Only codes -3 and -1 store the error text in lastBadHtml; all other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastHtml = error;
                break;
        } // switch errorCode
    } // onDataError
}
