/*
 * Groups the container, icon and text views of one menu row with the ListMenuItem they show, and
 * applies visibility and enabled state to those views.
 */
package ru.belnotra.cardsdk.client.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Набор view пункта меню
 *
 * */
public final class MenuViewsItem
{
    public ViewGroup itemCont;
    public ImageView itemIcon;
    public TextView itemText;
    public ListMenuItem menuItem;

    public static final int opacityEnabled = 255;
    /**
     * 77 of 255 makes the icon of a disabled row about 30 percent opaque.
     */
    public static final int opacityDisabled = 77;

    /**
     *
     * @param visible {@code true} если видим иначе скрыт.
     */
    public void setVisibilityMenuItem(boolean visible)
    {
        // INVISIBLE keeps the icon's layout space; only the icon is hidden, not the text.
        itemIcon.setVisibility(visible? View.VISIBLE: View.INVISIBLE);
    }

    public void setEnableMenuItem(boolean enabled)
    {
        itemIcon.setAlpha(enabled ? opacityEnabled : opacityDisabled);
        itemCont.setEnabled(enabled);
    }
}
