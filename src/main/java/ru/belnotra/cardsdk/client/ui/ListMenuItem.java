/*
 * Holds the data of one menu entry: its id, text, icon, optional summary, lock flag, an opaque tag
 * and its enabled, visible, selected and click-animation state. The setters for those four flags
 * return the item itself, so calls can be chained, e.g. new ListMenuItem(id, name,
 * icon).setEnable(false).setClickAnimated(true).
 */
package ru.belnotra.cardsdk.client.ui;

/**
 * Пункт меню
 *
 * */
public final class ListMenuItem
{
    /** Текст меню по умолчанию */
    private CharSequence displayName;
    /** Иконка меню по умолчанию */
    private int icon;
    /** id пункта меню */
    private int itemId;
    /** Дополнительный текст */
    public CharSequence summary;
    /** Блокировка пункта меню */
    public boolean lock = false;

    /**
     * MenuItemClickListener ignores a click when this or visible is false.
     */
    private boolean enable = true;
    private boolean visible = true;
    private boolean selected = false;
    /**
     * Использовать анимацию.
     * **/
    private boolean clickAnimated = false;

    /**
     * Opaque object for the caller; nothing in this class reads it.
     */
    private Object tag;

    public ListMenuItem(int itemId, CharSequence displayName, int icon)
    {
        super();
        this.itemId = itemId;
        this.displayName = displayName;
        this.icon = icon;
    }

    public CharSequence getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(CharSequence displayName)
    {
        this.displayName = displayName;
    }

    public int getIcon()
    {
        return icon;
    }

    public void setIcon(int icon)
    {
        this.icon = icon;
    }

    public int getItemId()
    {
        return itemId;
    }

    public void setItemId(int itemId)
    {
        this.itemId = itemId;
    }

    public boolean isEnable()
    {
        return enable;
    }

    /**
     * Returns this on both paths, so it can be chained; an unchanged value only skips the
     * assignment.
     */
    public ListMenuItem setEnable(boolean enable)
    {
        if (enable == this.enable)
            return this;

        this.enable = enable;

        return this;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public ListMenuItem setVisible(boolean visible)
    {
        if (visible == this.visible)
            return this;

        this.visible = visible;

        return this;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public ListMenuItem setSelected(boolean selected)
    {
        if (selected == this.selected)
            return this;

        this.selected = selected;
        return this;
    }

    public Object getTag()
    {
        return tag;
    }

    public void setTag(Object tag)
    {
        this.tag = tag;
    }

    /**
     * @return использовать анимацию.
     */
    public boolean isClickAnimated()
    {
        return clickAnimated;
    }

    /**
     * Unlike the other flag setters, this one assigns without comparing first. When the flag is
     * true, MenuItemClickListener restarts the icon's animation on each click.
     */
    public ListMenuItem setClickAnimated(boolean clickAnimated)
    {
        this.clickAnimated = clickAnimated;

        return this;
    }
}
