package com.Velsarel.SibadLagiTampan;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio370096Test
{
    @Test
    public void opensWithItsTitleAndTracks() throws Exception
    {
        try (TestRadio radio = new TestRadio())
        {
            PhoneHost phone = new PhoneHost();
            Audio370096 screen = phone.launch(Audio370096.class);
            System.out.println("DEBUG title " + screen.getSupportActionBar().getTitle());
            RecyclerView list = screen.findViewById(R.id.recycler);
            list.measure(0, 0); list.layout(0, 0, 1000, 2000);
            System.out.println("DEBUG rows " + list.getAdapter().getItemCount());
            for (int i = 0; i < list.getChildCount(); i++) System.out.println("DEBUG row " + ((TextView) list.getChildAt(i)).getText());
        }
    }
}
