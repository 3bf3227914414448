/*
 * Lets tests act on an activity through the views and menus a user touches, settling the PhoneHost
 * after each action so that the services and broadcasts it sets off have run before the next step.
 * The list is measured and laid out afresh on every access at a fixed 1080 by 4000 pixels, so the
 * children that rows, tapRow and the row menus index by position are the rows bound at that
 * moment. Long-press menus are built into a fresh ContextMenuBuilder and an entry is picked by its
 * group id.
 */
package com.Velsarel.SibadLagiTampan;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Works a screen as a user does: its rows, their menus, its buttons and its options menu. */
final class ScreenDriver
{
    final PhoneHost phone;
    final Activity screen;

    ScreenDriver(PhoneHost phone, Activity screen)
    {
        this.phone = phone;
        this.screen = screen;
    }

    private RecyclerView list()
    {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView adds its children during layout, so without these calls there would be no
        // rows to read; the fixed 4000-pixel height limits how many rows are bound and seen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    List<String> rows()
    {
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        for(int i = 0; i < list.getChildCount(); i++)
            { rows.add(((TextView) list.getChildAt(i)).getText().toString()); }
        return rows;
    }

    void tapRow(int row)
    {
        // Row numbers are child positions in the laid-out list.
        list().getChildAt(row).performClick();
        phone.settle();
    }

    /** The row's long-press menu, as its entries' group ids. */
    List<Integer> rowMenu(int row)
    {
        List<Integer> groups = new ArrayList<>();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for(int i = 0; i < menu.size(); i++)
            { groups.add(menu.getItem(i).getGroupId()); }
        return groups;
    }

    void chooseFromRowMenu(int row, int group)
    {
        chooseFromRowMenu(row, group, true);
    }

    /** Chooses an entry; without settling, the work it starts waits. */
    void chooseFromRowMenu(int row, int group, boolean settle)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        MenuItem chosen = null;
        for(int i = 0; i < menu.size(); i++)
        {
            // Where several entries share the group, the last one wins.
            if(menu.getItem(i).getGroupId() == group)
                { chosen = menu.getItem(i); }
        }
        // A missing group fails with the row and group named instead of a null dereference.
        assertNotNull("row " + row + " offers no entry of group " + group, chosen);
        // The screen's handler is called directly, as a menu selection would.
        screen.onContextItemSelected(chosen);
        if(settle)
            { phone.settle(); }
    }

    void click(int viewId)
    {
        screen.findViewById(viewId).performClick();
        phone.settle();
    }

    void chooseFromMenu(int itemId)
    {
        shadowOf(screen).clickMenuItem(itemId);
        phone.settle();
    }

    /** A text of the dialog shown last, or "" when it is hidden. */
    static String dialogText(int viewId)
    {
        // Reads from the dialog created last; a hidden view reads as "", so a hidden text and an
        // empty one look the same to callers.
        TextView view = ShadowDialog.getLatestDialog().findViewById(viewId);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : "";
    }

    String text(int viewId)
    {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }
}
