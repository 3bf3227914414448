package com.Velsarel.SibadLagiTampan;

final class Audio370143$18
    implements Runnable
{

    final Audio370143 owner;

    final AudioItem item;

    Audio370143$18(Audio370143 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio370143.access$5300(owner);
        Audio370143.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio370143.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
